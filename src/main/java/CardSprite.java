/** Where one card lies on the table; hidden cards show their back. */
final class CardSprite {
    int x;
    int y;
    boolean visible = true;
    boolean hidden;

    CardSprite(int x, int y, boolean hidden) {
        this.x = x;
        this.y = y;
        this.hidden = hidden;
    }
}
