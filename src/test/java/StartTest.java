/*
 * Drives the opening screens by keys and checks the control mode after each step: mode 2 after the
 * first frame, mode 3 with music off after DOWN then FIRE, and mode 4 after key 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void keysLeadFromTheSoundPromptThroughTheTitleToTheMainMenu() throws Exception {
        Emulator.frames(1);
        assertEquals(2, GameCore.controlMode);
        Emulator.key(Emulator.canvas.getKeyCode(Canvas.DOWN));
        Emulator.key(Emulator.canvas.getKeyCode(Canvas.FIRE));
        Emulator.frames(1);
        assertEquals(3, GameCore.controlMode);
        assertFalse(GameCore.musicOn);
        // KEY_NUM0 is sent as a raw key code, while DOWN and FIRE are mapped through the canvas's
        // getKeyCode.
        Emulator.key(Canvas.KEY_NUM0);
        Emulator.frames(1);
        assertEquals(4, GameCore.controlMode);
        Emulator.key(Emulator.canvas.getKeyCode(Canvas.DOWN));
        Emulator.key(Emulator.canvas.getKeyCode(Canvas.DOWN));
        assertEquals(2, MapScreen.cursor);
    }
}
