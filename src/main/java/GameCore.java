/*
 * A static engine that runs one frame at a time and shares all of its state through static fields.
 * runFrame snapshots the keys that press gathered, and on a requested mode switch it sends action
 * 3 (leave) to the old mode and action 0 (enter) to the new one. Every frame it then sends action
 * 2 (update) and action 1 (paint) through dispatch, and draws any notice on top. Modes 2 to 7 and
 * 17 are handled here; every other mode, including 13 after its save, goes on to
 * MapScreen.dispatchAction. Settings and progress live in two record-store records that are
 * mirrored by saveData and progressData. init must run before the first frame, because drawing,
 * text and the key handlers all use what it loads.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine under the game's screens: the frame and its modes, keys, drawing and text helpers,
 * resources, sound, saved data, dialogs and the story hooks. MapScreen extends it and handles most
 * modes; the start-up screens, the main menu, help, about, settings and the continue menu are
 * handled here.
 */
class GameCore {
    // frame and modes
    static int controlMode = -1;
    /**
     * Together with modeChanged starting true, the first runFrame leaves mode -1 (which falls
     * through to MapScreen) and enters mode 2.
     */
    static int nextMode = 2;
    static boolean modeChanged = true;
    static int previousMode;
    static int subState;
    static int world;
    static int gameMode;
    static int dialogText;
    static int tickCount;
    /**
     * Milliseconds since the previous frame; 0 on the first frame, while lastFrame is still 0.
     */
    static int elapsedTime;
    static int fadeProgress;
    static boolean running = true;
    private static long lastFrame;

    // keys: bits 0..3 UP, DOWN, LEFT, RIGHT, 4+n keypad n, 14 '*', 15 '#', 16/17 soft keys, 18 FIRE
    private static int keys;
    /**
     * press fills this between frames and takeKeys moves it into keys. Both are synchronized, so a
     * press cannot land between the copy and the clear and be lost.
     */
    private static int pendingKeys;

    // drawing
    static Image screen;
    static Graphics buffer;
    static int textColor = 0xFFFFFF;
    static int hintColor = 0x993300;
    static int shadeColor = 0x99000000;
    static int backdropA = 0xFF203050;
    static int backdropB = 0x55000000;
    static int tipIndex;
    /**
     * Translucent boxes are built once per size and colour and reused from here; opaque ones never
     * enter this cache.
     */
    private static Hashtable boxes = new Hashtable();
    /**
     * tintLevel is the alpha now shown over the scene. tintTarget is the level asked for this
     * frame, and updateTimers sets it back to 0 each frame.
     */
    private static int tintLevel;
    private static int tintTarget;
    private static int tintX, tintY, tintW, tintH;

    // text
    static Font font;
    static Font bigFont;
    static String[] stringTable;
    static String messageText;
    static int messagePages;
    static int messageIndex;
    static boolean lastPage;
    static String[][] bubbleStrings;
    static int bubbleIndex = -1;
    static int bubbleId;
    static int bubblePos;
    static int bubbleLevel;
    static int dirtyFlags;
    static int overlayState;
    static int locationCount = 7;
    static int[] girlLines = { 158, 159, 160, 161, 162 };
    static int labelPrefixA;
    static int labelPrefixB;
    private static String noticeText;
    private static int noticeFrames;
    private static int noticeKind;

    // sprites
    static Font2 sprites;
    static Font2 hudSprite;
    static Font2 iconSprite;
    static Font2 markSprite;
    static Font2 backdropSprite;
    static Font2 pendingSprite;
    static Font2 panelSprite;
    static Font2 girlSprite;
    static Font2 mapSprite;
    static Font2 tempSprite;
    static Font2 mapOverlay;
    static Font2 mapIcons;
    static Font2 mapBackdrop;
    static Font2 routeSprite;
    static Font2 routeSpriteB;
    static Font2 routeSpriteC;
    static Font2 routeSpriteD;
    static Font2 routeTemp;
    static Font2 effectAnim;
    static Font2 effectSprites;
    static Font2 resultSprites;
    static Font2 bubbleSprites;
    static Font2 portraits;
    static Font2 backgroundSprites;

    // sound
    static boolean musicOn = true;
    static boolean vibrateOn = true;
    static int soundId = -1;
    private static Player player;

