import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sheet of indexed-colour modules grouped into frames and animations, drawn in one of its
 * palettes; with a glyph map it is also a bitmap font. load reads the layout that
 * src/build/java/SpriteCompiler.java writes (big-endian):
 *   u8 flags: 1 = the pixels are not in the entry but in a block given later through data,
 *             2 = a font block follows the palettes
 *   u16 modules, each: s32 offset of its pixels, u16 width, u16 height
 *   u16 frames, each: u8 pieces, each: u16 module, s16 x, s16 y (of its top-left from the frame
 *             origin), u8 flip bits (1 mirrors, 2 flips upside down)
 *   u16 animations, each: u16 steps, each: u16 frame, u8 delay in ticks
 *   u8 palettes, u16 colours each, then the ARGB colours (alpha 0 is transparent)
 *   font: u8 line height, s8 pixels between glyphs, u16 first char, u16 chars, one s16 module
 *             each (-1 draws nothing)
 *   the pixels, one palette index per byte, unless flag 1 is set; offsets count from here
 * Module images are built per palette when first drawn, or by buildCache, and can be dropped at any
 * time by release or releaseCaches.
 */
public class Sprite {
	/** Size of the text last measured by measure. */
	static int textWidth;
	static int textHeight;
	/** The layout made by wrapText: line count (0 = none pending) and {start, end} per line. */
	static int lineCount;
	static int[][] lineBreaks;

	// Sprites holding images, so that releaseCaches can reach them
	private static Vector cached = new Vector();
	// Scratch ARGB pixels for building images
	private static int[] rgb;

	/** The pixel block, shared by reference between sprites (the menu fonts share one). */
	byte[] data;

	private int[] moduleOffsets;
	private int[] moduleWidths;
	private int[] moduleHeights;
	// Per frame: module, x, y and flip bits of each piece
	private int[][] frames;
	// Per animation: frame and delay of each step
	int[][] anims;
	private int[][] palettes;
	private int palette;
	private Image[][] images;
	/** Ticks per delay unit for the animations of this sprite. */
	int speed = 1;

	private int lineHeight;
	private int charSpacing;
	private int firstChar;
	private int[] glyphs;
	// Extra pixels between wrapped lines
	private int lineGap;

	public void load(byte[] res, int offset) {
		int p = offset;
		int flags = res[p++];
		int count = readShort(res, p);
		p += 2;
		moduleOffsets = new int[count];
		moduleWidths = new int[count];
		moduleHeights = new int[count];
		for (int i = 0; i < count; i++) {
			moduleOffsets[i] = readInt(res, p);
			moduleWidths[i] = readShort(res, p + 4);
			moduleHeights[i] = readShort(res, p + 6);
			p += 8;
		}
		frames = new int[readShort(res, p)][];
		p += 2;
		for (int i = 0; i < frames.length; i++) {
			int[] pieces = frames[i] = new int[4 * res[p++]];
			for (int j = 0; j < pieces.length; j += 4) {
				pieces[j] = readShort(res, p);
				pieces[j + 1] = (short) readShort(res, p + 2);
				pieces[j + 2] = (short) readShort(res, p + 4);
				pieces[j + 3] = res[p + 6];
				p += 7;
			}
		}
		anims = new int[readShort(res, p)][];
		p += 2;
		for (int i = 0; i < anims.length; i++) {
			int[] steps = anims[i] = new int[2 * readShort(res, p)];
			p += 2;
			for (int j = 0; j < steps.length; j += 2) {
				steps[j] = readShort(res, p);
				steps[j + 1] = res[p + 2] & 0xFF;
				p += 3;
			}
		}
		palettes = new int[res[p] & 0xFF][readShort(res, p + 1)];
		p += 3;
		for (int i = 0; i < palettes.length; i++) {
			for (int j = 0; j < palettes[i].length; j++) {
				palettes[i][j] = readInt(res, p);
				p += 4;
			}
		}
		palette = 0;
		if ((flags & 2) != 0) {
			lineHeight = res[p] & 0xFF;
			charSpacing = res[p + 1];
			firstChar = readShort(res, p + 2);
			glyphs = new int[readShort(res, p + 4)];
			p += 6;
			for (int i = 0; i < glyphs.length; i++) {
				glyphs[i] = (short) readShort(res, p);
				p += 2;
			}
		}
		if ((flags & 1) == 0) {
			// The pixels stay in the entry's array: offsets are moved to their start.
			data = res;
			for (int i = 0; i < count; i++) {
				moduleOffsets[i] += p;
			}
		}
	}

	private static int readShort(byte[] b, int p) {
		return (b[p] & 0xFF) << 8 | b[p + 1] & 0xFF;
	}

	private static int readInt(byte[] b, int p) {
		return readShort(b, p) << 16 | readShort(b, p + 2);
	}

	/** Font set-up once data is given, and before every new gap: the extra line gap becomes 0. */
	public void resetLineGap() {
		lineGap = 0;
	}

