/** One sequence of a sprite played at a fixed place. */
final class Animation {
    private final Font2 sprite;
    private final int x;
    private final int y;
    private int frame;

    Animation(Font2 sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    void paint(javax.microedition.lcdui.Graphics g) {
        sprite.drawAnimated(g, frame, x, y, 0, 0, 0, true);
    }
}