    // saved data: flag bytes in the first half of a table, 16-bit values in the second half
    static byte[] saveData;
    /**
     * Flag bytes sit in the first 700 bytes: 4 + stage means cleared, 10 + stage means open, 680 +
     * stage means passed, 686 + n means city n is unlocked. Per-stage blocks start at 16;
     * readProgress and putShort add 700 to reach the short values.
     */
    static byte[] progressData;
    static int savedMap;
    static int savedScore;
    static int unlockLevel;

    // dialogs and story text
    static boolean dialogOpen;
    static int dialogCursor;
    static int dialogScene;
    static int errorFlag;
    static boolean storyDone;
    private static String storyText;
    private static int storyChars;
    private static int storyStep;
    private static int storyX, storyY, storyW, storyAnchor;

    // table and story hooks
    static Random rng = new Random();
    static int leftOpponent = -1;
    static int rightOpponent = -1;
    static int portraitSet;
    static int targetScore;
    static boolean storyMatch;
    static boolean matchPending;
    static int pendingEvent = -1;
    static int pickMode = -1;
    static int chosenGirl;
    static int chosenCity;

    /** Loads what every screen needs: fonts, texts, the menu sprites and the saved data. */
    static void init() {
        // Every screen paints into this 240 x 320 off-screen image through buffer.
        screen = Image.createImage(240, 320);
        buffer = screen.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        stringTable = loadStrings("/text");
        hudSprite = createAnim(loadResource("/sprite", 3));
        iconSprite = createAnim(loadResource("/sprite", 1));
        markSprite = createAnim(loadResource("/sprite", 4));
        // readRecord gives a zeroed array when the record does not exist yet. Byte 1 stays 0 until
        // resetSave marks it, so a first start builds a fresh save.
        saveData = readRecord(1, 32);
        progressData = readRecord(2, 1400);
        if (saveData[1] == 0) {
            resetSave();
        }
        // Bytes 2 and 3 hold the sound and vibration settings that saveSettings writes.
        musicOn = saveData[2] > 0;
        vibrateOn = saveData[3] > 0;
    }

    // ------------------------------------------------------------------ frame

    static synchronized void press(int mask) {
        // Presses within one frame are ORed together, so two different keys can both be seen in
        // the next frame.
        pendingKeys |= mask;
    }

    private static synchronized void takeKeys() {
        // keys holds this snapshot for the whole frame, so every handler in the frame sees the
        // same presses.
        keys = pendingKeys;
        pendingKeys = 0;
    }

    static boolean keyPressed(int mask) {
        return (keys & mask) != 0;
    }

    static boolean anyKeyPressed() {
        return keys != 0;
    }

    /**
     * Lets a handler use up the frame's keys, so later checks in the same frame see nothing.
     */
    static void clearKeys() {
        keys = 0;
    }

    /** One frame: switch modes when asked, then update and paint the current mode. */
    static void runFrame() throws Exception {
        tickCount++;
        long now = System.currentTimeMillis();
        elapsedTime = lastFrame == 0 ? 0 : (int) (now - lastFrame);
        lastFrame = now;
        takeKeys();
        // The old mode's leave action must run while controlMode still names it; only then does
        // the switch happen and the new mode's enter action run.
        if (modeChanged) {
            modeChanged = false;
            dispatch(3);
            previousMode = controlMode;
            controlMode = nextMode;
            dispatch(0);
        }
        // Update runs before paint, so the picture already reflects this frame's keys.
        dispatch(2);
        dispatch(1);
        // The notice is drawn after the mode's paint so it stays on top; showMessage sets it to 50
        // frames.
        if (noticeFrames > 0) {
            noticeFrames--;
            drawBox(buffer, 10, 135, 220, 50, noticeKind == 1 ? 0xDDAA2222 : 0xDD222222);
            drawTextBox(buffer, noticeText, 120, 160, 3, 0xFFFFFF, font, 210);
        }
    }