	public int getLineGap() {
		return lineGap;
	}

	public void setLineGap(int gap) {
		lineGap = gap;
	}

	public void setSpeed(int n) {
		speed = n;
	}

	// ---- palettes

	public void setPalette(int index) {
		palette = index;
	}

	public int getCurrentPalette() {
		return palette;
	}

	/** The live colours of palette index (-1: the current one); callers may write into them. */
	public int[] getPalette(int index) {
		return palettes[index < 0 ? palette : index];
	}

	/** Palette index becomes a copy of colours, added if missing; unused is always null. */
	public void setPaletteColors(int[] colours, int index, int[] unused) {
		allocPalettes(index + 1);
		int[] copy = new int[colours.length];
		System.arraycopy(colours, 0, copy, 0, copy.length);
		palettes[index] = copy;
		dropImages(index);
	}

	/** Makes at least count palettes; the new ones copy palette 0. */
	public void allocPalettes(int count) {
		if (count > palettes.length) {
			int[][] grown = new int[count][];
			System.arraycopy(palettes, 0, grown, 0, palettes.length);
			for (int i = palettes.length; i < count; i++) {
				grown[i] = new int[palettes[0].length];
				System.arraycopy(palettes[0], 0, grown[i], 0, grown[i].length);
			}
			palettes = grown;
			dropImages(-1);
		}
	}

	// ---- geometry

	public int getModuleWidth(int module) {
		return moduleWidths[module];
	}

	public int getModuleHeight(int module) {
		return moduleHeights[module];
	}

	/** The module of the index-th piece of frame. */
	public int getFrameModule(int frame, int index) {
		return frames[frame][4 * index];
	}

	public int frameWidth(int frame) {
		return frameExtent(frame, 1, moduleWidths);
	}

	public int frameHeight(int frame) {
		return frameExtent(frame, 2, moduleHeights);
	}

