/**
 * One card. Suits are 0..3; ranks 3..14 are 3..A, 15 is the 2 and 16 a joker (suit 0 the small
 * one, suit 1 the big one). A new Card is the "no card" marker: suit 4, rank 17.
 */
final class Card {
    int suit = 4;
    int rank = 17;

    Card() {
    }

    Card(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
    }

    boolean matches(Card other) {
        return suit == other.suit && rank == other.rank;
    }
}
