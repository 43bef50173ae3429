/*
 * Checks the menus by pressing keys from the main menu, which is mode 4, and reading GameCore's
 * control mode, cursor and dialog fields. Before each test, the dialog is closed and a mode change
 * to 4 is forced and run for one frame, because GameCore's state is static and carries over
 * between tests. The record store is the emulator's in-memory one, so the settings and progress
 * written here are read back by GameCore.init within the same JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    /**
     * GameCanvas.mask turns key code -7 into bit 17.
     */
    static final int BACK = -7;

    @Before
    public void atTheMainMenu() throws Exception {
        Emulator.frames(0);
        GameCore.dialogOpen = false;
        GameCore.nextMode = 4;
        GameCore.modeChanged = true;
        Emulator.frames(1);
    }

    /** From the main menu, opens entry n and checks the mode it reaches. */
    static void open(int entry, int mode) throws Exception {
        // The cursor only moves down, so entry must be reachable by pressing DOWN.
        while (MapScreen.cursor != entry)
            Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals(mode, GameCore.controlMode);
    }

    static void back(int mode) throws Exception {
        Emulator.key(BACK);
        Emulator.frames(1);
        assertEquals(mode, GameCore.controlMode);
    }

    @Test
    public void mainMenuEntriesOpenHelpSettingsAboutAndExitAndComeBack() throws Exception {
        // Entries 2, 3 and 4 open modes 5, 7 and 6, and BACK returns each of them to mode 4. In
        // mode 5, RIGHT and LEFT turn the cursor through the pages.
        open(2, 5);
        Emulator.action(Canvas.RIGHT);
        Emulator.action(Canvas.RIGHT);
        assertEquals(2, MapScreen.cursor);
        Emulator.action(Canvas.LEFT);
        assertEquals(1, MapScreen.cursor);
        back(4);
        open(3, 7);
        back(4);
        open(4, 6);
        back(4);

        // Entry 5 stays in mode 4 and opens dialog 15. Option 1 closes the dialog, and so does
        // BACK; the game still runs afterward. After the dialog is opened again, FIRE clears
        // running, which would end zhMidlet's loop.
        open(5, 4);
        assertTrue(GameCore.dialogOpen);
        assertEquals(15, GameCore.dialogText);
        Emulator.action(Canvas.DOWN);
        assertEquals(1, GameCore.dialogCursor);
        Emulator.action(Canvas.FIRE);
        assertFalse(GameCore.dialogOpen);
        Emulator.action(Canvas.FIRE);
        Emulator.key(BACK);
        assertFalse(GameCore.dialogOpen);
        assertTrue(GameCore.running);
        Emulator.action(Canvas.FIRE);
        Emulator.action(Canvas.FIRE);
        assertFalse(GameCore.running);
    }

    @Test
    public void settingsAreKeptInTheRecordStore() throws Exception {
        open(3, 7);
        boolean music = GameCore.musicOn;
        boolean vibrate = GameCore.vibrateOn;
        // FIRE on the first entry flips the music setting, and FIRE on the second flips vibration.
        Emulator.action(Canvas.FIRE);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        assertEquals(!music, GameCore.musicOn);
        assertEquals(!vibrate, GameCore.vibrateOn);
        back(4);
        // Both fields are set back by hand before init. Init then reads the flipped values from
        // the record store, which shows they were saved.
        GameCore.musicOn = music;
        GameCore.vibrateOn = vibrate;
        GameCore.init();
        assertEquals(!music, GameCore.musicOn);
        assertEquals(!vibrate, GameCore.vibrateOn);

        open(3, 7);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        assertTrue(GameCore.dialogOpen);
        assertEquals(18, GameCore.dialogText);
        // Progress entry 687 is set to 1 so that confirming dialog 18 can be seen clearing it to
        // 0.
        GameCore.setTableValue(GameCore.progressData, 687, 1);
        Emulator.action(Canvas.FIRE);
        assertFalse(GameCore.dialogOpen);
        assertEquals(0, GameCore.getTableValue(GameCore.progressData, 687));
    }

    @Test
    public void thePauseMenuResumesShowsHelpAndSoundAndLeavesToTheMainMenu() throws Exception {
        // Entry 1 leads to mode 10 and then to the table. BACK opens the pause menu (mode 12), and
        // FIRE on its first entry resumes play at mode 21.
        open(1, 10);
        Emulator.loadedToTable();
        Emulator.tableFrames(5);
        back(12);
        Emulator.action(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals(21, GameCore.controlMode);
        // Pause entries 2 and 3 open modes 15 and 13. From each, BACK goes to the pause menu, and
        // a second BACK goes back to the table.
        for (int[] entry : new int[][] { { 2, 15 }, { 3, 13 } }) {
            back(12);
            while (MapScreen.cursor != entry[0] - 1)
                Emulator.action(Canvas.DOWN);
            Emulator.action(Canvas.DOWN);
            Emulator.action(Canvas.FIRE);
            Emulator.frames(1);
            assertEquals(entry[1], GameCore.controlMode);
            back(12);
            back(21);
        }
        back(12);
        // The pause entry reached by one DOWN asks for confirmation, then leaves to the main menu.
        Emulator.action(Canvas.DOWN);
        Emulator.action(Canvas.FIRE);
        assertTrue(GameCore.dialogOpen);
        Emulator.action(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals(4, GameCore.controlMode);

        // With slot 1 of saveData at 0, FIRE on the main menu leaves the game in mode 4. The slot
        // is set back to 1 because the tables are shared with the other tests.
        GameCore.setTableValue(GameCore.saveData, 1, 0);
        Emulator.action(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals(4, GameCore.controlMode);
        GameCore.setTableValue(GameCore.saveData, 1, 1);
    }
}