	// Size of the box around a frame's pieces along x (at 1) or y (at 2)
	private int frameExtent(int frame, int at, int[] sizes) {
		int[] pieces = frames[frame];
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < pieces.length; i += 4) {
			min = Math.min(min, pieces[i + at]);
			max = Math.max(max, pieces[i + at] + sizes[pieces[i]]);
		}
		return max - min;
	}

	// ---- pictures

	/** Draws frame with its origin at (x + dx, y + dy); flags flips the whole frame like a piece. */
	public void draw(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
		int[] pieces = frames[frame];
		for (int i = 0; i < pieces.length; i += 4) {
			int module = pieces[i];
			int px = pieces[i + 1];
			int py = pieces[i + 2];
			if ((flags & 1) != 0) {
				px = -px - moduleWidths[module];
			}
			if ((flags & 2) != 0) {
				py = -py - moduleHeights[module];
			}
			paintModule(g, module, x + px, y + py, pieces[i + 3] ^ flags, dx, dy);
		}
	}

	/** Draws the frame of step of animation anim with its origin at (x, y). */
	public void drawFrame(Graphics g, int anim, int step, int x, int y) {
		draw(g, anims[anim][2 * step], x, y, 0, 0, 0);
	}

	/** Draws module with its top-left at (x + dx, y + dy); flag 1 mirrors it, 2 turns it upside down. */
	public void paintModule(Graphics g, int module, int x, int y, int flags, int dx, int dy) {
		// Graphics.drawRegion transforms: 2 mirrors, 1 mirrors and turns by 180 degrees
		g.drawRegion(image(palette, module), 0, 0, moduleWidths[module], moduleHeights[module],
				(flags & 1) << 1 | flags >> 1 & 1, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
	}

	// ---- image cache

	private Image image(int pal, int module) {
		Image[][] all = images;
		if (all != null && all[pal] != null && all[pal][module] != null) {
			return all[pal][module];
		}
		int w = moduleWidths[module];
		int h = moduleHeights[module];
		int[] argb = rgb;
		if (argb == null || argb.length < w * h) {
			rgb = argb = new int[w * h];
		}
		int[] colours = palettes[pal];
		int at = moduleOffsets[module];
		for (int i = w * h - 1; i >= 0; i--) {
			argb[i] = colours[data[at + i] & 0xFF];
		}
		// This may call releaseCaches when memory runs out, so the arrays are looked up afterwards.
		Image made = GameCanvas.loadRgbImage(argb, w, h, true);
		if (images == null) {
			images = new Image[palettes.length][];
			cached.addElement(this);
		}
		if (images[pal] == null) {
			images[pal] = new Image[moduleWidths.length];
		}
		images[pal][module] = made;
		return made;
	}

	/** Builds the module images now: mode 0 for every palette, 1 for the current one. */
	public void buildCache(int mode) {
		int last = mode == 0 ? palettes.length - 1 : palette;
		for (int p = mode == 0 ? 0 : palette; p <= last; p++) {
			for (int m = 0; m < moduleWidths.length; m++) {
				image(p, m);
			}
		}
	}

	/** Drops this sprite's images; it builds them again when drawn. The flag changes nothing. */
	public void release(boolean all) {
		dropImages(-1);
	}

	// Drops the images of palette pal, or all of them for -1
	private void dropImages(int pal) {
		if (pal < 0) {
			images = null;
			cached.removeElement(this);
		} else if (images != null && pal < images.length) {
			images[pal] = null;
		}
	}

	/** Drops the images of palette which (-1: all) in every sprite; used when memory runs out. */
	static void releaseCaches(int which) {
		for (int i = cached.size() - 1; i >= 0; i--) {
			((Sprite) cached.elementAt(i)).dropImages(which);
		}
	}

	/** Leaving a scene: drops every image and the scratch pixels. */
	static void releaseShared() {
		releaseCaches(-1);
		rgb = null;
	}

	/** A loading sequence starts: the scratch pixels are made for pictures of sizes[0] squared. */
	static void setBufferSizes(int[] sizes) {
		rgb = new int[sizes[0] * sizes[0]];
	}

	/**
	 * Sizes the scratch pixels that pictures are built in: the match loaders pass 4096 (64 x 64)
	 * while the court picture is built and on leaving, 1536 for the rest of a match. A larger
	 * module still grows it.
	 */
	static void setScratchSize(int pixels) {
		rgb = new int[pixels];
	}

	// ---- text

	/** Line pitch: the font's line height plus the extra gap. */
	public int getLineHeight() {
		return lineHeight + lineGap;
	}

	public int stringWidth(String s) {
		return width(s, 0, s.length());
	}

	// Width of s from start to end on one line
	private int width(String s, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			int module = glyph(s.charAt(i));
			if (module >= 0) {
				w += moduleWidths[module] + charSpacing;
			}
		}
		return w > 0 ? w - charSpacing : 0;
	}

	private int glyph(char c) {
		int i = c - firstChar;
		return i >= 0 && i < glyphs.length ? glyphs[i] : -1;
	}

	/** One line of text; anchor takes the Graphics bits, 0 being TOP | LEFT. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		}
		for (int i = 0; i < s.length(); i++) {
			int module = glyph(s.charAt(i));
			if (module >= 0) {
				paintModule(g, module, x, y, 0, 0, 0);
				x += moduleWidths[module] + charSpacing;
			}
		}
	}

	/** Sets textWidth to the widest line of s and textHeight to its lines times the pitch. */
	public void measure(String s) {
		int lines = 1;
		int widest = 0;
		int start = 0;
		for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
			widest = Math.max(widest, width(s, start, end));
			lines++;
		}
		textWidth = Math.max(widest, width(s, start, s.length()));
		textHeight = lines * getLineHeight();
	}

	/**
	 * Breaks s into lines no wider than width, at spaces (a longer word keeps a line of its own)
	 * and at every '\n'. The result goes to lineCount and a new lineBreaks array.
	 */
	public void wrapText(String s, int width) {
		int[][] lines = new int[4][];
		int count = 0;
		int length = s.length();
		int start = 0;
		while (start <= length) {
			int end = start;
			int next = start;
			int cut;
			for (;;) {
				int wordEnd = next;
				while (wordEnd < length && s.charAt(wordEnd) != ' ' && s.charAt(wordEnd) != '\n') {
					wordEnd++;
				}
				if (end > start && width(s, start, wordEnd) > width) {
					cut = end;
					break;
				}
				end = wordEnd;
				if (wordEnd == length || s.charAt(wordEnd) == '\n') {
					cut = wordEnd;
					break;
				}
				next = wordEnd + 1;
			}
			if (count == lines.length) {
				int[][] grown = new int[2 * count][];
				System.arraycopy(lines, 0, grown, 0, count);
				lines = grown;
			}
			lines[count++] = new int[] { start, cut };
			start = cut + 1;
		}
		lineBreaks = lines;
		lineCount = count;
	}

	/**
	 * Draws s as lines: the pending wrapText layout if lineCount > 0, else s split at '\n'. The
	 * vertical anchor places the block, the horizontal one each line. Clears lineCount.
	 */
	public void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
		if (lineCount == 0) {
			wrapText(s, Integer.MAX_VALUE);
		}
		int pitch = getLineHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineCount * pitch / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineCount * pitch;
		}
		for (int i = 0; i < lineCount; i++) {
			drawString(g, s.substring(lineBreaks[i][0], lineBreaks[i][1]), x, y + i * pitch,
					anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
		}
		lineCount = 0;
	}

	/** As above, wrapping s to width first unless a layout is pending. */
	public void drawWrapped(Graphics g, String s, int x, int y, int anchor, int width) {
		if (lineCount == 0) {
			wrapText(s, width);
		}
		drawWrapped(g, s, x, y, anchor);
	}
}
