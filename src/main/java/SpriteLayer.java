import javax.microedition.lcdui.Graphics;

/** A figure standing on the story scene: one frame of the map sprite. */
final class SpriteLayer {
    private final int figure;

    SpriteLayer(int figure) {
        this.figure = figure;
    }

    void paint(Graphics g) {
        GameCore.mapSprite.draw(g, figure, 80, 82, 0, 0, 0);
    }
}
