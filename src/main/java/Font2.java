import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite resource holding frames, compound frames built from parts, animation sequences,
 * palettes and compressed pixels. Runtime images are decoded lazily per palette.
 */
final class Font2 {

    // Bounding boxes, source positions, and atlas indices.
    int flags;                  // format flags controlling which optional sections are present
    int frameCount;             // number of frames in this resource
    byte[] frameSheet;          // (flag 2): atlas-sheet index per frame
    short[] srcX;               // (flag 1): source X per frame in atlas
    short[] srcY;               // (flag 1): source Y per frame in atlas
    byte[] frameWidths;         // width per frame in pixels
    byte[] frameHeights;        // height per frame in pixels

    // Per-frame part lists for compound multi-piece frames.
    byte[] partCounts;          // (flag 8): number of parts per frame
    short[] partStart;          // (flag 8): starting part index per frame in partRecords
    byte[] frameTable;          // optional frame table (4 bytes per frame, width at offset 2)
    byte[] extraData;           // (flag 15): optional extra data (4 bytes per entry)
    short[] partCumulative;     // (flag 15): cumulative offset per frame
    byte[] partRecords;         // (flag 8): part records (6 or 7 bytes each)

    // Animation sequences.
    byte[] seqLengths;          // (flag 16): number of steps per sequence
    short[] seqStart;           // (flag 16): starting step index per sequence in seqFrames
    byte[] seqFrames;           // (flag 16): animation step bytes (5 bytes per step)

    // Color palettes.
    int[][] palettes;           // precomputed ARGB8888 palettes
    short[][] rawPalettes;      // (flag 24): source palette entries for ARGB4444
    int paletteCount;           // number of palettes
    int paletteIndex;           // currently active palette index

    // Compression and encoding mode.
    boolean grayscale;          // convert decompressed pixels to grayscale
    short codec;                // compression codec identifier
    int indexMask;              // palette-index mask for the packed run-length codec
    int indexShift;             // run-length shift for the packed run-length codec

    // Pixel data (compressed).
    byte[] pixelData;           // concatenated compressed pixel data for all frames
    int[] pixelOffsets;         // byte offset of each frame within pixelData

    // Runtime images.
    Image[][] images;           // [paletteIndex][frameIndex] runtime image cache
    /**
     * Each state is stored as bytes, which bounds the sequence index, step index and tick counter
     * to the byte range.
     */
    byte[][] animState;         // [sequence][sequence index, step index, tick counter]

    // Current tile image used by the local drawing helpers.
    static Image currentImage;

    // Parse resource

    /**
     * Deserialize a texture-drawing resource blob, selecting the decoding
     * strategy via the flags bitmask read from the header.
     * Parses frame data, palettes, pixel data, and animation sequences.
     *
     * @param blob  the raw resource byte array
     * @param off   byte offset within {@code blob} where texture data begins
     */
    final void load(byte[] blob, int off) {
        System.gc();
        // The first two bytes of the resource are skipped, and the 32-bit flags follow in
        // little-endian order.
        int pos = off;
        pos++;
        pos++;

        int flags = blob[pos++] & 0xFF;
        flags += (blob[pos++] & 0xFF) << 8;
        flags += (blob[pos++] & 0xFF) << 16;
        flags += (blob[pos++] & 0xFF) << 24;
        this.flags = flags;

        // ---- frame descriptor section =================================
        
        if ((flags & 1) != 0) {
            frameCount = (blob[pos++] & 0xFF);
            frameCount += (blob[pos++] & 0xFF) << 8;

            if (frameCount > 0) {
                // frame owner sheet (flag 2)
                if ((flags & 4) != 0) {
                    frameSheet = new byte[frameCount];
                }

                // source position array (flag 1)
                if ((flags & 2) != 0) {
                    srcX = new short[frameCount];
                    srcY = new short[frameCount];
                }

                // per-frame dimensions (always present when flag 0 set)
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];

                // Per-frame record: 4 bytes of source X/Y if flag bit 2 is set, 1 sheet byte if
                // bit 4 is set, then width and height. Widths and heights read back unsigned,
                // 0..255.
                for (int ci = 0; ci < frameCount; ci++) {
                    // source X/Y coordinates
                    if ((flags & 2) != 0) {
                        srcX[ci] = (short) ((blob[pos++] & 0xFF)
                                + ((blob[pos++] & 0xFF) << 8));
                        srcY[ci] = (short) ((blob[pos++] & 0xFF)
                                + ((blob[pos++] & 0xFF) << 8));
                    }

                    // atlas index
                    if ((flags & 4) != 0) {
                        frameSheet[ci] = blob[pos++];
                    }

                    // frame width and height
                    frameWidths[ci] = (byte) (blob[pos++] & 0xFF);
                    frameHeights[ci] = (byte) (blob[pos++] & 0xFF);
                }
            }
        }

