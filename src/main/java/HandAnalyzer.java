/** Layout and threshold constants of the card table. */
interface HandAnalyzer {
    /** Saved challenge score that unlocks city n (index 1..6). */
    int[] unlockScores = { 0, 150, 200, 300, 500, 800, 1200 };
    /** x, y of the bid and pass markers of the left, center and right seats. */
    int[] bidMarkPositions = { 50, 112, 120, 222, 170, 152 };
    /** x, y of the landlord marker of each seat. */
    int[] landlordMarkPositions = { 40, 36, 8, 236, 190, 36 };
    /** Height of the message bubble for 1..5 lines of text. */
    int[] bubbleOffsets = { 20, 36, 52, 68, 84 };
}
