import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/*
 * Builds the game's resource packs from the readable sources in src/main/packs/<pack>/, one file per
 * entry named <index>.<ext>, into <out>/<pack> (u16 count, count s32 lengths, then the entries; big-endian).
 *   .spr              sprite or font, compiled by SpriteCompiler
 *   .txt              string table -> entries i and i+1 (as GameCanvas.loadStringTable takes them): lines
 *                     "id=text" (\n = line break, \\ = backslash), ids missing below the highest are "";
 *                     entry i is each string plus a 0 byte, entry i+1 is u16 LE count + u16 LE end offsets
 *   .tab              data tables -> entries i (value pool, tableBytes) and i+1 (record index, rawData):
 *                     "@P name" starts a table whose first record sits at rawData[P] (P-3 holds its element
 *                     width: 0 byte, 1 short, 2 int, the smallest that fits); the gap before it is zero-filled.
 *                     Each following line "[block.][slice.]row: values" is one 8-byte record
 *                     {type 3, key block<<16|slice<<8|row int LE, count, pool offset short LE}. Values are
 *                     decimal, 0x hex or 'c' characters; "#" starts a comment.
 *   anything else     copied raw
 */
public class Packer {
	public static void main(String[] args) throws IOException {
		new File(args[1]).mkdirs();
		for (File pack : new File(args[0]).listFiles()) {
			TreeMap<Integer, byte[]> entries = new TreeMap<>();
			for (File file : pack.listFiles()) {
				String name = file.getName();
				int dot = name.indexOf('.');
				int index = Integer.parseInt(name.substring(0, dot));
				String ext = name.substring(dot + 1);
				byte[] data = Files.readAllBytes(file.toPath());
				String text = new String(data, StandardCharsets.UTF_8);
				if (ext.equals("spr")) {
					entries.put(index, SpriteCompiler.compile(text));
				} else if (ext.equals("txt") || ext.equals("tab")) {
					byte[][] pair = ext.equals("txt") ? strings(text) : tables(text);
					entries.put(index, pair[0]);
					entries.put(index + 1, pair[1]);
				} else {
					entries.put(index, data);
				}
			}
			int count = entries.lastKey() + 1;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(count >> 8);
			out.write(count);
			for (int i = 0; i < count; i++) {
				int length = entries.containsKey(i) ? entries.get(i).length : 0;
				for (int shift = 24; shift >= 0; shift -= 8)
					out.write(length >> shift);
			}
			for (byte[] entry : entries.values())
				out.write(entry);
			try (OutputStream file = new FileOutputStream(new File(args[1], pack.getName()))) {
				out.writeTo(file);
			}
		}
	}

	private static byte[][] strings(String text) {
		TreeMap<Integer, String> strings = new TreeMap<>();
		for (String line : text.split("\n")) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			int eq = line.indexOf('=');
			int id = Integer.parseInt(line.substring(0, eq).trim());
			String s = line.substring(eq + 1).replace("\\\\", "\u0000").replace("\\n", "\n").replace('\u0000', '\\');
			if (strings.put(id, s) != null)
				throw new IllegalArgumentException("string id " + id + " twice");
		}
		int count = strings.lastKey() + 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ByteArrayOutputStream ends = new ByteArrayOutputStream();
		writeLE(ends, count, 2);
		for (int id = 0; id < count; id++) {
			byte[] s = strings.getOrDefault(id, "").getBytes(StandardCharsets.ISO_8859_1);
			bytes.write(s, 0, s.length);
			bytes.write(0);
			writeLE(ends, bytes.size(), 2);
		}
		return new byte[][] { bytes.toByteArray(), ends.toByteArray() };
	}

	private static byte[][] tables(String text) {
		ByteArrayOutputStream pool = new ByteArrayOutputStream();
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		List<String> table = new ArrayList<>();
		int position = 0;
		for (String line : (text + "\n@").split("\n")) {
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty())
				continue;
			if (!line.startsWith("@")) {
				table.add(line);
				continue;
			}
			// A new table starts: write the one collected so far at its position.
			int width = 0;
			List<int[]> rows = new ArrayList<>();
			for (String record : table) {
				String[] parts = record.split(":", -1);
				String[] values = parts[1].trim().isEmpty() ? new String[0] : parts[1].trim().split("\\s+");
				int[] row = new int[values.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = values[i].startsWith("'") ? values[i].charAt(1) : Integer.decode(values[i]);
					if (row[i] != (byte) row[i])
						width = Math.max(width, row[i] == (short) row[i] ? 1 : 2);
				}
				rows.add(row);
			}
			if (!table.isEmpty()) {
				if (index.size() > position - 3)
					throw new IllegalArgumentException("table at " + position + " overlaps the one before");
				while (index.size() < position - 3)
					index.write(0);
				index.write(width);
				index.write(0);
				index.write(0);
				for (int r = 0; r < rows.size(); r++) {
					int key = 0;
					for (String level : table.get(r).split(":")[0].trim().split("\\."))
						key = key << 8 | Integer.parseInt(level);
					index.write(3);
					writeLE(index, key, 4);
					index.write(rows.get(r).length);
					writeLE(index, pool.size(), 2);
					for (int value : rows.get(r))
						writeLE(pool, value, 1 << width);
				}
			}
			table.clear();
			if (line.length() > 1)
				position = Integer.parseInt(line.substring(1).trim().split("\\s+")[0]);
		}
		return new byte[][] { pool.toByteArray(), index.toByteArray() };
	}

	private static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write(value >> 8 * i);
	}
}
