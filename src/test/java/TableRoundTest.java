/*
 * Plays one challenge round by keys after seeding GameCore.rng with 7. Seat 1 bids with two RIGHT
 * presses and FIRE. It then plays its own turns until the round ends in state 15. The test checks
 * the score totals, the copy of the player's score into savedScore, and which seat opens the next
 * bidding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TableRoundTest {
    @Test
    public void aChallengeRoundIsBidPlayedAndScored() throws Exception {
        GameCore.rng = new java.util.Random(7);
        Emulator.challengeTable();
        assertEquals(21, GameCore.controlMode);

        Emulator.tableUntil(() -> CardTable.state == 9, 200);
        // The centre hand holds 17 cards while bidding and 20 after seat 1 takes the bid, so 3
        // cards are added to it.
        assertEquals(17, CardTable.centerHand.handSize);
        Emulator.tableUntil(() -> CardTable.activeSeat == 1, 20);
        Emulator.tableKey(Emulator.code(Canvas.RIGHT));
        Emulator.tableKey(Emulator.code(Canvas.RIGHT));
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        Emulator.tableFrames(3);
        assertEquals(2, CardTable.state);
        assertEquals(20, CardTable.centerHand.handSize);
        assertEquals(1, CardTable.landlordSeat);

        boolean passed = false;
        for (int turn = 0; turn < 200 && CardTable.state == 2; turn++) {
            Emulator.tableFrames(1);
            // Only turns where the centre hand is active with seat 1 are played by key; every
            // other turn just advances one frame.
            if (!CardTable.centerTurn || CardTable.activeSeat == 0 || CardTable.activeSeat == 2)
                continue;
            int before = CardTable.centerHand.handSize;
            // When both side hands' last results have type 0, FIRE then KEY_NUM1 plays; otherwise
            // UP and FIRE use the buttons, and KEY_NUM1 follows only if cards ended up selected.
            if (CardTable.leftHand.result.type == 0 && CardTable.rightHand.result.type == 0) {
                Emulator.tableKey(Emulator.code(Canvas.FIRE));
                Emulator.tableKey(Canvas.KEY_NUM1);
            }
            else {
                // the buttons: hint raises an answer, or pass is picked when there is none
                Emulator.tableKey(Emulator.code(Canvas.UP));
                Emulator.tableKey(Emulator.code(Canvas.FIRE));
                if (CardTable.tableView.selectedCount > 0)
                    Emulator.tableKey(Canvas.KEY_NUM1);
            }
            // An unchanged hand size means no cards were played that turn, and this must happen at
            // least once.
            passed |= CardTable.centerHand.handSize == before;
        }
        assertEquals(15, CardTable.state);
        assertTrue(passed);
        // FIRE pages out of state 15, then 31 frames and one more FIRE reach state 4, where the
        // three totals sum to 300.
        while (CardTable.state == 15)
            Emulator.tableKey(Emulator.code(Canvas.FIRE));
        Emulator.tableFrames(31);
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        assertEquals(4, CardTable.state);
        assertEquals(300, CardTable.leftScore.total + CardTable.playerScore.total + CardTable.rightScore.total);

        // pendingBidSeat is read before the next FIRE, and it must equal the seat that opens the
        // next bidding at state 9.
        int winner = CardTable.pendingBidSeat;
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        assertEquals(CardTable.playerScore.total, GameCore.savedScore);
        assertTrue(Emulator.tableUntil(() -> CardTable.state == 9, 200));
        assertEquals(winner, CardTable.firstTurn);
    }
}
