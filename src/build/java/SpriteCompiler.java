import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Compiles a readable sprite source (.spr) into the binary layout that Sprite.load reads. No art
 * exists, so every pixel is written as 0 (palette index 0); only the sizes are real. One directive
 * per line, '#' starts a comment, numbers are decimal or 0x hex:
 *   module W H [N]        N (default 1) modules of W x H pixels
 *   frame M X Y F ...     one frame, pieces of 4 numbers: module, top-left from the frame origin,
 *                         flip bits (1 mirrors, 2 turns upside down)
 *   anim F D [xN] ...     one animation, steps of frame and delay in ticks; xN makes the step
 *                         before it N steps
 *   palette C ...         one palette of ARGB colours, all palettes of equal length
 *   font H S C            a font: line height H, S pixels between glyphs, the first glyph is char C
 *   glyphs W ...          one module W x H per glyph, for the chars following the previous ones
 *   shared [B]            the pixels are in a block given at run time (Sprite.data); this entry's
 *                         modules start at byte B (default 0) of that block
 *   block N               the entry is only such a block: N bytes
 */
public class SpriteCompiler {

	public static byte[] compile(String text) {
		List<int[]> modules = new ArrayList<>();
		List<int[]> frames = new ArrayList<>();
		List<int[]> anims = new ArrayList<>();
		List<int[]> palettes = new ArrayList<>();
		List<Integer> glyphs = new ArrayList<>();
		int[] font = null;
		int base = -1;
		int block = -1;
		String[] lines = text.split("\n");
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].replaceAll("#.*", "").trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] words = line.split("\\s+");
			String word = words[0];
			int[] v = new int[words.length - 1];
			for (int i = 0; i < v.length; i++) {
				String w = words[i + 1];
				if (word.equals("anim") && w.startsWith("x")) {
					v[i] = -number(w.substring(1), n);
				} else {
					v[i] = number(w, n);
				}
			}
			switch (word) {
			case "module":
				check(v.length >= 2 && v[0] > 0 && v[1] > 0, n, "module W H needs sizes of 1 or more");
				for (int i = v.length > 2 ? v[2] : 1; i > 0; i--) {
					modules.add(new int[] { v[0], v[1] });
				}
				break;
			case "frame":
				check(v.length % 4 == 0 && v.length > 0, n, "frame needs groups of 4 numbers");
				frames.add(v);
				break;
			case "anim":
				List<Integer> steps = new ArrayList<>();
				for (int i = 0; i < v.length; i++) {
					if (v[i] < 0) {
						check(steps.size() >= 2, n, "xN must follow a step");
						for (int k = 1; k < -v[i]; k++) {
							steps.add(steps.get(steps.size() - 2));
							steps.add(steps.get(steps.size() - 2));
						}
					} else {
						check(i + 1 < v.length && v[i + 1] > 0, n, "a step is a frame and a delay of 1 or more");
						steps.add(v[i]);
						steps.add(v[++i]);
					}
				}
				anims.add(steps.stream().mapToInt(Integer::intValue).toArray());
				break;
			case "palette":
				palettes.add(v);
				break;
			case "font":
				check(v.length == 3, n, "font H S C");
				font = v;
				break;
			case "glyphs":
				check(font != null, n, "glyphs before font");
				for (int w : v) {
					check(w > 0, n, "glyph width 0");
					glyphs.add(modules.size());
					modules.add(new int[] { w, font[0] });
				}
				break;
			case "shared":
				base = v.length > 0 ? v[0] : 0;
				break;
			case "block":
				block = v[0];
				break;
			default:
				check(false, n, "unknown directive " + word);
			}
		}
		if (block >= 0) {
			return new byte[block];
		}
		check(!palettes.isEmpty(), -1, "no palette");
		for (int[] p : palettes) {
			check(p.length == palettes.get(0).length, -1, "palettes differ in length");
		}
		for (int[] f : frames) {
			for (int i = 0; i < f.length; i += 4) {
				check(f[i] < modules.size(), -1, "frame uses a missing module");
			}
		}
		for (int[] a : anims) {
			for (int i = 0; i < a.length; i += 2) {
				check(a[i] < frames.size(), -1, "animation uses a missing frame");
			}
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte((base >= 0 ? 1 : 0) | (font != null ? 2 : 0));
			out.writeShort(modules.size());
			int offset = Math.max(base, 0);
			for (int[] m : modules) {
				out.writeInt(offset);
				out.writeShort(m[0]);
				out.writeShort(m[1]);
				offset += m[0] * m[1];
			}
			out.writeShort(frames.size());
			for (int[] f : frames) {
				out.writeByte(f.length / 4);
				for (int i = 0; i < f.length; i += 4) {
					out.writeShort(f[i]);
					out.writeShort(f[i + 1]);
					out.writeShort(f[i + 2]);
					out.writeByte(f[i + 3]);
				}
			}
			out.writeShort(anims.size());
			for (int[] a : anims) {
				out.writeShort(a.length / 2);
				for (int i = 0; i < a.length; i += 2) {
					out.writeShort(a[i]);
					out.writeByte(a[i + 1]);
				}
			}
			out.writeByte(palettes.size());
			out.writeShort(palettes.get(0).length);
			for (int[] p : palettes) {
				for (int c : p) {
					out.writeInt(c);
				}
			}
			if (font != null) {
				out.writeByte(font[0]);
				out.writeByte(font[1]);
				out.writeShort(font[2]);
				out.writeShort(glyphs.size());
				for (int g : glyphs) {
					out.writeShort(g);
				}
			}
			if (base < 0) {
				out.write(new byte[offset]);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int number(String s, int line) {
		try {
			return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("line " + (line + 1) + ": not a number: " + s);
		}
	}

	private static void check(boolean ok, int line, String message) {
		if (!ok) {
			throw new IllegalArgumentException(line < 0 ? message : "line " + (line + 1) + ": " + message);
		}
	}
}
