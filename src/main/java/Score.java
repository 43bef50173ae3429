/**
 * One seat's money at the table. who is the character index (-1 for the player), which picks
 * the name text (123 + 1 + who) and the avatar frame in GameCore.portraits.
 */
final class Score {
    int total;
    int delta;
    int wins;
    int nameId;
    int avatar;

    Score(int who, int startTotal) {
        total = startTotal;
        nameId = 124 + who;
        avatar = who;
    }
}
