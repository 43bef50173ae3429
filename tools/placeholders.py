#!/usr/bin/env python3
"""Writes the blank placeholder art, the silent sounds and the /levels data into src/main/resources.

Sprites are Font2 blobs (flags 0x01010101): frame i shows pose i from (0, 0) plus an anchor
offset, sequence j shows frame j for one tick a step, pixels are one colour (RLE codec 22258).
Run from the project root: python3 tools/placeholders.py
"""
import os
import struct
import wave

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
GREY = 0xFFC0C0C0
DARK = 0xFF304050


def sprite(sizes, sequences, anchor="topleft", solid=False, colour=GREY, steps=1):
    """sizes: one (w, h) per frame; a frame taller than 255 is split into stacked parts."""
    poses, parts, frames = [], [], []
    for w, h in sizes:
        first = len(parts)
        top = 0
        while True:
            ph = min(h - top, 255)
            dx = -w // 2 if anchor != "topleft" else 0
            dy = {"topleft": 0, "centre": -h // 2, "bottom": -h}[anchor] + top
            parts.append(struct.pack("<BhhB", len(poses), dx, dy, 0))
            poses.append((w, ph))
            top += ph
            if top >= h:
                break
        frames.append(struct.pack("<BBH", len(parts) - first, 0, first))
    out = struct.pack("<HI", 0, 0x01010101)
    out += struct.pack("<H", len(poses)) + b"".join(struct.pack("BB", w, h) for w, h in poses)
    out += struct.pack("<H", len(parts)) + b"".join(parts)
    out += struct.pack("<H", len(frames)) + b"".join(frames) + bytes(4 * len(frames))
    out += struct.pack("<H", sequences * steps) + b"".join(struct.pack("<BBbbB", j % len(frames), 1, 0, 0, 0)
                                                            for j in range(sequences) for k in range(steps))
    out += struct.pack("<H", sequences) + b"".join(struct.pack("<BBH", steps, 0, j * steps) for j in range(sequences))
    out += struct.pack("<hBB", -30584, 1, 2) + struct.pack("<II", 0, colour) + struct.pack("<H", 22258)
    for w, h in poses:
        out += struct.pack("<H", len(pixels(w, h, solid))) + pixels(w, h, solid)
    return out


def pixels(w, h, solid):
    """RLE rows of palette index 1 (the colour) and 0 (clear): a filled or an outlined box."""
    index = []
    for y in range(h):
        for x in range(w):
            edge = solid or x in (0, w - 1) or y in (0, h - 1)
            index.append(1 if edge else 0)
    data, i = b"", 0
    while i < len(index):
        n = 1
        while i + n < len(index) and n < 127 and index[i + n] == index[i]:
            n += 1
        data += bytes((n, index[i]))
        i += n
    return data


def sized(count, default, special):
    return [special.get(i, default) for i in range(count)]


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    cards = {i: (24, 32) for i in [5] + list(range(29, 83))}
    cards.update({i: (7, 10) for i in range(83, 94)})
    cards.update({110: (240, 22), 111: (20, 22), 112: (20, 22)})
    write("sprite0", sprite(sized(131, (20, 20), cards), 14))
    write("sprite1", sprite(sized(44, (100, 24), {}), 2, "centre"))
    write("sprite2", sprite(sized(18, (60, 40), {i: (60, 16) for i in range(4, 11)}), 3, "centre"))
    write("sprite3", sprite(sized(36, (16, 16), {0: (36, 20), 10: (228, 20), 35: (15, 12)}), 3))
    write("sprite4", sprite(sized(2, (12, 12), {}), 2, "centre"))
    write("sprite5", sprite([(240, 320)], 1, solid=True, colour=DARK))
    for n in (6, 7):
        write("sprite%d" % n, sprite(sized(6, (80, 150), {}), 1))
    write("sprite8", sprite(sized(3, (60, 60), {}), 3, "centre"))
    write("sprite9", sprite(sized(4, (120, 60), {}), 4, "centre", steps=2))
    for n in (10, 15, 16):
        write("sprite%d" % n, sprite([(16, 16)], 1))
    for n in (11, 12, 13, 14):
        write("sprite%d" % n, sprite(sized(9, (50, 50), {}), 1, "centre"))
    write("sprite17", sprite(sized(126, (1, 1), {121 + k: (120, 28 + 16 * k) for k in range(5)}), 1))
    write("sprite18", sprite(sized(19, (30, 30), {}), 1))
    for n in range(10):
        write("girls%d" % n, sprite(sized(8, (100, 150), {}), 8, "bottom"))
    for n in range(7):
        write("m%d" % n, sprite([(240, 232)], 1, solid=True, colour=DARK))
    for n in (0, 1, 2, 12):
        with wave.open(os.path.join(OUT, "snd%d.wav" % n), "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(1)
            w.setframerate(8000)
            w.writeframes(bytes([128]) * 800)
    levels()


# Story levels: level id -> (owning stage or -1, next level id or 0, match (opponent, second
# opponent, target) or None). A level lies in group (city) id % 7 and shows lines id % 4 and 4 + id % 4
# of that city's table.
ROUTES = [[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12], [59, 46, 5, 47, 48, 49, 50, 51],
          [60, 53, 61, 54, 62, 55, 63], [70, 28, 29, 30, 31, 32, 33, 34], [71, 73, 37, 38, 39, 40, 41, 42, 43, 44],
          [72, 15, 16, 17, 18, 19, 65, 66, 20, 21, 22, 23, 24, 67, 68, 25, 69]]
SHARED = [58, 57, 14, 27, 36]
MATCHES = {11: (0, 3, 150), 25: (5, 2, 150), 42: (4, 1, 150), 51: (1, 4, 150), 63: (2, 5, 150)}


def levels():
    owner = {i: -1 for i in SHARED}
    for stage in reversed(range(6)):
        for i in ROUTES[stage]:
            owner[i] = stage
    groups = [b""] * 8
    for i in sorted(owner):
        opp = MATCHES.get(i, (-1, -1, 0))
        rec = [54, i, owner[i], 0] + list(opp) + [i % 4, 4 + i % 4]
        groups[i % 7] += struct.pack("<B%dh" % len(rec), len(rec), *rec)
    for g in range(8):
        write("levels%d" % g, groups[g])


if __name__ == "__main__":
    main()
