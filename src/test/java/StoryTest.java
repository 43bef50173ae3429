/*
 * Plays one story stage end to end through key input. The test selects a stage and waits for its
 * text to finish. It then calls play up to 600 times until mode 11 reaches sub-state 8, and checks
 * the route's levels and the stage flags. Each call of play makes one step chosen by the current
 * screen: in the card table (mode 21) it bids and pages on, in the loaded city list it moves the
 * cursor to the route's next city, and elsewhere it presses FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {
    /**
     * Scans groups in order and returns the group of the first node with that levelId, or -1 when
     * no node has it.
     */
    static int groupOf(int levelId) {
        for (LevelNode[] group : MapScreen.levelNodes)
            for (LevelNode node : group)
                if (node.levelId == levelId)
                    return node.group;
        return -1;
    }

    /** One step of a player who follows the route: pages texts, picks the route's city, wins matches. */
    static void play() throws Exception {
        int fire = Emulator.code(Canvas.FIRE);
        if (GameCore.controlMode == 21) {
            CardTable.timeoutAt = 0;
            // At state 9 with seat 1 to act, two RIGHT presses and FIRE place a bid;
            // TableRoundTest sends the same keys and then finds seat 1 as landlord.
            if (CardTable.state == 9 && CardTable.activeSeat == 1) {
                Emulator.tableKey(Emulator.code(Canvas.RIGHT));
                Emulator.tableKey(Emulator.code(Canvas.RIGHT));
                Emulator.tableKey(fire);
            }
            else if (CardTable.state == 2 && CardTable.centerTurn)
                Emulator.tableKey(Canvas.KEY_STAR);
            else if (CardTable.state == 3)
                Emulator.tableFrames(31);
            // Every table step ends with one more key: FIRE in states 0, 3 to 5 and 15, otherwise
            // code 0.
            Emulator.tableKey(CardTable.state == 0 || CardTable.state >= 3 && CardTable.state <= 5 || CardTable.state == 15 ? fire : 0);
        }
        else if (GameCore.controlMode == 11 && GameCore.subState == 4 && MapScreen.loaded) {
            if (!MapScreen.toggled)
                for (int gameAction : new int[] { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.DOWN })
                    Emulator.action(gameAction);
            // The target is the group that holds the level at the current route step, found
            // through groupOf; the cursor is then stepped up or down one action at a time until it
            // equals that group.
            int target = groupOf(MapScreen.routeTable[MapScreen.currentLevel][MapScreen.routeStep]);
            while (MapScreen.cursor != target)
                Emulator.action(MapScreen.cursor < target ? Canvas.DOWN : Canvas.UP);
            Emulator.key(fire);
        }
        else {
            Emulator.key(fire);
        }
    }

    @Test
    public void aStageIsPlayedFromItsChoiceThroughItsRouteAndMatchToItsEnd() throws Exception {
        Emulator.mainMenu(0);
        assertTrue(Emulator.until(() -> GameCore.controlMode == 14, 40));
        Emulator.action(Canvas.FIRE);
        Emulator.frames(2);
        assertEquals(3, GameCore.subState);
        // From sub-state 3, two RIGHT presses 8 frames apart choose stage 2, as the later checks
        // on routeTable[2] and the stage 2 flags require; its first node is level 58.
        for (int i = 0; i < 2; i++) {
            Emulator.action(Canvas.RIGHT);
            Emulator.frames(8);
        }
        Emulator.action(Canvas.FIRE);
        assertEquals(6, GameCore.subState);
        Emulator.action(Canvas.FIRE);
        assertEquals(7, GameCore.subState);
        assertEquals(58, MapScreen.currentNode.levelId);
        // Waits up to 200 steps for storyDone before FIRE moves on to sub-state 1.
        assertTrue(Emulator.until(() -> GameCore.storyDone, 200));
        Emulator.action(Canvas.FIRE);
        assertEquals(1, GameCore.subState);

        boolean matched = false;
        for (int i = 0; i < 600 && !(GameCore.controlMode == 11 && GameCore.subState == 8); i++) {
            play();
            // Records whether the card table was reached at least once on the way to sub-state 8.
            matched |= GameCore.controlMode == 21;
        }
        assertTrue(matched);
        assertEquals(8, GameCore.subState);
        for (int id : MapScreen.routeTable[2])
            assertTrue(GameCore.isCleared(2, id));
        // From sub-state 8, FIRE passes through 10 and 9 back to mode 4, leaving stage 2 cleared
        // and passed and stage 3 open.
        Emulator.action(Canvas.FIRE);
        assertEquals(10, GameCore.subState);
        Emulator.action(Canvas.FIRE);
        assertEquals(9, GameCore.subState);
        Emulator.action(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals(4, GameCore.controlMode);
        assertTrue(GameCore.isStageCleared(2) && GameCore.isStageOpen(3) && GameCore.isPassed(2));
    }
}