        // ---- part descriptor section =================================
        if ((flags & 256) != 0) {
            // Part records are 7 bytes when bit 0x4000 is set and 6 otherwise. drawPart uses the
            // same bit to choose the stride.
            int partRecordCount = (blob[pos++] & 0xFF)
                    + ((blob[pos++] & 0xFF) << 8);

            if (partRecordCount > 0) {
                // part records (7 bytes if extended flag 14 set, 6 otherwise)
                if ((flags & 0x4000) != 0) {
                    partRecords = new byte[partRecordCount * 7];
                } else {
                    partRecords = new byte[partRecordCount * 6];
                }
                System.arraycopy(blob, pos, partRecords, 0, partRecords.length);
                pos += partRecords.length;
            }

            // optional extra data (flag 15)
            if ((flags & 0x8000) != 0) {
                int extraCount = (blob[pos++] & 0xFF)
                        + ((blob[pos++] & 0xFF) << 8);
                extraData = new byte[extraCount << 2];
                System.arraycopy(blob, pos, extraData, 0, extraData.length);
                pos += extraData.length;
            }

            // Each part entry is 4 bytes: part count, one skipped byte, then a 16-bit start
            // record. Bit 0x8000 adds one more byte, which is added to the running total.
            int partEntryCount = (blob[pos++] & 0xFF)
                    + ((blob[pos++] & 0xFF) << 8);

            if (partEntryCount > 0) {
                partCounts = new byte[partEntryCount];
                partStart = new short[partEntryCount];

                if ((flags & 0x8000) != 0) {
                    // Has one slot more than there are entries, so the final slot holds the grand
                    // total. Increments 3, 0, 2 give [0, 3, 3, 5].
                    partCumulative = new short[partEntryCount + 1];
                }

                int cumulative = 0;
                for (int cj = 0; cj < partEntryCount; cj++) {
                    partCounts[cj] = blob[pos++];
                    pos++;  // skip one byte
                    partStart[cj] = (short) ((blob[pos++] & 0xFF)
                            + ((blob[pos++] & 0xFF) << 8));

                    if ((flags & 0x8000) != 0) {
                        partCumulative[cj] = (short) cumulative;
                        cumulative += blob[pos++] & 0xFF;
                    }
                }

                if ((flags & 0x8000) != 0) {
                    partCumulative[partCumulative.length - 1] = (short) cumulative;
                }

                // After the entries, a further 4 bytes per entry are skipped unread.
                pos += partEntryCount << 2;
            }
        }

        // ---- animation sequence section ============================
        if ((flags & 65536) != 0) {
            // sequence steps (5 bytes per step)
            int stepCount = (blob[pos++] & 0xFF)
                    + ((blob[pos++] & 0xFF) << 8);
            if (stepCount > 0) {
                seqFrames = new byte[stepCount * 5];
                System.arraycopy(blob, pos, seqFrames, 0, seqFrames.length);
                pos += seqFrames.length;
            }

            // Each sequence entry is 4 bytes: step count, one skipped byte, then a 16-bit start
            // step.
            int sequenceCount = (blob[pos++] & 0xFF)
                    + ((blob[pos++] & 0xFF) << 8);
            if (sequenceCount > 0) {
                seqLengths = new byte[sequenceCount];
                seqStart = new short[sequenceCount];
                for (int ck = 0; ck < sequenceCount; ck++) {
                    seqLengths[ck] = blob[pos++];
                    pos++;
                    seqStart[ck] = (short) ((blob[pos++] & 0xFF)
                            + ((blob[pos++] & 0xFF) << 8));
                }
            }

            // allocate per-sequence animation state
            animState = new byte[sequenceCount][3];
            // A new state array is all zeros, so sequence 0 passes through the early return
            // already at step 0. The others are stamped with their own index.
            for (int ck = 0; ck < sequenceCount; ck++) {
                resetState(animState[ck], ck);
            }
        }

        // ---- pixel data extraction =================================
        
        if (frameCount <= 0) {
            System.gc();
            return;
        }

        // This layout stores only the compressed frames. It returns before any palette or codec is
        // read, so they keep their current values.
        if ((flags & 8) != 0) {
            // skip 6 header bytes
            pos++;
            pos++;
            pos++;
            pos++;
            pos++;
            pos++;
            
            pixelOffsets = new int[frameCount];
            int rawTotalSize = 0;
            int peekIdx = pos;
            
            // The first pass only peeks at the lengths, so that all frames fit in one allocation
            // and each frame's offset is known. The second pass copies. Here each frame length is
            // 4 little-endian bytes.
            for (int ci = 0; ci < frameCount; ci++) {
                int blobLen = (blob[peekIdx++] & 0xFF)
                        + ((blob[peekIdx++] & 0xFF) << 8)
                        + ((blob[peekIdx++] & 0xFF) << 16)
                        + ((blob[peekIdx++] & 0xFF) << 24);
                pixelOffsets[ci] = rawTotalSize;
                peekIdx += blobLen;
                rawTotalSize += blobLen;
            }

            pixelData = new byte[rawTotalSize];
            
            for (int ci = 0; ci < frameCount; ci++) {
                int blobLen = (blob[pos++] & 0xFF)
                        + ((blob[pos++] & 0xFF) << 8)
                        + ((blob[pos++] & 0xFF) << 16)
                        + ((blob[pos++] & 0xFF) << 24);
                System.arraycopy(blob, pos, pixelData, pixelOffsets[ci], blobLen);
                pos += blobLen;
            }

            return ;
        }

        // This layout stores whole PNG images: one template per group, plus palette variants
        // patched into it.
        if((flags & 0x20000000) != 0){
            int pngGroupCount = blob[pos++] & 0xFF;
            images = new Image[pngGroupCount][];

            for(int g = 0; g < pngGroupCount; ++g){
                int pngLen = (blob[pos++] & 0xFF) + ((blob[pos++] & 0xFF) << 8);
                byte[] pngTemplate = new byte[pngLen];
                System.arraycopy(blob, pos, pngTemplate, 0, pngLen);
                pos += pngLen;

                int variantCount = blob[pos++] & 0xFF;
                images[g] = new Image[variantCount];

                int paletteSize = blob[pos++] & 0xFF;
                // A stored size of 0 means 256 entries, since one byte cannot hold 256.
                if(paletteSize == 0){
                    paletteSize = 256;
                }

                for(int v = 0; v < variantCount; ++v){
                    int plteBlockLen = paletteSize * 3 + 4;
                    byte[] plteBlock = new byte[plteBlockLen];
                    System.arraycopy(blob, pos, plteBlock, 0, plteBlockLen);
                    pos += plteBlockLen;

                    int trnsBlockLen = 4 + paletteSize;
                    byte[] trnsBlock = new byte[trnsBlockLen];
                    System.arraycopy(blob, pos, trnsBlock, 0, trnsBlockLen);
                    pos += trnsBlockLen;

                    // The template must be a PNG whose PLTE chunk data starts at byte 41: the
                    // 8-byte signature, the 25-byte IHDR chunk, then PLTE's own length and type
                    // fields. tRNS must follow PLTE directly. Each copied block carries the chunk
                    // data plus its 4-byte CRC. For 16 colours the PLTE block is 52 bytes, so tRNS
                    // data starts at 41 + 52 + 8 = 101.
                    final int PNG_PLTE_OFFSET = 41;
                    final int PNG_TRNS_OFFSET = PNG_PLTE_OFFSET + plteBlockLen + 8;

                    System.arraycopy(plteBlock, 0, pngTemplate, PNG_PLTE_OFFSET, plteBlock.length);
                    System.arraycopy(trnsBlock, 0, pngTemplate, PNG_TRNS_OFFSET, trnsBlock.length);

                    // All variants share one template array. Each image is created here, before
                    // the next variant overwrites the palette bytes, and the palette size is fixed
                    // per group, so the chunk positions never move.
                    images[g][v] = Image.createImage(pngTemplate, 0, pngTemplate.length);
                }
            }

            return ;
        }
        
