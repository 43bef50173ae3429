/*
 * Checks per-stage save data and MapScreen's route logic. Levels are loaded once for the class,
 * and the tests then share them. The tests write and read values at progressOffset(stage) plus a
 * slot, step the route, query which city groups are marked, and save a stage and restart. All of
 * this works on shared static fields such as progressData, currentLevel, routeStep and levelNodes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryProgressTest {
    @BeforeClass
    public static void levels() throws Exception {
        Emulator.frames(0);
        // Runs once for the whole class, so every test reads the same routeTable, adjacentTable
        // and levelNodes.
        Emulator.call(MapScreen.class, "loadAllLevels");
    }

    @Test
    public void eachStageKeepsItsValuesAndMarksApart() {
        // Writes a distinct short to slots 0, 2, 4, 6 and 8 of each stage, for example 1034 at
        // stage 3, slot 4, so any overlap between stages or with the marks set next shows up as a
        // wrong read.
        for (int stage = 0; stage < 6; stage++)
            for (int k = 0; k <= 8; k += 2)
                GameCore.writeProgress(GameCore.progressData, GameCore.progressOffset(stage) + k, (short) (1000 + stage * 10 + k));
        // Marks every route id, every adjacent id and id 58 in each of the six stages.
        for (int stage = 0; stage < 6; stage++) {
            for (int id : MapScreen.routeTable[stage])
                GameCore.setTableValue(GameCore.progressData, GameCore.progressOffset(stage) + id, 1);
            for (int id : MapScreen.adjacentTable[stage])
                GameCore.setTableValue(GameCore.progressData, GameCore.progressOffset(stage) + id, 1);
            GameCore.setTableValue(GameCore.progressData, GameCore.progressOffset(stage) + 58, 1);
        }
        for (int stage = 0; stage < 6; stage++) {
            for (int k = 0; k <= 8; k += 2)
                assertEquals(1000 + stage * 10 + k, GameCore.readProgress(GameCore.progressData, GameCore.progressOffset(stage) + k));
            // Marking level ids must leave the stage's cleared, open and passed flags false and
            // the slot values intact.
            assertFalse(GameCore.isStageCleared(stage) || GameCore.isStageOpen(stage) || GameCore.isPassed(stage));
            assertTrue(GameCore.isCleared(stage, 58));
        }
        // Id 59 was never marked in stage 0, and offset 687 must still read 0 after all the
        // writes.
        assertFalse(GameCore.isCleared(0, 59));
        assertEquals(0, GameCore.getTableValue(GameCore.progressData, 687));
    }

    @Test
    public void theRouteSkipsStepsThatBelongToAnotherStage() {
        MapScreen.currentLevel = 1;
        MapScreen.routeStep = 2;
        MapScreen.advanceRoute();
        // From step 2 of stage 1, one advance reaches step 3, and a second advance leaves
        // routeStep at 3.
        assertEquals(3, MapScreen.routeStep);
        MapScreen.advanceRoute();
        assertEquals(3, MapScreen.routeStep);
    }

    @Test
    public void theCityListMarksTheRouteCityAndCitiesWithOpenSideScenes() throws Exception {
        MapScreen.currentLevel = 2;
        MapScreen.routeStep = 0;
        // Clears stage 2's mark for id 60 and every node's completed flag before the city checks.
        GameCore.setTableValue(GameCore.progressData, GameCore.progressOffset(2) + 60, 0);
        for (LevelNode[] group : MapScreen.levelNodes)
            for (LevelNode node : group)
                node.completed = false;
        // City g is expected marked only when it equals 60, 57, 14 or 27 mod 7, that is groups 4,
        // 1, 0 and 6; groups 2, 3 and 5 must be unmarked.
        for (int g = 0; g < 7; g++)
            assertEquals("city " + g, g == 60 % 7 || g == 57 % 7 || g == 14 % 7 || g == 27 % 7, Emulator.call(MapScreen.class, "isUnlockedFor", g));
        // Completing every node in group 1 (57 % 7) must remove that group's mark.
        for (LevelNode[] group : MapScreen.levelNodes)
            for (LevelNode node : group)
                node.completed = node.group == 57 % 7;
        assertEquals(false, Emulator.call(MapScreen.class, "isUnlockedFor", 57 % 7));
    }

    @Test
    public void aStageSavedInTheCityListResumesThereAfterARestart() throws Exception {
        // Puts the player at stage 1, step 4, target 48, and stores 4 in slot 2 of stage 1 before
        // enterLevel(1).
        MapScreen.currentLevel = 1;
        MapScreen.progress = 5;
        MapScreen.routeStep = 4;
        MapScreen.targetLevel = 48;
        GameCore.writeProgress(GameCore.progressData, GameCore.progressOffset(1) + 2, (short) 4);
        GameCore.enterLevel(1);
        // Nulls the progress data and level nodes and resets level and step before init, so the
        // values checked at the end must be rebuilt by the game.
        GameCore.progressData = null;
        MapScreen.levelNodes = null;
        MapScreen.currentLevel = -1;
        MapScreen.routeStep = 0;
        GameCore.init();

        Emulator.mainMenu(0);
        assertEquals(17, GameCore.controlMode);
        Emulator.action(Canvas.FIRE);
        assertTrue(Emulator.until(() -> GameCore.controlMode == 14, 40));
        Emulator.action(Canvas.FIRE);
        Emulator.frames(1);
        // After the loading screen, FIRE gives sub-state 6, and one more FIRE reaches the city
        // list with level, step and target restored and a move requested.
        assertEquals(6, GameCore.subState);
        Emulator.action(Canvas.FIRE);
        assertEquals(4, GameCore.subState);
        assertEquals(1, MapScreen.currentLevel);
        assertEquals(4, MapScreen.routeStep);
        assertEquals(48, MapScreen.targetLevel);
        assertTrue(MapScreen.moveRequested);
    }
}