    private static void dispatch(int action) throws Exception {
        switch (controlMode) {
            case 2:
                menuScreen(action, MapScreen.drawMenuIcons, 150);
                return;
            case 3:
                // Mode 3: text 1 on the backdrop, and text 30 blinking five frames on and five
                // frames off.
                if (action == 1) {
                    fillRect(buffer, 0, 0, 240, 320, backdropA);
                    drawTextBox(buffer, getText(1, stringTable), 120, 120, 3, 0xFFCC33, bigFont, 220);
                    if (tickCount % 10 < 5)
                        drawText(buffer, getText(30, stringTable), 120, 285, 17, 0xFFFFFF, font);
                }
                // Any key leads from this screen to the main menu, mode 4.
                if (action == 2 && anyKeyPressed()) {
                    nextMode = 4;
                    modeChanged = true;
                }
                return;
            case 4:
                menuScreen(action, MapScreen.menuIcons, 80);
                return;
            case 5:
            case 6:
                textScreen(action);
                return;
            case 7:
                // The settings toggles of mode 7 are written to the record store as soon as the
                // mode is left.
                menuScreen(action, MapScreen.toggleMenu, 130);
                if (action == 3)
                    saveSettings(true);
                return;
            case 17:
                menuScreen(action, MapScreen.pairFrames, 130);
                return;
            // Mode 13 saves the settings when it is left, then still goes on to MapScreen like the
            // default case.
            case 13:
                if (action == 3)
                    saveSettings(true);
                break;
            default:
                break;
        }
        MapScreen.dispatchAction(action);
    }

    /** Modes 2, 4, 7 and 17: one of MapScreen's menus, its dialogs, and back to the main menu. */
    private static void menuScreen(int action, int[] menu, int y) throws Exception {
        // On entry the cursor starts on the second entry of drawMenuIcons when music is off, and
        // on the first entry otherwise.
        if (action == 0) {
            MapScreen.cursor = menu == MapScreen.drawMenuIcons && !musicOn ? 1 : 0;
            if (menu == MapScreen.drawMenuIcons)
                dialogText = 17;
            else if (menu == MapScreen.menuIcons) {
                // Entering the main menu frees MapScreen's frames, writes both records and starts
                // music 0 if no player is running.
                MapScreen.releaseFrames();
                flushSave();
                if (player == null)
                    setBgm(0);
            }
        }
        else if (action == 1) {
            fillRect(buffer, 0, 0, 240, 320, backdropA);
            if (menu == MapScreen.drawMenuIcons)
                drawTextBox(buffer, getText(17, stringTable), 120, 100, 3, 0xFFFFFF, font, 220);
            MapScreen.drawMenu(menu, 120, y);
            // While a dialog is open, it is drawn dimmed over the menu and the third drawArrows
            // value is -1. Without a dialog, that value is 1 only for toggleMenu and pairFrames.
            if (dialogOpen) {
                drawDim(buffer);
                MapScreen.drawArrows(buffer, 0, -1);
            }
            else {
                MapScreen.drawArrows(buffer, 0, menu == MapScreen.toggleMenu || menu == MapScreen.pairFrames ? 1 : -1);
            }
        }
        else if (action == 2) {
            // An open dialog takes all input, so the menu underneath does not move.
            if (dialogOpen) {
                runDialog();
                return;
            }
            MapScreen.handleMenuInput(menu, 2);
            // Bit 17 is a soft key; from any menu except menuIcons and drawMenuIcons it returns to
            // the main menu.
            if (menu != MapScreen.menuIcons && menu != MapScreen.drawMenuIcons && keyPressed(131072)) {
                nextMode = 4;
                modeChanged = true;
            }
        }
    }

    /** Modes 5 (help pages 158 + n, LEFT and RIGHT page) and 6 (about, text 3). */
    private static void textScreen(int action) throws Exception {
        if (action == 0) {
            MapScreen.cursor = 0;
        }
        else if (action == 1) {
            fillRect(buffer, 0, 0, 240, 320, backdropA);
            if (controlMode == 5) {
                // Help page n shows text 158 + n with the counter "n+1 / 5", because girlLines
                // holds five ids; handleMenuInput moves the cursor over those five entries.
                drawTextBox(buffer, getText(158 + MapScreen.cursor, stringTable), 120, 140, 3, 0xFFFFFF, font, 220);
                drawText(buffer, (MapScreen.cursor + 1) + " / " + girlLines.length, 120, 290, 3, 0xFFFFFF, font);
            }
            else {
                drawTextBox(buffer, getText(3, stringTable), 120, 150, 3, 0xFFFFFF, font, 220);
            }
            MapScreen.drawArrows(buffer, -1, 1);
        }
        else if (action == 2) {
            if (controlMode == 5)
                MapScreen.handleMenuInput(girlLines, 1);
            if (keyPressed(131072)) {
                nextMode = 4;
                modeChanged = true;
            }
        }
    }

