/*
 * Builds HandEvaluator hands from plain rank lists and checks how melds are named, answered,
 * gathered into candidate buckets and valued. A result is written as type@rank, where rank is the
 * lowest group. The type is a code: 2 for a pair, 31 for a triple with a single, 32 for a triple
 * with a pair, 222 for three pairs in a row, and the length for a single run, so 5 or 12. Ranks
 * run from 3 to 14, with 15 and the jokers at 16 above them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HandEvaluatorTest {
    /** A hand of these ranks, suits counting up per rank (jokers: 16 is the small, then the big). */
    static HandEvaluator hand(int... ranks) {
        HandEvaluator h = new HandEvaluator();
        // Index 16 is the top rank. Each repeat of a rank gets the next suit, so a second 16 has
        // suit 1.
        int[] used = new int[17];
        for (int i = 0; i < ranks.length; i++)
            h.handTiles[i] = new Card(used[ranks[i]]++, ranks[i]);
        h.handSize = ranks.length;
        // Without this, the rank counts would not match the tiles just written.
        h.recountRanks();
        return h;
    }

    /** classifyShape of these ranks as "type@rank", or its return value when it is not positive. */
    static String shape(int... ranks) {
        HandEvaluator h = hand(ranks);
        // classifyShape reads only the pending tiles, so the whole hand is offered as one meld.
        h.pendingTiles = h.handTiles;
        h.pendingCount = ranks.length;
        int r = h.classifyShape();
        return r > 0 ? h.result.type + "@" + h.result.rank : "ret" + r;
    }

    /**
     * In the checks below, bucket 2 holds triples, bucket 3 runs and bucket 4 runs of pairs.
     */
    static String bucket(HandEvaluator h, int b) {
        String s = "";
        for (int i = 0; i < h.candidateCounts[b]; i++)
            s += (i > 0 ? " " : "") + h.candidates[b][i].type + "@" + h.candidates[b][i].rank;
        return s;
    }

    @Test
    public void classifyShapeNamesEachKindOfMeld() {
        assertEquals("1@16", shape(16));
        assertEquals("2@9", shape(9, 9));
        assertEquals("2@16", shape(16, 16));
        assertEquals("3@7", shape(7, 7, 7));
        assertEquals("4@8", shape(8, 8, 8, 8));
        assertEquals("31@8", shape(8, 8, 8, 3));
        assertEquals("32@9", shape(9, 9, 9, 4, 4));
        assertEquals("5@3", shape(3, 4, 5, 6, 7));
        assertEquals("12@3", shape(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
        assertEquals("222@5", shape(5, 5, 6, 6, 7, 7));
        assertEquals("222@12", shape(12, 12, 13, 13, 14, 14));
        assertEquals("33@5", shape(5, 5, 5, 6, 6, 6));
        assertEquals("33@13", shape(13, 13, 13, 14, 14, 14));
        assertEquals("333@5", shape(5, 5, 5, 6, 6, 6, 7, 7, 7));
        assertEquals("411@9", shape(9, 9, 9, 9, 3, 4));
        // The rank of 3311 is the lower triple, 5, not a kicker.
        assertEquals("3311@5", shape(5, 5, 5, 6, 6, 6, 9, 11));
        // Rank 15 cannot be part of a run. Four of a kind with a pair, a run of pairs with an
        // extra pair, and two single cards are refused too.
        assertEquals("ret0", shape(11, 12, 13, 14, 15));
        assertEquals("ret0", shape(9, 9, 9, 9, 3, 3));
        assertEquals("ret0", shape(5, 5, 6, 6, 7, 7, 10, 10));
        assertEquals("ret0", shape(3, 4));
    }

    @Test
    public void tryCompleteWithAnswersWithTheNextHigherMeldOfTheSameKind() {
        HandEvaluator h = hand(3, 5, 9, 9, 12, 14);
        h.buildCandidates();
        // The pair of 9s is the next pair above 8. The hand has nothing higher than a pair of
        // jokers.
        assertEquals(1, h.tryCompleteWith(new Meld(2, 8)));
        assertEquals("2@9", h.result.type + "@" + h.result.rank);
        assertEquals(0, h.tryCompleteWith(new Meld(2, 16)));
        HandEvaluator bomb = hand(3, 6, 6, 6, 6);
        bomb.mode = 1;
        bomb.buildCandidates();
        // In mode 1, the bomb answers a single 15.
        assertEquals(1, bomb.tryCompleteWith(new Meld(1, 15)));
        assertEquals(4, bomb.result.type);
    }

    @Test
    public void twoTriplesBelowTheTableAreNoAnswerToAPlane() {
        HandEvaluator h = hand(4, 4, 4, 7, 7, 7, 13);
        h.buildCandidates();
        // Triples of 4 and 7 lie below 9, so neither the plain plane nor the one with kickers can
        // answer.
        assertEquals(0, h.tryCompleteWith(new Meld(33, 9)));
        HandEvaluator kickers = hand(5, 5, 5, 6, 6, 6, 9, 11, 13);
        kickers.buildCandidates();
        assertEquals(0, kickers.tryCompleteWith(new Meld(3311, 9)));
    }

    @Test
    public void aRunOfPairsIsNamedByItsLengthAndHoldsAtMostFivePairs() {
        HandEvaluator lead = hand(5, 5, 6, 6, 7, 7, 9, 12);
        lead.mode = 1;
        lead.buildCandidates();
        // When leading, the evaluator picks the run of pairs from 5 up.
        assertEquals(1, lead.findBestMove());
        assertEquals("222@5", lead.result.type + "@" + lead.result.rank);
        HandEvaluator six = hand(3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 12);
        six.buildAllCandidates();
        // Six pairs in a row still give only one five-pair run, from 3 up.
        assertEquals("22222@3", bucket(six, 4));
    }

    @Test
    public void aSingleJokerIsValuedByItsOwnSuitWhereverItLies() {
        HandEvaluator small = hand(16, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 3, 4, 5, 6, 7);
        HandEvaluator big = hand(16, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 3, 4, 5, 6, 14);
        big.handTiles[0] = new Card(1, 16);
        // The last tiles have suits 1 and 0, the reverse of the jokers'. The values show that each
        // hand's joker is judged by its own suit, not by the tile at index 16.
        assertEquals(1, small.handTiles[16].suit);
        assertEquals(0, big.handTiles[16].suit);
        assertEquals(60, small.computeHandValue());
        assertEquals(40 + 5, big.computeHandValue());
        // The joker pair with a 15 is worth 220. The 15, two 14s and a 3 are worth 20 + 10 - 50.
        assertEquals(200 + 20, hand(16, 16, 15).computeHandValue());
        assertEquals(20 + 10 - 50, hand(15, 14, 14, 3).computeHandValue());
    }

    @Test
    public void runsReachTheAceSingleAndInPairs() {
        HandEvaluator h = hand(10, 11, 12, 13, 14, 3);
        h.buildAllCandidates();
        // A run can end at the ace (14), both as singles and as pairs.
        assertEquals("5@10", bucket(h, 3));
        HandEvaluator pairs = hand(12, 12, 13, 13, 14, 14, 3);
        pairs.buildAllCandidates();
        assertEquals("222@12", bucket(pairs, 4));
    }

    @Test
    public void shortenedRunsGiveTheirEndCardsBackToTriplesAndTheThirdRunKeepsItsSlot() {
        HandEvaluator h = hand(3, 4, 5, 6, 7, 8, 8, 8);
        h.buildAllCandidates();
        // The run stops at 7 so that the 8 makes up the triple of 8s, and two sets are needed.
        assertEquals("5@3", bucket(h, 3));
        assertEquals("3@8", bucket(h, 2));
        assertEquals(2, h.neededSets);
        HandEvaluator three = hand(3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 13, 14);
        three.buildAllCandidates();
        // Eighteen cards from 3 to 8 give three runs of 3 to 7, each in its own slot, and leave
        // the three 8s as a triple.
        assertEquals("5@3 5@3 5@3", bucket(three, 3));
        assertEquals("3@8", bucket(three, 2));
    }
}
