/*
 * Starts the game once and drives it from one worker thread. The first startApp runs GameCore.init
 * before the canvas is built and starts the loop thread; later calls only show the canvas again.
 * Each pass of the loop runs one GameCore.runFrame, waits until the canvas has painted
 * GameCore.screen, and sleeps out the rest of about 40 ms. Key presses reach GameCore as bit masks
 * built by GameCanvas. destroyApp only clears GameCore.running; the loop then ends, stops the
 * music and calls notifyDestroyed itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game's canvas and runs GameCore's frames on a thread of its own. */
public class zhMidlet extends MIDlet implements Runnable {
    static Display display;
    private GameCanvas canvas;
    private Thread loop;

    protected void startApp() {
        display = Display.getDisplay(this);
        // A second startApp, such as after a pause, finds the canvas already built and keeps the
        // game's state rather than running init again.
        if (canvas == null) {
            GameCore.init();
            canvas = new GameCanvas();
        }
        display.setCurrent(canvas);
        // Only one loop thread is ever started, so frames are never run by two threads at once.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The loop sees this flag at its next pass and does the shutdown itself.
        GameCore.running = false;
    }

    public void run() {
        while (GameCore.running) {
            long start = System.currentTimeMillis();
            try {
                GameCore.runFrame();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            canvas.repaint();
            // serviceRepaints returns only after paint has run, so the buffer is shown before the
            // next frame draws over it.
            canvas.serviceRepaints();
            // A 40 ms budget gives 25 frames a second; a 35 ms frame sleeps 5 ms, and a 50 ms
            // frame gives -10, so the thread still sleeps 1 ms.
            long rest = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            }
            catch (InterruptedException e) {
                // An interrupt ends the thread at once, without stopBgm or notifyDestroyed.
                return;
            }
        }
        GameCore.stopBgm();
        notifyDestroyed();
    }

    /** Full-screen 240x320 canvas: shows GameCore's buffer and hands key presses on as mask bits. */
    static final class GameCanvas extends Canvas {
        GameCanvas() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            g.drawImage(GameCore.screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode) {
            GameCore.press(mask(keyCode));
        }

        /**
         * Digit keys take bits 4 to 13 (KEY_NUM5 gives 1 << 9), plus any game action the device
         * maps to that key; star, pound and the codes -6 and -7 take bits 14 to 17.
         */
        int mask(int keyCode) {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
                return 1 << (4 + keyCode - KEY_NUM0) | actionMask(keyCode);
            if (keyCode == KEY_STAR)
                return 1 << 14;
            if (keyCode == KEY_POUND)
                return 1 << 15;
            if (keyCode == -6)
                return 1 << 16;
            if (keyCode == -7)
                return 1 << 17;
            return actionMask(keyCode);
        }

        /**
         * Directions take bits 0 to 3 and FIRE takes bit 18; any other action adds nothing.
         */
        private int actionMask(int keyCode) {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 1 << 18;
                default:
                    return 0;
            }
        }
    }
}
