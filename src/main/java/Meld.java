/**
 * A played or planned group of cards. type is the shape code (0 = nothing on the table), rank the
 * rank of its lowest group, suit tells a single joker apart, and concealed marks a meld that no
 * unseen card can beat.
 */
final class Meld {
    int type;
    int rank;
    int suit;
    boolean concealed;

    Meld() {
    }

    Meld(int type, int rank) {
        this.type = type;
        this.rank = rank;
    }

    Meld(int type, int rank, boolean concealed) {
        this(type, rank);
        this.concealed = concealed;
    }
}