        if((flags & 0x01000000) != 0){
            short pixelFormat = (short) ((blob[pos++] & 0xFF) + ((blob[pos++] & 0xFF) << 8));
            paletteCount = blob[pos++] & 0xFF;
            int palSize = blob[pos++] & 0xFF;
            if (palSize == 0) {
                palSize = 256;
            }

            // There is room for 16 palettes, so paletteCount above 16 overflows these arrays. With
            // an unrecognised pixelFormat a palette stays all zero.
            palettes = new int[16][];
            rawPalettes = new short[16][];

            for (int cp = 0; cp < paletteCount; cp++) {
                palettes[cp] = new int[palSize];
                // Each entry is four little-endian bytes stored as-is, in AARRGGBB order.
                if (pixelFormat == -30584) {
                    for (int cq = 0; cq < palSize; cq++) {
                        // read a raw 32-bit ARGB entry (little-endian)
                        int pr = blob[pos++] & 0xFF;
                        pr += (blob[pos++] & 0xFF) << 8;
                        pr = pr + ((blob[pos++] & 0xFF) << 16);
                        pr += (blob[pos++] & 0xFF) << 24;
                        palettes[cp][cq] = pr;
                    }
                } else if (pixelFormat == 17476) {
                    rawPalettes[cp] = new short[palSize];
                    for (int cq = 0; cq < palSize; cq++) {
                        int entry16 = (blob[pos++] & 0xFF)
                                + ((blob[pos++] & 0xFF) << 8);
                        // Worked example: 0xF84C expands to 0xFF8844CC.
                        rawPalettes[cp][cq] = (short) entry16;
                        // expand ARGB4444 to ARGB8888 by replicating each 4-bit nibble into both bytes
                        int entry32 = (entry16 & 61440) << 16;
                        entry32 |= (entry16 & 61440) << 12;
                        entry32 |= (entry16 & 3840) << 12;
                        entry32 |= (entry16 & 3840) << 8;
                        entry32 |= (entry16 & 240) << 8;
                        entry32 |= (entry16 & 240) << 4;
                        entry32 |= (entry16 & 15) << 4;
                        entry32 |= entry16 & 15;
                        palettes[cp][cq] = entry32;
                    }
                } else if (pixelFormat == 21781) {
                    for (int cq = 0; cq < palSize; cq++) {
                        int pr = (blob[pos++] & 0xFF) + ((blob[pos++] & 0xFF) << 8);
                        // Bit 15 decides alpha: set means opaque, clear means fully transparent.
                        // The three 5-bit fields move to the top of each colour byte, so 0xFFFF
                        // gives 0xFFF8F8F8.
                        int pa = (pr & 32768) == 32768 ? -16777216 : 0;
                        palettes[cp][cq] = pa | (pr & 31744) << 9 | (pr & 992) << 6
                                | (pr & 31) << 3;
                    }
                } else if (pixelFormat == 25861) {
                    for (int cq = 0; cq < palSize; cq++) {
                        int pr = (blob[pos++] & 0xFF) + ((blob[pos++] & 0xFF) << 8);
                        // Only the entry value 63519 is made fully transparent, and every other
                        // entry is opaque. Channels land in the top bits of each byte, so 0xFFFF
                        // becomes 0xFFF8FCF8.
                        int pa = pr == 63519 ? 0 : -16777216;
                        // R5G6B5 to ARGB8888
                        palettes[cp][cq] = pa | (pr & 63488) << 8 | (pr & 2016) << 5
                                | (pr & 31) << 3;
                    }
                }
            }

            codec = (short) ((blob[pos++] & 0xFF) + ((blob[pos++] & 0xFF) << 8));

            if (codec == 25840) {
                // Derive the mask and shift from the palette size. The loop counts the bits needed
                // for palSize - 1. For 16 colours: 15 needs 4 bits, so indexMask = 15 and
                // indexShift = 4. For 256 colours: mask 255 and shift 8, so every run is exactly
                // one pixel. For 2 colours: mask 1 and shift 1.
                int maxIndicesOver1 = palSize - 1;
                indexMask = 1;
                indexShift = 0;
                while (maxIndicesOver1 != 0) {
                    maxIndicesOver1 >>= 1;
                    indexMask <<= 1;
                    ++indexShift;
                }
                --indexMask;
            }

            if (frameCount > 0) {
                pixelOffsets = new int[frameCount];
                int totalPixelBytes = 0;
                int peekPos = pos;
                // Same two-pass copy as the other layout, but here each frame length is 2 bytes.
                for (int cr = 0; cr < frameCount; cr++) {
                    int compLen = (blob[peekPos++] & 0xFF)
                            + ((blob[peekPos++] & 0xFF) << 8);
                    pixelOffsets[cr] = totalPixelBytes;
                    peekPos += compLen;
                    totalPixelBytes += compLen;
                }
                pixelData = new byte[totalPixelBytes];
                for (int cr = 0; cr < frameCount; cr++) {
                    int compLen = (blob[pos++] & 0xFF)
                            + ((blob[pos++] & 0xFF) << 8);
                    System.arraycopy(blob, pos, pixelData, pixelOffsets[cr], compLen);
                    pos += compLen;
                }
            }

        }
        System.gc();
    }

    // ================================================================
    // Animation state helpers
    // ================================================================


    /**
     * Reset an animation state to the start of sequence {@code curr},
     * unless the state already belongs to that sequence.
     *
     * @param state byte[3] animation state ([sequence, stepIndex, tickCounter])
     * @param curr  sequence index
     */
    private static void resetState(byte[] state, int curr) {
        // Calling again with the sequence the state already holds keeps its position, so repeated
        // calls do not restart playback.
        if (state[0] == curr) {
            return;
        }
        state[0] = (byte) curr;
        state[1] = 0;
        state[2] = 0;
    }

    /**
     * Reset the animation state for sequence {@code idx} to its first step.
     *
     * @param idx sequence index
     */
    public final void reset(int idx) {
        // Unlike resetState, this always restarts, even when the state already holds this
        // sequence.
        animState[idx][0] = (byte) idx;
        animState[idx][1] = 0;
        animState[idx][2] = 0;
    }

    /**
     * Draw the current step of sequence {@code anim} and advance its
     * animation state by one tick.
     *
     * @param g       Graphics context for drawing
     * @param anim    sequence index
     * @param x       draw X position
     * @param y       draw Y position
     * @param flip  flip flags (bit 0 = flip X, bit 1 = flip Y)
     * @param centerX anchor X
     * @param centerY anchor Y
     * @param loop    true to loop the animation, false for one-shot
     * @return true if the sequence has reached its end, false otherwise
     */
    final boolean drawAnimated(Graphics g, int anim, int x, int y,
                            int flip, int centerX, int centerY, boolean loop) {
        // Draw current frame.
        drawFrameRecord(g, anim, animState[anim][1],
            x, y, flip, centerX, centerY);

        // Advance and wrap animation state in place.
        return advanceAnim(this, animState[anim], loop);
    }

    /**
     * Advance one animation state by one tick (no drawing).
     *
     * <p>The state byte array encodes the current playback position:
     * {@code [sequence, stepIndex, tickCounter]}.
     * The tick counter is incremented by 1 per call; when it reaches
     * the step duration, it resets to 0 and the step index advances.</p>
     *
     * @param res   resource holding the sequence data
     * @param state byte[3] animation state ([sequence, stepIndex, tickCounter])
     * @param loop  true to loop the animation, false for one-shot
     * @return true if the sequence has reached its end, false otherwise
     */
    private static boolean advanceAnim(Font2 res, byte[] state, boolean loop) {
        // The sequence number is a byte, so sequences above 127 read as negative and are never
        // advanced.
        if (state[2] < 0 || state[0] < 0) {
            return false;
        }
        // Check if enough ticks have elapsed for this step to expire.
        int duration;
        // A step duration of 0 holds that step indefinitely.
        if ((duration = res.getStepDuration(state[0], state[1])) == 0) {
            return false;
        }

        // With duration 3, the first two calls only count. The third resets the counter and moves
        // to the next step.
        state[2]++;
        if (duration > state[2]) {
            return false;
        }

        state[2] = 0;
        state[1]++;

        if (state[1] >= res.getSequenceLength(state[0])) {
            if (loop) {
                state[1] = 0;
            } else {
                // A one-shot sequence stays on its last step. It reports true again each time that
                // step's duration elapses.
                state[1]--;
            }
            return true;
        }
        return false;
    }

    // ================================================================
    // Image building
    // ================================================================

    /**
     * Pre-decode a range of frames into runtime images for a given palette
     * and cache them in the images table.
     *
     * @param pal      palette index
     * @param from     first frame index (inclusive)
     * @param to       last frame index (inclusive), or -1 for the last frame
     * @param alphaVal alpha to apply to opaque pixels, or -1 to keep the palette's
     */
    private void buildImages(int pal, int from, int to,
                               int alphaVal) {
        if (this.frameCount == 0) return;

        if (to == -1) {
            to = this.frameCount - 1;
        }

        // The cache is sized by paletteCount rows and frameCount columns, so pal must be below
        // paletteCount.
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        if (this.images[pal] == null) {
            this.images[pal] = new Image[this.frameCount];
        }

        // decodeFrame reads this.paletteIndex, so the requested palette is made active for the
        // loop and the previous one is restored afterwards.
        int oldPaletteIndex = this.paletteIndex;
        this.paletteIndex = pal;

        Runtime.getRuntime().freeMemory();

        for (int f = from; f <= to; f++) {
            int w = this.frameWidths[f] & 0xFF;
            int h = this.frameHeights[f] & 0xFF;
            if (w <= 0 || h <= 0) continue;

            int[] rgba = decodeFrame(f, alphaVal, 0);
            if (this.grayscale) {
                rgba = toGrayscale(rgba);
            }
            if (rgba == null) continue;

            // If any pixel is not fully opaque, the image is created with alpha processing. A
            // fully opaque frame is created without it.
            boolean hasAlpha = false;
            int totalPixels = w * h;
            for (int pi = 0; pi < totalPixels; pi++) {
                if ((rgba[pi] & 0xFF000000) != 0xFF000000) {
                    hasAlpha = true;
                    break;
                }
            }

            this.images[pal][f] = Image.createRGBImage(rgba, w, h, hasAlpha);
        }

        this.paletteIndex = oldPaletteIndex;
    }

    private static int[] toGrayscale(int[] pixels) {
        int len = pixels.length;
        for(int i = 0; i < len; ++i){
            if((pixels[i] & 0xFF00FF) != 0){
                int r = (pixels[i] & 0xFF0000) >> 16;
                int g = (pixels[i] & 0xFF00FF00) >> 8;
                g = g & 0xFF;
                int b = (pixels[i] & 0xFFFFFF) & 0xFF;

                r = r * 3 / 10;
                r = r & 0xFF;

                g = g * 59 / 100;
                g = g & 0xFF;

                b = b * 11 / 100;
                b = b & 0xFF;
                int grey = r + g + b;
                pixels[i] = pixels[i] & 0xFF000000 | grey << 16 | grey << 8 | grey;
            }
        }
        return pixels;
    }

    /**
     * Build images from this resource's pixel data and palette, taking the
     * alpha of each pixel from the low byte of the matching pixel decoded
     * from {@code src}.
     *
     * @param pal  palette index (from this.palettes)
     * @param from first frame index (inclusive)
     * @param to   last frame index (inclusive), or -1 for the last frame
     * @param src  resource providing the alpha source pixels
     */
    final void mergeFrames(int pal, int from, int to, Font2 src) {
        if (this.frameCount == 0) return;

        if (to == -1) {
            to = this.frameCount - 1;
        }

        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        if (this.images[pal] == null) {
            this.images[pal] = new Image[this.frameCount];
        }

        int oldPaletteIndex = this.paletteIndex;
        this.paletteIndex = pal;

        Runtime.getRuntime().freeMemory();

        for (int f = from; f <= to; f++) {
            int w = this.frameWidths[f] & 0xFF;
            int h = this.frameHeights[f] & 0xFF;
            if (w <= 0 || h <= 0) continue;

            // Decode the source frame, then decode this frame using it
            // as the alpha source.
            int[] rgba = src.decodeFrame(f, -1, 0);
            // src decodes frame f with its own active palette and no override. Its frame f must
            // cover at least as many pixels as this frame.
            rgba = decodePixels(f, rgba);
            if (rgba == null) continue;

            boolean hasAlpha = false;
            int totalPixels = w * h;
            for (int pi = 0; pi < totalPixels; pi++) {
                if ((rgba[pi] & 0xFF000000) != 0xFF000000) {
                    hasAlpha = true;
                    break;
                }
            }

            this.images[pal][f] = Image.createRGBImage(rgba, w, h, hasAlpha);
        }

        this.paletteIndex = oldPaletteIndex;
    }

    // ================================================================
    // Frame query helpers
    // ================================================================

    /**
     * Get the duration (in ticks) of one step of a sequence.
     *
     * @param anim      sequence index
     * @param stepIndex step index within the sequence
     * @return the step duration
     */
    final int getStepDuration(int anim, int stepIndex) {
        // Read the duration byte of this step.
        return seqFrames[(seqStart[anim] + stepIndex) * 5 + 1] & 0xFF;
    }

    /**
     * Get the step count of a sequence.
     *
     * @param idx sequence index
     * @return number of steps
     */
    final int getSequenceLength(int idx) {
        return seqLengths[idx] & 0xFF;
    }

    /**
     * Get the pixel width of a frame.
     *
     * @param idx frame index
     * @return frame width in pixels
     */
    final int frameWidth(int idx) {
        // Use the frame table if present.
        if (this.frameTable != null) {
            // Each table entry is 4 bytes, with the width at byte 2.
            return this.frameTable[idx * 4 + 2] & 0xFF;
        }

        return getPartWidth(idx, 0);
    }

    /**
     * Get the pixel width of the pose referenced by one part of a frame.
     *
     * @param frameIdx frame index
     * @param partIdx  part index within the frame
     * @return pose width in pixels
     */
    private int getPartWidth(int frameIdx, int partIdx) {

        int partOffset;
        if ((this.flags & 0x4000) != 0) {
            partOffset = (this.partStart[frameIdx] + partIdx) * 7;
        } else {
            partOffset = (this.partStart[frameIdx] + partIdx) * 6;
        }

        int poseId = this.partRecords[partOffset] & 0xFF;
        return this.frameWidths[poseId] & 0xFF;
    }

    // ================================================================
    // Drawing
    // ================================================================

    /**
     * Draw one step of a sequence at the given position with flip support.
     *
     * <p>Each step record is 5 bytes:
     * {@code [frame, duration, offsetX, offsetY, flipMask]}.</p>
     *
     * @param g         Graphics context
     * @param anim      sequence index
     * @param stepIndex step index within the sequence
     * @param x         draw X position
     * @param y         draw Y position
     * @param flip    flip flags (bit 0 = flip X, bit 1 = flip Y)
     * @param centerX   anchor X
     * @param centerY   anchor Y
     */
    private void drawFrameRecord(Graphics g, int anim, int stepIndex, int x, int y,
                                int flip, int centerX, int centerY) {
        if(anim < 0 || stepIndex < 0){
            return ;
        }

        // Each step is 5 bytes: frame, duration, signed X offset, signed Y offset, flip mask.
        int recOffset = (this.seqStart[anim] + stepIndex) * 5;

        // Decode the step's frame byte.
        int frameIdx = this.seqFrames[recOffset] & 0xFF;
        int pivotX, pivotY;
        int animPivotX = this.seqFrames[recOffset + 2];
        int animPivotY = this.seqFrames[recOffset + 3];

        // Step offsets are signed bytes (-128..127). Flipping an axis negates the offset's effect
        // on the pivot. With centerX 0 and offsetX 5 and no flip, pivotX is -5 and the frame is
        // drawn 5 pixels further right.
        if((flip & 0x01) == 0x01){
            pivotX = centerX + animPivotX;
        }else{
            pivotX = centerX - animPivotX;
        }

        if((flip & 0x02) == 0x02){
            pivotY = centerY + animPivotY;
        }else{
            pivotY = centerY - animPivotY;
        }

        x = x - pivotX;
        y = y - pivotY;

        // The low 4 bits of the step's fifth byte are XORed in, so step flips compose with the
        // caller's flips rather than replacing them.
        flip = flip ^ (this.seqFrames[recOffset + 4] & 0x0F);

        this.draw(g, frameIdx, x, y, flip, pivotX, pivotY);
    }

    /**
     * Draw all parts of a compound frame at the given position.
     *
     * @param g        Graphics context
     * @param frameIdx compound frame index
     * @param x        draw X position
     * @param y        draw Y position
     * @param flip   flip flags
     * @param centerX  anchor X
     * @param centerY  anchor Y
     */
    final void draw(Graphics g, int frameIdx, int x, int y, int flip,
            int centerX, int centerY) {

        // Parts are drawn in record order, so later parts appear over earlier ones.
        int partCount = this.partCounts[frameIdx] & 0xFF;
        for (int i = 0; i < partCount; i++) {
            this.drawPart(g, frameIdx, i, x, y,
                    flip, centerX, centerY);
        }
    }

    /**
     * Draw a single part of a compound frame.
     *
     * <p>Each part record is 6 or 7 bytes: pose id, 16-bit x offset,
     * 16-bit y offset, with the part's flag byte in the last position.</p>
     *
     * <p>The part position is computed by adding the part offsets to the
     * compound frame draw position. For flipped parts, the offsets and pose
     * dimensions are adjusted accordingly.</p>
     *
     * <p>If the part has the nested part flag set, it recursively
     * draws its compound frame.</p>
     *
     * @param g            Graphics context
     * @param frameIdx     compound frame index
     * @param partIdx      part index
     * @param x            draw X position (anchor)
     * @param y            draw Y position (anchor)
     * @param frameFlip flip flags from compound frame
     * @param centerX      anchor X
     * @param centerY      anchor Y
     */
    private void drawPart(Graphics g, int frameIdx, int partIdx, int x, int y,
            int frameFlip, int centerX, int centerY) {

        int partOffset, flip;

        if((this.flags & 0x4000) != 0){
            partOffset = (this.partStart[frameIdx] + partIdx) * 7;
            flip = this.partRecords[partOffset + 6] & 0xFF;
        }else{
            partOffset = (this.partStart[frameIdx] + partIdx) * 6;
            flip = this.partRecords[partOffset + 5] & 0xFF;
        }

        // Decode pose ID.
        int poseId = this.partRecords[partOffset] & 0xFF;

        // Decode x offset from two bytes and apply flip.
        int px, py;

        // The two offset bytes form a signed 16-bit value: the low byte is unsigned and the high
        // byte keeps its sign. Bytes F6 FF give 246 + (-256) = -10. Under a flip the offset is
        // subtracted instead of added.
        if ((frameFlip & 0x01) != 0) {
            px = x - (
                (this.partRecords[partOffset + 1] & 0xFF) 
             +  (this.partRecords[partOffset + 2] << 8)
            );
        }else{
            px = x + (
                (this.partRecords[partOffset + 1] & 0xFF) 
             +  (this.partRecords[partOffset + 2] << 8)
            );
        }

        if ((frameFlip & 0x02) != 0) {
            py = y - (
                (this.partRecords[partOffset + 3] & 0xFF)
            +   (this.partRecords[partOffset + 4] << 8)
            );
        }else{
            py = y + (
                (this.partRecords[partOffset + 3] & 0xFF)
            +   (this.partRecords[partOffset + 4] << 8)
            );
        }

        // Flag bit 16 makes poseId a compound frame index rather than a pose. The frame is drawn
        // recursively at the part's offset position.
        if ((flip & 16) != 0) {
            this.draw(g, poseId, px, py,
                frameFlip ^ flip & 0x0F, 
                centerX, centerY );
            return;
        }

        // A mirrored leaf pose must also shift back by its own width or height, so that its far
        // edge lands where its near edge would have been. Nested frames skip this, and their own
        // leaves adjust themselves.
        if ((frameFlip & 0x01) != 0) {
            px -= this.frameWidths[poseId] & 0xFF;
        }

        if ((frameFlip & 0x02) != 0) {
            py -= this.frameHeights[poseId] & 0xFF;
        }

        // Java precedence applies & before ^, so only the low 4 flag bits of the part are XORed
        // into the inherited flags. A part flipped inside a flipped frame therefore ends up
        // unflipped.
        this.drawTile(g, poseId, px, py, 
                frameFlip ^ flip & 0x0F);
    }

    /**
     * Blit a single tile pose.
     *
     * <p>Prepared images are drawn directly. Otherwise the pose is decoded
     * into the image cache for the current palette before drawing.</p>
     *
     * @param g      Graphics context
     * @param tile   pose index
     * @param px     blit X
     * @param py     blit Y
     * @param flip flip flags (bit 0 = flip X, bit 1 = flip Y, bit 2 = rotate)
     */
    private void drawTile(Graphics g, int tile, int px, int py, int flip) {
        int w = this.frameWidths[tile] & 0xFF;
        int h = this.frameHeights[tile] & 0xFF;
        if (w <= 0 || h <= 0) {
            return;
        }
        // currentImage is static, so any draw on any instance overwrites it.
        Font2.currentImage = null;
        if (this.images != null) {
            // In the PNG layout, images is indexed [sheet][variant], with paletteIndex choosing
            // the variant. In the other layouts it is indexed [palette][frame].
            if((this.flags & 0x20000000) != 0){
                if((this.flags & 4) != 0){
                    Font2.currentImage = this.images[
                        this.frameSheet[tile]]
                            [this.paletteIndex];
                }else{
                    Font2.currentImage = this.images[0]
                            [this.paletteIndex];
                }
            }else 
            if (this.images[this.paletteIndex] != null) {
                Font2.currentImage = this.images[
                    this.paletteIndex][tile];
            }
        }
        // Frames that have not been decoded yet are built lazily on first draw, one frame at a
        // time, for the active palette.
        if (Font2.currentImage == null) {
            buildImages(this.paletteIndex, tile, tile, -1);
            Font2.currentImage = this.images[this.paletteIndex][tile];
        }

        int srcX = 0, srcY = 0;
        if(tile == 11){
            tile = 11;
        }
        // With bit 0x20000000 the image is a whole sheet, and the pose is the frame-sized region
        // at srcX/srcY within it. Otherwise each frame has its own image, drawn in full at the
        // image's own size.
        if((this.flags & 0x20000000) != 0){
            srcX = this.srcX[tile];
            srcY = this.srcY[tile];
        }else{
            w = Font2.currentImage.getWidth();
            h = Font2.currentImage.getHeight();
        }

        // Translate flip flags to a drawRegion transform.
        if ((flip & 0x01) != 0) {
            // The flag bits map to MIDP Sprite transforms: 0 none, 1 MIRROR_ROT180, 2 MIRROR, 3
            // ROT180, 4 MIRROR_ROT270, 5 ROT90, 6 ROT270, 7 MIRROR_ROT90. Anchor 0 is taken as
            // TOP|LEFT, so px and py give the top-left corner.
            if ((flip & 0x02) != 0) {
                if ((flip & 0x04) != 0) {
                    //flip H+V, rotate
                    g.drawRegion(Font2.currentImage,
                            srcX, srcY, w, h,
                            6, px, py, 0);
                    return;
                }
                //flip H+V
                g.drawRegion(Font2.currentImage,
                        srcX, srcY, w, h,
                        3, px, py, 0);
                return;
            }
            if ((flip & 0x04) != 0) {
                //flip H, rotate
                g.drawRegion(Font2.currentImage,
                        srcX, srcY, w, h,
                        7, px, py, 0);
                return;
            }
            //flip H
            g.drawRegion(Font2.currentImage,
                    srcX, srcY, w, h,
                    2, px, py, 0);
            return;
        }

        if ((flip & 0x02) != 0) {
            if ((flip & 0x04) != 0) {
                //flip V, rotate
                g.drawRegion(Font2.currentImage,
                        srcX, srcY, w, h,
                        4, px, py, 0);
                return;
            }
            //flip V
            g.drawRegion(Font2.currentImage,
                    srcX, srcY, w, h,
                    1, px, py, 0);
            return;
        }

        if ((flip & 0x04) != 0) {
            //rotate
            g.drawRegion(Font2.currentImage,
                    srcX, srcY, w, h,
                    5, px, py, 0);
            return;
        }

        //none
        g.drawRegion(Font2.currentImage,
                srcX, srcY, w, h,
                0, px, py, 0);
    }

    // ================================================================
    // Decode
    // ================================================================

    /**
     * Decompress and decode a single frame into ARGB pixels using the
     * current palette.
     *
     * <p>Decoding applies the palette, the codec, an optional alpha override
     * (a non-negative value replaces the alpha of all non-transparent pixels),
     * and the frame flip (bit 0 = flip X, bit 1 = flip Y).</p>
     *
     * @param frameIdx      frame index
     * @param alphaOverride alpha value to apply, or -1 to keep original
     * @param orient        flip flags
     * @return ARGB8888 pixel array (0xAARRGGBB), or null if no pixel data
     */

    private int[] decodeFrame(int frameIdx, int alphaOverride,
            int orient) {
        if(this.pixelData == null || this.pixelOffsets == null){
            return null;
        }
        // decompress
        int w = this.frameWidths[frameIdx] & 0xFF;
        int h = this.frameHeights[frameIdx] & 0xFF;
        int totalPixels = w * h;
        int[] pixels = new int[totalPixels];
        int[] currentPalette;
        if ((currentPalette = this.palettes[this.paletteIndex]) == null) {
            return null;
        }

        int srcIndex = this.pixelOffsets[frameIdx];
        int dstIndex = 0;
        byte[] src = this.pixelData;

        // Header byte layout for this codec: the low indexShift bits select the palette entry and
        // the remaining high bits hold the run length minus one, because the do-while below always
        // writes at least one pixel. With 16 colours (mask 15, shift 4), header 0x35 writes
        // palette entry 5 four times.
        if (this.codec == 25840) {
            while (dstIndex < totalPixels) {
                int header = src[srcIndex++] & 0xFF;
                int colour = currentPalette[header & this.indexMask];
                int runLen = header >> this.indexShift;
                do {
                    pixels[dstIndex++] = colour;
                } while (--runLen >= 0);
            }
        } else if (this.codec == 10225) {
            // An opcode above 127 is followed by one palette index repeated opcode - 128 times, so
            // opcode 128 writes nothing. Otherwise the opcode is itself the index of a single
            // pixel, which limits this codec to palette entries 0..127.
            while (dstIndex < totalPixels) {
                int opcode = src[srcIndex++] & 0xFF;
                if (opcode > 127) {
                    int colour = currentPalette[src[srcIndex++] & 0xFF];
                    int runLen = opcode - 128;
                    while (runLen-- > 0) {
                        pixels[dstIndex++] = colour;
                    }
                } else {
                    pixels[dstIndex++] = currentPalette[opcode];
                }
            }
        } else if (this.codec == 22258) {
            // An opcode above 127 is followed by opcode - 128 literal indices. Otherwise the next
            // byte is an index repeated opcode times.
            while (dstIndex < totalPixels) {
                int opcode = src[srcIndex++] & 0xFF;
                if (opcode > 127) {
                    int runLen = opcode - 128;
                    while (runLen-- > 0) {
                        // This guard stops an overlong run from writing past the frame. The same
                        // codec in decodePixels has no such check, so its runs must end exactly at
                        // w * h.
                        if (pixels.length - 1 >= dstIndex) {
                            pixels[dstIndex++] = currentPalette[src[srcIndex++] & 0xFF];
                        }
                    }
                } else {
                    int colour = currentPalette[src[srcIndex++] & 0xFF];
                    int runLen = opcode;
                    while (runLen-- > 0) {
                        if (pixels.length - 1 >= dstIndex) {
                            pixels[dstIndex++] = colour;
                        }
                    }
                }
            }
        } else if (this.codec == 5632) {
            // Two pixels per byte, high nibble first. w * h must be even, or the second write runs
            // past the array.
            while (dstIndex < totalPixels) {
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 4 & 0x0F];
                pixels[dstIndex++] = currentPalette[src[srcIndex] & 0x0F];
                srcIndex++;
            }
        } else if (this.codec == 1024) {
            // Four 2-bit indices per byte, most significant first. w * h must be a multiple of 4.
            while (dstIndex < totalPixels) {
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 6 & 0x03];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 4 & 0x03];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 2 & 0x03];
                pixels[dstIndex++] = currentPalette[src[srcIndex] & 0x03];
                srcIndex++;
            }
        } else if (this.codec == 512) {
            // Eight 1-bit indices per byte, most significant first. w * h must be a multiple of 8.
            while (dstIndex < totalPixels) {
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 7 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 6 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 5 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 4 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 3 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 2 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 1 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] & 0x01];
                srcIndex++;
            }
        } else if (this.codec == 22018) {
            // With an unrecognised codec no branch runs, and the frame stays all zero: fully
            // transparent.
            while (dstIndex < totalPixels) {
                pixels[dstIndex++] = currentPalette[src[srcIndex++] & 0xFF];
            }
        }

        // apply the alpha override to non-transparent pixels
        if(alphaOverride >= 0){
            // Fully transparent pixels (alpha 0) stay transparent. Every other pixel takes
            // alphaOverride & 0xFF as its alpha.
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xFF000000) != 0) {
                    int an = alphaOverride & 0xFF;

                    pixels[i] &= 0x00FFFFFF;
                    pixels[i] |= an << 24;
                }     
            }
        }

        // Columns are swapped in place from both ends toward the middle. For odd widths the centre
        // column is left in place.
        if ((orient & 1) != 0) {
            int right = w - 1;
            for (int col = 0; col < right; col++, right--) {
                for (int row = 0; row < totalPixels; row += w) {
                    int tmp = pixels[row + col];
                    pixels[row + col] = pixels[row + right];
                    pixels[row + right] = tmp;
                }
            }
        }
        // Rows are swapped in place from top and bottom. The row index steps by w because the
        // pixels are stored row-major.
        if ((orient & 2) != 0) {
            int bottom = (h - 1) * w;
            for (int row = 0; row < bottom; row += w, bottom -= w) {
                for (int col = 0; col < w; col++) {
                    int tmp = pixels[row + col];
                    pixels[row + col] = pixels[bottom + col];
                    pixels[bottom + col] = tmp;
                }
            }
        }
        return pixels;
    }

    private int[] decodePixels(int frameIdx, int[] control) {
        if(this.pixelData == null || this.pixelOffsets == null){
            return null;
        }

        // decompress
        int w = this.frameWidths[frameIdx] & 0xFF;
        int h = this.frameHeights[frameIdx] & 0xFF;
        int totalPixels = w * h;
        int[] pixels = new int[totalPixels];
        int[] currentPalette;
        if ((currentPalette = this.palettes[this.paletteIndex]) == null) {
            return null;
        }

        int srcIndex = this.pixelOffsets[frameIdx] & 0xFFFFFFFF;
        int dstIndex = 0;
        byte[] src = this.pixelData;

        if (this.codec == 25840) {
            while (dstIndex < totalPixels) {
                int header = src[srcIndex++] & 0xFF;
                int colour = currentPalette[header & this.indexMask];
                int runLen = header >> this.indexShift;
                do {
                    pixels[dstIndex++] = colour;
                } while (--runLen >= 0);
            }
        } else if (this.codec == 10225) {
            while (dstIndex < totalPixels) {
                int opcode = src[srcIndex++] & 0xFF;
                if (opcode > 127) {
                    int colour = currentPalette[src[srcIndex++] & 0xFF];
                    int runLen = opcode - 128;
                    while (runLen-- > 0) {
                        pixels[dstIndex++] = colour;
                    }
                } else {
                    pixels[dstIndex++] = currentPalette[opcode];
                }
            }
        } else if (this.codec == 22258) {
            while (dstIndex < totalPixels) {
                int opcode = src[srcIndex++] & 0xFF;
                if (opcode > 127) {
                    int runLen = opcode - 128;
                    while (runLen-- > 0) {
                        pixels[dstIndex++] = currentPalette[src[srcIndex++] & 0xFF];
                    }
                } else {
                    int colour = currentPalette[src[srcIndex++] & 0xFF];
                    int runLen = opcode;
                    while (runLen-- > 0) {
                        pixels[dstIndex++] = colour;
                    }
                }
            }
        } else if (this.codec == 5632) {
            while (dstIndex < totalPixels) {
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 4 & 0x0F];
                pixels[dstIndex++] = currentPalette[src[srcIndex] & 0x0F];
                srcIndex++;
            }
        } else if (this.codec == 1024) {
            while (dstIndex < totalPixels) {
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 6 & 0x03];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 4 & 0x03];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 2 & 0x03];
                pixels[dstIndex++] = currentPalette[src[srcIndex] & 0x03];
                srcIndex++;
            }
        } else if (this.codec == 512) {
            while (dstIndex < totalPixels) {
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 7 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 6 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 5 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 4 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 3 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 2 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] >> 1 & 0x01];
                pixels[dstIndex++] = currentPalette[src[srcIndex] & 0x01];
                srcIndex++;
            }
        } else if (this.codec == 22018) {
            while (dstIndex < totalPixels) {
                pixels[dstIndex++] = currentPalette[src[srcIndex++] & 0xFF];
            }
        }

        // take the alpha of non-transparent pixels from the low byte of the control pixels
        if(control != null){
            // Alpha comes from the low byte of the control pixel at the same index, so control
            // must hold at least w * h entries. Transparent pixels keep alpha 0.
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xFF000000) != 0) {
                    pixels[i] &= 0x00FFFFFF;
                    pixels[i] |= (control[i] & 0xFF) << 24;
                }
            }
        }
        return pixels;
    }
}