    // ------------------------------------------------------------------ drawing

    static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /** A filled box; the top byte of argb is its opacity. */
    static void drawBox(Graphics g, int x, int y, int w, int h, int argb) {
        // A top byte of 0xFF draws straight away; any other alpha goes through a cached RGB image
        // with alpha.
        if ((argb >>> 24) == 0xFF) {
            fillRect(g, x, y, w, h, argb);
            return;
        }
        // The key joins width, height and colour, so for example the 210 x 160 dialog box of one
        // colour is built once.
        String key = w + "x" + h + ":" + argb;
        Image box = (Image) boxes.get(key);
        if (box == null) {
            // One int per pixel; a full-screen shade of 240 x 320 fills 76800 entries.
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++)
                rgb[i] = argb;
            box = Image.createRGBImage(rgb, w, h, true);
            boxes.put(key, box);
        }
        g.drawImage(box, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawBoxFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x5599AA);
        // Two nested one-pixel rectangles give a two-pixel border. The sizes are cut by 1 and 3
        // because drawRect covers w + 1 pixels.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    static void drawHighlight(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, 0x66FFCC33);
    }

    static void shadeScreen(Graphics g, int argb) {
        drawBox(g, 0, 0, 240, 320, argb);
    }

    static void drawBackdrop(Graphics g, int argb) {
        drawBox(g, 0, 0, 240, 320, argb);
    }

    /** Dims the screen under an open dialog and draws the dialog: its text and yes / no. */
    static void drawDim(Graphics g) {
        // With dialogScene below 0 the screen is only dimmed and no box is drawn.
        shadeScreen(g, shadeColor);
        if (dialogScene < 0)
            return;
        drawBox(g, 15, 80, 210, 160, 0xCCFFFFFF);
        drawBoxFrame(g, 15, 80, 210, 160);
        drawTextBox(g, getText(dialogText, stringTable), 120, 120, 3, 5238, font, 200);
        // The two options are rows at y 155 and 185. Option i uses frame 26 + i when selected and
        // 28 + i otherwise.
        for (int i = 0; i < 2; i++) {
            if (i == dialogCursor)
                drawHighlight(g, 15, 155 + 30 * i, 210, 30);
            iconSprite.draw(g, (i == dialogCursor ? 26 : 28) + i, 120, 165 + 30 * i, 0, 0, 0);
        }
    }

    static void drawFooter(Graphics g, int y) {
        drawBox(g, 0, y, 240, 320 - y, 0xEEFFFFFF);
        drawBoxFrame(g, 0, y, 240, 320 - y);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, 0xCC102040);
        drawBoxFrame(g, x, y, w, h);
    }

    /** The scene behind the screens: the map in the story (mode 11 until a match loads), else the table. */
    static void drawFrame(Graphics g, int x, int y) {
        // The translation shifts the whole scene by x, y and is undone at the end, so later
        // drawing is not offset.
        g.translate(x, y);
        if (world == 0 || controlMode == 11) {
            MapScreen.paintScene(g);
            // The tint is black with alpha tintLevel; for example, a level of 128 draws
            // 0x80000000.
            if (tintLevel > 0)
                drawBox(g, tintX, tintY, tintW, tintH, tintLevel << 24);
        }
        else {
            CardTable.paintBackground(g);
        }
        g.translate(-x, -y);
    }

    /** Asks for a tint over the scene this frame; fade brings it in over a few frames. */
    static void fillOverlay(int x, int y, int w, int h, int level, boolean fade) {
        tintX = x;
        tintY = y;
        tintW = w;
        tintH = h;
        tintTarget = level;
        // Without fade the tint jumps to the new level; with fade, updateTimers moves it a step
        // each frame.
        if (!fade)
            tintLevel = level;
    }

    /** Moves the scene tint toward the level asked for last frame; unasked, it fades out. */
    static void updateTimers(int elapsed) {
        // The step grows with frame time: a 40 ms frame moves the level by 11. Because the target
        // is cleared afterwards, fillOverlay must be called every frame to keep a tint showing.
        int step = elapsed / 4 + 1;
        if (tintLevel < tintTarget)
            tintLevel = Math.min(tintTarget, tintLevel + step);
        else
            tintLevel = Math.max(tintTarget, tintLevel - step);
        tintTarget = 0;
    }

    /** The loading and fade screen: a bar at percent, with the tip text tipIndex. */
    static void drawTransition(Graphics g, int percent) {
        fillRect(g, 0, 0, 240, 320, 0);
        if (tipIndex > 0)
            drawTextBox(g, getText(tipIndex, stringTable), 120, 150, 3, 0xFFFFFF, font, 220);
        g.setColor(0x5599AA);
        g.drawRect(20, 240, 200, 8);
        // The bar width is capped at 100 percent; at 50 percent it is 50 * 197 / 100 = 98 pixels.
        fillRect(g, 22, 242, Math.min(percent, 100) * 197 / 100, 5, 0xFFCC33);
    }

    // ------------------------------------------------------------------ text

    static String getText(int id, String[] table) {
        return table[id];
    }

    /** A text table: one line of a UTF-8 resource per id. */
    static String[] loadStrings(String path) {
        Vector lines = new Vector();
        try {
            String all = new String(readResource(path), "UTF-8");
            // Because start may equal the length, a trailing newline adds an empty last entry:
            // "a\nb\n" gives "a", "b" and "". Line n of the file is text id n.
            for (int start = 0, end; start <= all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0)
                    end = all.length();
                String line = all.substring(start, end);
                lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            }
        }
        catch (Exception e) {
            // A missing or unreadable resource comes here through readResource's exception and
            // leaves the lines collected so far, possibly none.
            e.printStackTrace();
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }

    /** The fixed advance that message paging counts in (see MapScreen.measureText). */
    static int charWidth(Font f) {
        return f.charWidth('n');
    }

    static void drawText(Graphics g, String s, int x, int y, int anchor, int rgb, Font f) {
        // MIDP drawString does not accept VCENTER, so a vertically centred string is drawn from
        // TOP, moved up by half the font height. Missing vertical or horizontal parts default to
        // TOP and LEFT.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
            anchor |= Graphics.TOP;
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
            anchor |= Graphics.LEFT;
        g.setFont(f);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /** Word-wrapped text; the vertical part of anchor places the whole block. */
    static void drawTextBox(Graphics g, String s, int x, int y, int anchor, int rgb, Font f, int width) {
        Vector lines = wrap(s, f, width);
        int h = f.getHeight() * lines.size();
        // The block is lines times the font height tall. For example, three lines of 16 pixels
        // centred at y 120 start at 96.
        if ((anchor & Graphics.VCENTER) != 0)
            y -= h / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        // Each line keeps only the horizontal anchor and is drawn from its own top.
        int across = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int i = 0; i < lines.size(); i++)
            drawText(g, (String) lines.elementAt(i), x, y + i * f.getHeight(), across | Graphics.TOP, rgb, f);
    }

    static int countLines(String s, Font f, int width) {
        return wrap(s, f, width).size();
    }

    /**
     * Greedy wrapping: character widths are summed until the next one would pass width. The line
     * is cut at its last space if the text goes on, and each line is trimmed. A word wider than
     * width is split at the limit, and the end++ guard makes sure at least one character per line
     * is taken, so the loop always moves forward.
     */
    private static Vector wrap(String s, Font f, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int lastSpace = -1;
            int w = 0;
            while (end < s.length() && (w += f.charWidth(s.charAt(end))) <= width) {
                if (s.charAt(end) == ' ')
                    lastSpace = end;
                end++;
            }
            // A space at start itself is ignored, since cutting there would give an empty line.
            if (end < s.length() && lastSpace > start)
                end = lastSpace;
            if (end == start)
                end++;
            lines.addElement(s.substring(start, end).trim());
            start = end;
            while (start < s.length() && s.charAt(start) == ' ')
                start++;
        }
        return lines;
    }

    /** Page messageIndex of messageText: three lines of width / charWidth characters. */
    static void drawMessage(Graphics g, int x, int y, int lineStep, int rgb, Font f, int width) {
        if (messageText == null)
            return;
        // Paging counts characters instead of measuring them. At width 200 with a charWidth of 10,
        // each line takes 20 characters and page n starts at character n * 60.
        int perLine = width / charWidth(f);
        for (int i = 0; i < 3; i++) {
            int from = (messageIndex * 3 + i) * perLine;
            if (from >= messageText.length())
                break;
            drawText(g, messageText.substring(from, Math.min(messageText.length(), from + perLine)), x, y + i
                    * lineStep, 0, rgb, f);
        }
    }

    /** A notice over the current screen for two seconds; kind 1 is an error. */
    static void showMessage(String text, int kind) {
        noticeText = text;
        noticeKind = kind;
        noticeFrames = 50;
    }

    /** The story text of subStates 7 and 8, shown step characters a frame in a w wide box. */
    static void showDialog(String text, int x, int y, int w, int h, int anchor, int step, boolean skip) {
        storyText = text;
        storyChars = 0;
        storyStep = step;
        storyX = x;
        // storyY is the top of the box; the ending text shown by LevelNode, with y 170 and h 160,
        // starts at 90.
        storyY = y - h / 2;
        storyW = w;
        storyAnchor = anchor;
        storyDone = false;
    }

    static void updateStory() {
        // Called once a frame after showDialog, because storyText is null before it. Each call
        // reveals step more characters, and storyDone turns true once the whole text shows.
        storyChars = Math.min(storyText.length(), storyChars + storyStep);
        storyDone = storyChars == storyText.length();
    }

    static void drawBackdropFill(int rgb) {
        // Only the characters revealed so far are wrapped and drawn, so the lines can reflow as
        // the text grows.
        drawTextBox(buffer, storyText.substring(0, storyChars), storyX, storyY, storyAnchor, rgb, font, storyW);
    }

    // ------------------------------------------------------------------ resources

    static byte[] loadResource(String pack, int index) {
        // The pack name and index are joined; "/sprite" and 3 read "/sprite3".
        return readResource(pack + index);
    }

    private static byte[] readResource(String path) {
        try {
            // getResourceAsStream returns null for a missing path; the read then fails, and the
            // catch reports the path instead. Reading stops when read returns -1 at the end of the
            // stream.
            InputStream in = GameCore.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            for (int n = in.read(b); n > 0; n = in.read(b))
                out.write(b, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (Exception e) {
            throw new RuntimeException("missing resource " + path);
        }
    }

    static Font2 createAnim(byte[] data) {
        Font2 sprite = new Font2();
        sprite.load(data, 0);
        return sprite;
    }

    static Font2 loadAnim(String path) {
        return createAnim(readResource(path));
    }

    /** Loading step 20: the table's sheets when the next screen is a table. */
    static void prepareResources() {
        if (world != 0)
            loadTableImages();
    }

    /** The table's sheets; its backdrop is the city's map picture. */
    static void loadTableImages() {
        // The four table sheets load only once. The backdrop is taken again on every call, so it
        // follows the current MapScreen.mapBackdrop.
        if (effectSprites == null) {
            effectSprites = createAnim(loadResource("/sprite", 8));
            resultSprites = createAnim(loadResource("/sprite", 9));
            bubbleSprites = createAnim(loadResource("/sprite", 17));
            portraits = createAnim(loadResource("/sprite", 18));
        }
        backgroundSprites = MapScreen.mapBackdrop;
    }

    /** Lets the collector take the finished round before the save. */
    static void releaseTable() {
        System.gc();
    }

    /** After CardTable.initGame: the portraits use the frame group picked before the match. */
    static void onTableStart() {
        portraitSet = pickMode;
    }

    // ------------------------------------------------------------------ sound

    static void playSound(int id, boolean loop) {
        // -1 is the loop count that Player treats as endless.
        playSound(id, loop ? -1 : 1);
    }

    /** Plays /snd<id>.wav count times (-1 loops); a negative id, or music off, plays nothing. */
    static void playSound(int id, int count) {
        // Only one player exists at a time, so a new sound stops the music. If the player cannot
        // be made or started, player stays null, and the main menu will try music 0 again.
        if (!musicOn || id < 0)
            return;
        stopBgm();
        try {
            player = Manager.createPlayer(GameCore.class.getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
            player.setLoopCount(count);
            player.start();
        }
        catch (Exception e) {
            player = null;
        }
    }

    static void setBgm(int id) {
        playSound(id, true);
    }

    static void stopBgm() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // ------------------------------------------------------------------ saved data

    static int getTableValue(byte[] table, int index) {
        // Values come back signed, as stored in one byte, so only -128..127 survive a round trip.
        return table[index];
    }

    static void setTableValue(byte[] table, int index, int value) {
        table[index] = (byte) value;
    }

    static int readProgress(byte[] table, int off) {
        // Two bytes, low byte first, in the second half of the table: offset 0 of progressData is
        // bytes 700 and 701, and of saveData bytes 16 and 17. The short cast makes 0xFF 0xFF read
        // back as -1.
        int at = table.length / 2 + off;
        return (short) ((table[at] & 0xFF) | table[at + 1] << 8);
    }

    /** Writes a 16-bit value; one in progressData is saved at once. */
    static void writeProgress(byte[] table, int off, short value) {
        putShort(table, off, value);
        // Only progressData is written at once; a value in saveData waits for the next flushSave
        // or saveSettings(true).
        if (table == progressData)
            saveProgress(true);
    }

    private static void putShort(byte[] table, int off, int value) {
        int at = table.length / 2 + off;
        table[at] = (byte) value;
        table[at + 1] = (byte) (value >> 8);
    }

    /** A stage's block in progressData: +0 progress, +2 screen, +4 target level, +6 route step, +8 map. */
    static int progressOffset(int stage) {
        // Stage 2 starts at 216. In the first half, byte off + levelId marks a level done; the
        // short values at +0..+8 sit 700 bytes higher.
        return 16 + stage * 100;
    }

    static boolean isStageCleared(int stage) {
        return getTableValue(progressData, 4 + stage) > 0;
    }

    static boolean isStageOpen(int stage) {
        return getTableValue(progressData, 10 + stage) > 0;
    }

    static boolean isPassed(int stage) {
        return getTableValue(progressData, 680 + stage) > 0;
    }

    static boolean isCleared(int stage, int levelId) {
        return getTableValue(progressData, progressOffset(stage) + levelId) == 1;
    }

    /** The story's place in a stage, saved: at the start of a stage its old marks are cleared. */
    static void enterLevel(int stage) {
        int off = progressOffset(stage);
        // At the start of a stage, flag bytes off+1 to off+99 and every node's completed mark are
        // cleared; byte off itself is kept. Short +2 is not written here.
        if (MapScreen.introStarted) {
            for (int i = 1; i < 100; i++)
                setTableValue(progressData, off + i, 0);
            for (int i = 0; MapScreen.levelNodes != null && i < MapScreen.levelNodes.length; i++)
                for (int j = 0; j < MapScreen.levelNodes[i].length; j++)
                    MapScreen.levelNodes[i][j].completed = false;
        }
        putShort(progressData, 0, stage);
        putShort(progressData, off, MapScreen.progress);
        putShort(progressData, off + 4, MapScreen.targetLevel);
        putShort(progressData, off + 6, MapScreen.routeStep);
        putShort(progressData, off + 8, MapScreen.currentMap);
        soundId = 1;
        saveProgress(true);
    }

    /** A stage picked in the carousel: its saved progress, route step and map; saved in the city list, it waits for a move. */
    static void selectGirl(int stage) {
        int off = progressOffset(stage);
        MapScreen.progress = readProgress(progressData, off);
        // Only a saved screen value of 4 asks for a move when the stage is picked.
        MapScreen.moveRequested = readProgress(progressData, off + 2) == 4;
        MapScreen.routeStep = readProgress(progressData, off + 6);
        savedMap = readProgress(progressData, off + 8);
    }

    /** Story: the stage that was being played, or -1. */
    static void loadSave() {
        // -1 when no stage is under way, as resetSave writes.
        MapScreen.currentLevel = readProgress(progressData, 0);
    }

    /** Challenge: its rules, the saved score and the cities unlocked so far. */
    static void loadChoice() {
        gameMode = 1;
        storyMatch = false;
        savedScore = readProgress(saveData, 0);
        labelPrefixA = savedScore;
        unlockLevel = 0;
        // Counts cities unlocked in a row from byte 687 onward, up to six. For example, with bytes
        // 687 and 688 set and 689 clear, the count is 2.
        while (unlockLevel < 6 && getTableValue(progressData, 686 + unlockLevel + 1) > 0)
            unlockLevel++;
    }

    static void storeScore() {
        // The score goes into saveData, so it reaches the record store only with the next write of
        // record 1.
        writeProgress(saveData, 0, (short) savedScore);
    }

    /** A story match won: back to the map. */
    static void enterScreen() {
        stopBgm();
        world = 0;
        storyMatch = false;
    }

    static void saveSettings(boolean now) {
        // With now false only the table changes; the main menu's flushSave writes it later.
        setTableValue(saveData, 2, musicOn ? 1 : 0);
        setTableValue(saveData, 3, vibrateOn ? 1 : 0);
        if (now)
            writeRecord(1, saveData);
    }

    static void saveProgress(boolean now) {
        if (now)
            writeRecord(2, progressData);
    }

    static void flushSave() {
        writeRecord(1, saveData);
        writeRecord(2, progressData);
    }

    /** A fresh save: no stage under way, 100 points for the challenge, sound and vibration on. */
    private static void resetSave() {
        // New zeroed tables of the same sizes drop every stage, flag and score.
        saveData = new byte[saveData.length];
        progressData = new byte[progressData.length];
        // Byte 1 marks the save as made, so init does not reset it again. The score 100 is the
        // short at saveData offset 0, and -1 at progress offset 0 means no stage.
        setTableValue(saveData, 1, 1);
        putShort(saveData, 0, 100);
        putShort(progressData, 0, -1);
        saveSettings(false);
        flushSave();
    }

    private static byte[] readRecord(int id, int size) {
        byte[] data = new byte[size];
        try {
            // Record ids start at 1. If the store holds fewer than id records, the zeroed array of
            // size is returned, and any error also leaves that array.
            RecordStore rs = RecordStore.openRecordStore("zhcards", true);
            if (rs.getNumRecords() >= id)
                data = rs.getRecord(id);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void writeRecord(int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("zhcards", true);
            // setRecord needs the id to exist, so empty records are added first; writing record 2
            // to an empty store adds records 1 and 2.
            while (rs.getNumRecords() < id)
                rs.addRecord(new byte[0], 0, 0);
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ dialogs

    /** Opens dialog id over the current screen; its text is dialogText. */
    static void openScene(int id) {
        // Only scenes 1 and 3 pick their own text; any other scene shows whatever dialogText the
        // caller set.
        dialogScene = id;
        dialogCursor = 0;
        dialogOpen = true;
        if (id == 1)
            dialogText = 16;
        else if (id == 3)
            dialogText = 18;
    }

    /** Runs the open dialog: the cursor moves between yes and no, back or no closes it. */
    static void runDialog() {
        // UP, LEFT and keypad 2 and 4 pick the first option; DOWN, RIGHT and keypad 8 and 6 pick
        // the second. The bit 17 soft key always closes the dialog. Keypad 5, the bit 16 soft key
        // and FIRE close it only on the second option or when the scene is not negative.
        if (keyPressed(65 | 260))
            dialogCursor = 0;
        else if (keyPressed(4098 | 1032))
            dialogCursor = 1;
        else if (keyPressed(131072) || keyPressed(328192) && (dialogCursor == 1 || dialogScene >= 0)) {
            // Scenes 10 to 12 set their CardTable flag however the dialog is closed.
            if (dialogScene == 10)
                CardTable.leftDone = true;
            else if (dialogScene == 11)
                CardTable.rightDone = true;
            else if (dialogScene == 12)
                CardTable.centerDone = true;
            dialogOpen = false;
            // The action runs only for the first option confirmed with a key other than the bit 17
            // soft key.
            if (dialogCursor == 0 && !keyPressed(131072))
                carryOut(dialogScene);
        }
    }

    private static void carryOut(int scene) {
        // Scenes 0 and 2 end the run; scene 1 stops the music and goes to the main menu; scene 3
        // wipes both records.
        if (scene == 0 || scene == 2) {
            running = false;
        }
        else if (scene == 1) {
            stopBgm();
            nextMode = 4;
            modeChanged = true;
        }
        else if (scene == 3) {
            resetSave();
        }
    }

    // ------------------------------------------------------------------ misc

    static int randomInt(int lo, int hi) {
        // Both ends are included, so randomInt(1, 6) gives 1 to 6. If hi is below lo, nextInt gets
        // a bound of 0 or less and throws.
        return lo + rng.nextInt(hi - lo + 1);
    }

    static void toggleDebug() {
        CardTable.debugMode = !CardTable.debugMode;
    }
}
