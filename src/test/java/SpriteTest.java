import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Fonts, palettes, the image cache and animation play, through the game's sprites and its canvas. */
public class SpriteTest {
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

	private static Emulator emu;

	@BeforeClass
	public static void startGame() throws Exception {
		// GameCanvas needs the running MIDlet; once the sound question shows, the fonts are loaded
		emu = new Emulator("GloftTO2007");
		emu.start();
		StartTest.waitFor(() -> GameCanvas.screenState == 3);
		emu.sync();
	}

	@AfterClass
	public static void close() throws Exception {
		emu.destroy();
	}

	/**
	 * A 2 x 1 module of palette indices 1 and 2 as frame 0, and one animation of three one-tick
	 * steps; palette 0 makes it red and green, palette 1 blue and white.
	 */
	private static Sprite twoColourSprite() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeShort(1); // module: pixel offset, width, height
		out.writeInt(0);
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(1); // frame: one piece at the origin
		out.writeByte(1);
		out.write(new byte[7]);
		out.writeShort(1); // animation: frame 0 three times, one tick each
		out.writeShort(3);
		out.write(new byte[] { 0, 0, 1, 0, 0, 1, 0, 0, 1 });
		out.writeByte(2); // palettes
		out.writeShort(3);
		for (int c : new int[] { 0, RED, GREEN, 0, BLUE, WHITE })
			out.writeInt(c);
		out.write(new byte[] { 1, 2 });
		Sprite sprite = new Sprite();
		sprite.load(bytes.toByteArray(), 0);
		return sprite;
	}

	private static int[] drawn(Sprite sprite) {
		Image image = Image.createImage(2, 1);
		sprite.draw(image.getGraphics(), 0, 0, 0, 0, 0, 0);
		int[] rgb = new int[2];
		image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
		return rgb;
	}

	@Test
	public void fontsMeasureAndWrapAsMessageBoxesAndCreditsNeedThem() {
		Sprite body = GameCanvas.bodyFont;
		String text = "Leave?\nYour progress in this tournament will be lost if you leave it now.";
		body.wrapText(text, 156);
		int lines = Sprite.lineCount;
		assertTrue("a long text takes several lines", lines >= 3);
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < lines; i++) {
			String line = text.substring(Sprite.lineBreaks[i][0], Sprite.lineBreaks[i][1]);
			assertTrue(line + " fits the box", body.stringWidth(line) <= 156);
			joined.append(i == 0 ? "" : " ").append(line);
		}
		assertEquals("lines break at spaces and at the newline", text.replace('\n', ' '), joined.toString());
		assertEquals("Leave?", text.substring(Sprite.lineBreaks[0][0], Sprite.lineBreaks[0][1]));
		body.drawWrapped(Image.createImage(176, 204).getGraphics(), text, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals("drawing uses up the layout", 0, Sprite.lineCount);

		// the box of a multi-line text, as the credits and the floating texts size theirs
		Sprite item = GameCanvas.itemFont;
		item.measure("TENNIS\nA LONGER SECOND LINE\nEND");
		assertEquals(item.stringWidth("A LONGER SECOND LINE"), Sprite.textWidth);
		assertEquals(3 * item.getLineHeight(), Sprite.textHeight);
	}

	@Test
	public void eachPaletteGivesItsColoursAndReleasingCachesKeepsThePicture() throws Exception {
		Sprite sprite = twoColourSprite();
		assertEquals(RED, drawn(sprite)[0]);
		assertEquals(GREEN, drawn(sprite)[1]);
		sprite.setPalette(1);
		int[] second = drawn(sprite);
		assertEquals(BLUE, second[0]);
		assertEquals(WHITE, second[1]);
		Sprite.releaseCaches(-1);
		int[] again = drawn(sprite);
		assertEquals(BLUE, again[0]);
		assertEquals(WHITE, again[1]);
	}

	@Test
	public void animationPlayedOnceEndsAndHeldOneKeepsItsLastStep() throws Exception {
		GameCanvas.graphics = Image.createImage(8, 8).getGraphics();
		Sprite sprite = twoColourSprite();
		Animation once = new Animation(sprite, 0, -1);
		Animation held = new Animation(sprite, 0, -2);
		for (int step = 0; step < 2; step++) {
			assertEquals(step, once.draw(0, 0));
			assertEquals(step, held.draw(0, 0));
		}
		assertEquals("the last step ends it", -1, once.draw(0, 0));
		assertTrue(once.done && once.finished);
		for (int i = 0; i < 3; i++)
			assertEquals(2, held.draw(0, 0));
		assertTrue(held.finished && !held.done);
	}
}
