/*
 * Checks Sprite's drawing and text helpers on real platform images, with one emulator kept for the
 * whole class because images and fonts need a device. box() builds a one-frame red sprite, and
 * painted() tests single pixels, so each drawing test compares what drawFrame paints with what
 * measureFrame and getFrameBounds report. The text tests check that drawTextBox pages through a
 * text and returns −1 at the end, and that setTextRange limits only the next drawText, which is
 * read back through Sprite's static clipRect and lineWidths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The drawing and text rules that Game and Actor rest on. */
public class SpriteTest {

    private static Emulator emu;

    @BeforeClass
    public static void device() throws Exception {
        // The platform's images and fonts need a running device.
        emu = Emulator.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        emu.stop();
    }

    /** One red palette, one filled 10x6 frame whose corner is 5 left of and 6 above the origin, one animation step 3 to the right. */
    private static Sprite box() {
        Sprite s = new Sprite();
        s.load(new byte[] { 1, 1, (byte) 0xFF, (byte) 0xFF, 0, 0, 1, 10, 6, -5, -6, 0x10, 1, 1, 0, 3, 0, 0 }, 0, 0);
        return s;
    }

    private static boolean painted(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so only pure red, 0xFF0000, counts as painted.
        return (rgb[0] & 0xFFFFFF) == 0xFF0000;
    }

    @Test
    public void boundsCoverExactlyWhatTheDrawPaintsMirroredOrNot() {
        // Flags 0 to 3 cover each combination of the two mirror bits, and the bounds must fit the
        // drawn pixels in each case.
        for (int flags = 0; flags < 4; flags++) {
            Image image = Image.createImage(64, 64);
            Sprite s = box();
            s.drawFrame(image.getGraphics(), 0, 30, 30, flags, 0, 0);
            int[] rc = new int[4];
            s.measureFrame(rc, 0, 30, 30, flags, 0, 0);
            assertEquals(10, rc[2] - rc[0]);
            assertEquals(6, rc[3] - rc[1]);
            assertTrue(painted(image, rc[0], rc[1]) && painted(image, rc[2] - 1, rc[3] - 1));
            // The pixels checked lie just past the left, right and bottom edges, so the bounds
            // must fit the drawing exactly and not contain it loosely.
            assertTrue(!painted(image, rc[0] - 1, rc[1]) && !painted(image, rc[2], rc[3] - 1) && !painted(image, rc[0], rc[3]));
        }
        int[] rc = new int[4];
        box().getFrameBounds(rc, 0, 0, 30, 30, 0, 0, 0);
        // The frame's corner is 5 left of x 30, and the step adds 3, so 30 − 5 + 3 = 28.
        assertEquals("an animation step draws its frame moved by the step", 28, rc[0]);
        box().measureFrame(rc, 0, 0, 0, 0, -30, -30);
        // With the hot spot at −30, the left edge is 0 − 5 + 30 = 25.
        assertEquals("the hot spot is subtracted", 25, rc[0]);
    }

    @Test
    public void cachedPalettesDrawAfterTheRecordIsDroppedAndNullRecordsLoadNothing() {
        Sprite s = box();
        // loadFrame caches frame 0's palette, so the draw after frameData is dropped still paints.
        s.loadFrame(0, 0, -1, -1);
        s.frameData = null;
        Image image = Image.createImage(64, 64);
        s.drawFrame(image.getGraphics(), 0, 30, 30, 0, 0, 0);
        // The corner is 5 left of and 6 above (30, 30), so (25, 24) is its first painted pixel.
        assertTrue(painted(image, 25, 24));
        Sprite empty = new Sprite();
        empty.load(null, 0, 0);
        assertNull(empty.frameData);
        // With nothing loaded, drawing frame 3 must do nothing, and the frame count must be 0.
        empty.drawFrame(image.getGraphics(), 3, 0, 0, 0, 0, 0);
        assertEquals(0, empty.getFrameCount(0));
    }

    @Test
    public void textBoxPagesThroughTheTextAndEndsWithMinusOne() throws Exception {
        byte[] text = "one two three four five six seven eight nine ten eleven twelve".getBytes("ISO-8859-1");
        Graphics g = Image.createImage(128, 160).getGraphics();
        Sprite font = new Sprite();
        StringBuffer seen = new StringBuffer();
        int offset = 0, pages = 0;
        while (offset != -1) {
            // Each call draws one page into a 60 × 30 box and returns the offset where the next
            // page starts, or −1 after the last.
            int next = font.drawTextBox(g, text, offset, 64, 80, 60, 30, Graphics.HCENTER | Graphics.TOP);
            assertTrue("each page moves on", next == -1 || next > offset);
            seen.append(new String(text, offset, (next == -1 ? text.length : next) - offset, "ISO-8859-1"));
            offset = next;
            pages++;
        }
        assertTrue("a small box needs several pages", pages > 1);
        // Joining the pages gives back the whole text, so no byte is skipped or drawn twice at a
        // page break.
        assertEquals(new String(text, "ISO-8859-1"), seen.toString());
    }

    @Test
    public void aTextRangeAppliesToTheNextDrawOnly() throws Exception {
        Graphics g = Image.createImage(128, 160).getGraphics();
        Sprite font = new Sprite();
        byte[] text = "WWWWiiii".getBytes("ISO-8859-1");
        // The width of "ii" is measured alone first, to compare against the ranged draw.
        font.measureText(g, "ii".getBytes("ISO-8859-1"), 0, 0, 0);
        int narrow = Sprite.clipRect[2] - Sprite.clipRect[0];
        // The range 4 to 6 covers bytes 4 and 5 of "WWWWiiii", the first two i's.
        Sprite.setTextRange(4, 6);
        font.drawText(g, text, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(narrow, Sprite.clipRect[2] - Sprite.clipRect[0]);
        assertEquals(narrow, Sprite.lineWidths[0]);
        font.drawText(g, text, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Without the range, the four W's and four i's together are wider than twice the width of
        // "ii".
        assertTrue("the next draw shows the whole text", Sprite.clipRect[2] - Sprite.clipRect[0] > 2 * narrow);
    }
}
