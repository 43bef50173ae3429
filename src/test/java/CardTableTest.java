/*
 * Walks the emulator from the start of the game to a challenge table and then tests CardTable's
 * rules through its static fields. Each test sets the hands, stakes and state it needs, then runs
 * frames or key presses through Emulator and checks the state number, hand sizes, bids or scores.
 * CardTable's fields are static and carry over from one test to the next, so each test overwrites
 * the ones it reads instead of starting from a new table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class CardTableTest {
    /**
     * These are 17 ranks, the size of a dealt hand; the landlord's 17 plus the three bottom cards
     * make the 20 checked below.
     */
    static final int[] WEAK = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 3, 4, 5, 6, 7, 8 };

    @BeforeClass
    public static void atTheTable() throws Exception {
        Emulator.challengeTable();
        Emulator.tableFrames(120);
    }

    /**
     * Across these tests, mode is the seat number: left 0, center 1, right 2.
     */
    static HandEvaluator seat(int mode, int phase, int... ranks) {
        HandEvaluator h = HandEvaluatorTest.hand(ranks);
        h.mode = mode;
        h.phase = phase;
        return h;
    }

    /** The center plays the raised cards of its hand onto left's meld (type, rank); what playCenter answers. */
    static int play(int type, int rank, int[] hand, int... raised) throws Exception {
        // Left has just played the meld (type, rank) that the center must beat.
        CardTable.leftHand = seat(0, 1, WEAK);
        CardTable.leftHand.result.type = type;
        CardTable.leftHand.result.rank = rank;
        CardTable.rightHand = seat(2, 2, WEAK);
        CardTable.centerHand = seat(1, 0, hand);
        // Lays out the center cards at the row y = 268 given in TableView.
        Emulator.call(CardTable.class, "layoutCenterCards");
        for (int i : raised)
            CardTable.tableView.centerCards[i].y = 261;
        CardTable.tableView.selectedCount = raised.length;
        // With the multiplier at 1, a bomb that doubles it shows as 2.
        CardTable.multiplier = 1;
        return (Integer) Emulator.call(CardTable.class, "playCenter");
    }

    @Test
    public void theCenterMayPlayOnlyAMeldThatBeatsTheTable() throws Exception {
        // A pair of 10s beats the pair of 9s, so the hand drops from 3 cards to 1. An equal pair
        // is refused and all 3 cards stay in the hand.
        assertEquals(1, play(2, 9, new int[] { 10, 10, 5 }, 0, 1));
        assertEquals(1, CardTable.centerHand.handSize);
        assertEquals(0, play(2, 9, new int[] { 9, 9, 5 }, 0, 1));
        assertEquals(3, CardTable.centerHand.handSize);
        // A run and a lone pair of 3 and 4 are no answer to a pair.
        assertEquals(0, play(2, 9, new int[] { 3, 4, 5, 6, 7, 9 }, 0, 1, 2, 3, 4));
        assertEquals(0, play(2, 9, new int[] { 3, 4, 5 }, 0, 1));
        // Four 3s beat the pair as a bomb and double the multiplier to 2. They do not beat a
        // higher bomb of 5s.
        assertEquals(1, play(2, 9, new int[] { 3, 3, 3, 3, 5 }, 0, 1, 2, 3));
        assertEquals(2, CardTable.multiplier);
        assertEquals(0, play(4, 5, new int[] { 3, 3, 3, 3, 5 }, 0, 1, 2, 3));
        // The joker pair beats a bomb and doubles the stake as well; a bomb in turn does not beat
        // the joker pair.
        assertEquals(1, play(4, 5, new int[] { 16, 16, 5 }, 0, 1));
        assertEquals(2, CardTable.multiplier);
        assertEquals(0, play(2, 16, new int[] { 3, 3, 3, 3, 5 }, 0, 1, 2, 3));
        // The table's joker has suit 0, the small one. Raising index 1 plays suit 1, the big
        // joker, which wins; the small joker at index 0 does not.
        assertEquals(1, play(1, 16, new int[] { 16, 16, 5 }, 1));
        assertEquals(0, play(1, 16, new int[] { 16, 16, 5 }, 0));
        // Type 0 means nothing is on the table, so any valid meld is accepted.
        assertEquals(1, play(0, 0, new int[] { 3, 4, 5, 6, 7, 9 }, 0, 1, 2, 3, 4));
    }

    @Test
    public void thePassKeyWaitsForTheCentersTurn() throws Exception {
        play(1, 3, WEAK);
        CardTable.passedSeats[1] = false;
        // It is seat 2's turn, not the center's. The pass key is then ignored for the center, and
        // the frame moves the turn on to seat 0.
        CardTable.centerTurn = false;
        CardTable.activeSeat = 2;
        CardTable.setState(2);
        Emulator.tableKey(Canvas.KEY_NUM3);
        assertFalse(CardTable.passedSeats[1]);
        assertEquals(0, CardTable.activeSeat);
    }

    /** Sets up a bidding opened by seat first, with these hands for left and right. */
    static void bidding(int first, int[] left, int[] right) throws Exception {
        CardTable.leftHand = seat(0, 0, left);
        CardTable.rightHand = seat(2, 0, right);
        CardTable.centerHand = seat(1, 0, WEAK);
        // A level of -1 means a seat has not bid yet.
        for (int i = 0; i < 3; i++)
            CardTable.bidLevels[i] = -1;
        CardTable.baseStake = 1;
        CardTable.selectedOption = 0;
        CardTable.pendingBidSeat = first;
        CardTable.setState(8);
        // Two frames take the table from state 8 to state 9, where it waits for bids.
        Emulator.tableFrames(2);
        assertEquals(9, CardTable.state);
    }

    @Test
    public void biddingEndsAtTheTopBidOrWhenTheOthersPass() throws Exception {
        bidding(1, WEAK, WEAK);
        // Two steps right from option 0 pick bid 3. That top bid ends the bidding at once: the
        // center becomes landlord at stake 3 and takes the bottom cards, 17 + 3 = 20.
        Emulator.tableKey(Emulator.code(Canvas.RIGHT));
        Emulator.tableKey(Emulator.code(Canvas.RIGHT));
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        assertEquals(3, CardTable.bidLevels[1]);
        Emulator.tableFrames(3);
        assertEquals(1, CardTable.landlordSeat);
        assertEquals(3, CardTable.baseStake);
        assertEquals(20, CardTable.centerHand.handSize);

        // Left holds the joker pair and bids 3 on its own. Its 20 cards are counted as hand plus
        // the meld it has already chosen, since play may have begun by state 2.
        bidding(0, new int[] { 16, 16, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 3, 4, 5, 6 }, WEAK);
        Emulator.tableUntil(() -> CardTable.state == 2, 10);
        assertEquals(0, CardTable.landlordSeat);
        assertEquals(3, CardTable.bidLevels[0]);
        assertEquals(20, CardTable.leftHand.handSize + CardTable.leftHand.resultCount);

        bidding(1, WEAK, WEAK);
        // Three steps right give the center level 4, and right ends at 4 as well. Left's bid of 1
        // then makes left the landlord.
        for (int i = 0; i < 3; i++)
            Emulator.tableKey(Emulator.code(Canvas.RIGHT));
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        Emulator.tableFrames(4);
        assertEquals("1 4 4", CardTable.bidLevels[0] + " " + CardTable.bidLevels[1] + " " + CardTable.bidLevels[2]);
        assertEquals(0, CardTable.landlordSeat);
    }

    @Test
    public void whenAllThreePassTheCardsAreDealtAgain() throws Exception {
        bidding(0, WEAK, WEAK);
        Emulator.tableFrames(1);
        for (int i = 0; i < 3; i++)
            Emulator.tableKey(Emulator.code(Canvas.RIGHT));
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        Emulator.tableFrames(1);
        // When all three seats pass, the table shows message 101 in state 14. After FIRE it goes
        // to state 7, deals again, and is back in state 9 with a 17-card hand.
        assertEquals(14, CardTable.state);
        assertEquals(GameCore.stringTable[101], CardTable.messageText);
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        Emulator.tableFrames(3);
        assertEquals(7, CardTable.state);
        assertTrue(Emulator.tableUntil(() -> CardTable.state == 9, 200));
        assertEquals(17, CardTable.centerHand.handSize);
    }

    @Test
    public void theLandlordWinsOrLosesTwiceWhatEachOtherSeatLoses() throws Exception {
        int[][] seats = new int[3][];
        // This covers all nine pairs of landlord and winner. The unit is stake 10 times multiplier
        // 2, that is 20. With landlord 0 and winner 2, left gets -40 and the other two seats +20
        // each, so the totals still add up to 300.
        for (int landlord = 0; landlord < 3; landlord++)
            for (int winner = 0; winner < 3; winner++) {
                // The scores are listed in seat order: left, player (seat 1), right.
                Score[] scores = { CardTable.leftScore, CardTable.playerScore, CardTable.rightScore };
                for (Score s : scores)
                    s.total = 100;
                CardTable.landlordSeat = landlord;
                // At state 15, pendingBidSeat is read as the seat that went out first.
                CardTable.pendingBidSeat = winner;
                CardTable.baseStake = 10;
                CardTable.multiplier = 2;
                CardTable.messageId = -1;
                CardTable.overlayPhase = 0;
                CardTable.setState(15);
                Emulator.tableKey(Emulator.code(Canvas.FIRE));
                assertEquals(3, CardTable.state);
                int unit = landlord == winner ? 20 : -20;
                for (int seat = 0; seat < 3; seat++)
                    assertEquals(seat == landlord ? 2 * unit : -unit, scores[seat].delta);
                assertEquals(300, scores[0].total + scores[1].total + scores[2].total);
                // The player wins when the player is the landlord and the landlord won, or when
                // the player is a farmer and the landlord lost.
                assertEquals((winner == landlord) == (landlord == 1), CardTable.playerWonLast);
            }
    }

    @Test
    public void aLossShowsItsAnimationFromTheStartAndANegativeTotalIsBankrupt() throws Exception {
        CardTable.playerWonLast = false;
        CardTable.setState(3);
        Emulator.tableFrames(12);
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        assertEquals(4, CardTable.state);
        // Frame 0 of the loss animation shows that it starts from the beginning.
        assertEquals(0, GameCore.resultSprites.animState[2][1]);

        // A negative total sends the table on to state 5 and then to state 6, where the total is
        // saved.
        CardTable.playerScore.total = -5;
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        assertEquals(5, CardTable.state);
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        assertEquals(6, CardTable.state);
        assertEquals(GameCore.savedScore, CardTable.playerScore.total);
    }

    @Test
    public void aChallengeScoreIsSavedAndOpensTheNextCityOnce() throws Exception {
        GameCore.unlockLevel = 0;
        // Entry 687 of progressData is 0 before the win and 1 after it.
        GameCore.setTableValue(GameCore.progressData, 687, 0);
        CardTable.playerScore.total = HandAnalyzer.unlockScores[1];
        CardTable.setState(4);
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        assertEquals(4, CardTable.state);
        assertEquals(1, GameCore.getTableValue(GameCore.progressData, 687));
        assertEquals(1, GameCore.unlockLevel);
        assertEquals(HandAnalyzer.unlockScores[1], GameCore.readProgress(GameCore.saveData, 0));
        // A second FIRE moves on to state 6 and leaves unlockLevel at 1, so the next city is
        // opened only once.
        Emulator.tableKey(Emulator.code(Canvas.FIRE));
        assertEquals(6, CardTable.state);
        assertEquals(1, GameCore.unlockLevel);
    }

    @Test
    public void aSeatIsWarnedWhenTheLandlordIsNearlyOut() throws Exception {
        CardTable.leftHand = seat(0, 1, WEAK);
        CardTable.centerHand = seat(1, 2, WEAK);
        CardTable.rightHand = seat(2, 0, 3, 4, 5);
        // With right (phase 0) holding three cards, left's flags have 0x100 set and 0x20 clear;
        // with one card left in right's hand, the two bits swap.
        Emulator.call(CardTable.class, "computeFlags", CardTable.leftHand);
        assertEquals(0x100, CardTable.leftHand.ruleFlags & 0x120);
        CardTable.rightHand = seat(2, 0, 3);
        Emulator.call(CardTable.class, "computeFlags", CardTable.leftHand);
        assertEquals(0x20, CardTable.leftHand.ruleFlags & 0x120);
    }
}
