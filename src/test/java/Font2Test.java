import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class Font2Test {
    @Test
    public void aFramesWidthIsReadFromItsPartRecordsOfSevenBytes() {
        Font2 sprite = new Font2();
        // flags 0x4101: poses 10 and 20 wide, 7-byte part records, frame i made of pose i
        sprite.load(new byte[] { 0, 0, 0x01, 0x41, 0, 0, 2, 0, 10, 1, 20, 1,
                2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
                2, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0);
        assertEquals(20, sprite.frameWidth(1));
    }

    @Test
    public void aGreyFrameKeepsItsPixelsOpaque() throws Exception {
        Emulator.frames(0); // sets up the emulator's device, which Image needs
        Font2 sprite = GameCore.createAnim(GameCore.loadResource("/sprite", 10));
        sprite.grayscale = true;
        Image canvas = Image.createImage(16, 16);
        Graphics g = canvas.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 16, 16);
        sprite.draw(g, 0, 0, 0, 0, 0, 0); // an outlined box: its corner is drawn
        int[] pixel = new int[1];
        canvas.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFBFBFBF, pixel[0]);
    }
}
