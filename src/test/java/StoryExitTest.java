/*
 * Leaves the story's city list for the main menu with key -7 and FIRE, then enters the story again
 * and reaches the city list a second time. Both passes use toCityList, which waits for control
 * mode 14 and presses FIRE until sub-state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryExitTest {
    /** From the story's loading screen, pages on with FIRE to the city list (sub-state 4). */
    static void toCityList() throws Exception {
        assertTrue(Emulator.until(() -> GameCore.controlMode == 14, 40));
        // The 60-press bound makes a screen that never reaches sub-state 4 fail the assertion
        // below instead of looping forever.
        for (int i = 0; i < 60 && GameCore.subState != 4; i++)
            Emulator.action(Canvas.FIRE);
        assertEquals(4, GameCore.subState);
    }

    @Test
    public void theCityListIsLeftForTheMainMenuAndTheStoryEnteredAgain() throws Exception {
        Emulator.mainMenu(0);
        toCityList();
        Emulator.key(-7);
        Emulator.action(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals(4, GameCore.controlMode);
        assertNull(MapScreen.mapBackdrop);

        // From the menu at mode 4, FIRE leads to mode 17, and one more FIRE starts the wait for
        // the story's mode 14.
        Emulator.action(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals(17, GameCore.controlMode);
        Emulator.action(Canvas.FIRE);
        toCityList();
        assertNotNull(GameCore.pendingSprite);
    }
}
