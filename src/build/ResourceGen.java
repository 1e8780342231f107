import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the text sources in src/main/data into the binary resources "/<id>" and "/666" of the jar.
 * Usage: java ResourceGen.java src/main/data target/classes
 *
 * Sources ('#' starts a comment everywhere except in strings/; colours are RRGGBB or AARRGGBB hex, "-" = transparent):
 * - 666.txt: the 45 tables GameScreen.loadTables reads, in order. "[name]" starts a 1-D table (all numbers up to
 *   the next header), "[[name]]" a 2-D table (one row per line). Written as readIntArray/readIntArrays read them.
 * - strings/<id>.txt: a StringTable; line n (from 0) is string n. "\n" is a line break, "\\" a backslash.
 * - palettes.txt: raw resources of shared palettes (8, 125, 130): "<id> <colour>..." is one palette of resource id;
 *   written as u8 P, u8 C, P*C ARGB ints.
 * - images.txt: ImageStrips. "<id> <width> <height> <frames> <fill>..." with one fill per frame (the last repeats);
 *   a fill is a colour, or with "@<palette id>" after the frame count a colour index of that shared palette (the
 *   strip then holds no palette of its own). Lines that follow: "rect <x> <y> <w> <h> <fill>" paints a rectangle,
 *   "tiles <size> <fill>..." paints size x size cells row by row.
 * - fonts.txt: BitmapFonts drawn from a java.awt font: "<id> <face> <style> <size> <lineHeight> <baseline> <ascent>
 *   <spacing> <ink colours of palettes 0 1 2 | @<palette id>>". Glyphs 32..126, one cell lineHeight high and advance
 *   wide each, the awt baseline at row <baseline>; <ascent> is the value BitmapFont.drawString subtracts from y.
 * - sounds.txt: "<id> <milliseconds>": a silent one-track MIDI file of that length (SoundPlayer type 1).
 * - banks/<id>.txt: a SpriteBank. "sheet <w> <h>"; "frame <w> <h> <advance> <baseY> <srcW> <srcH> <offX> <offY>
 *   <colour>" (frames numbered from 0 in file order; the colour fills srcW x srcH at offX,offY of the sheet);
 *   "layer <x> <y> <frame> <duration>[, <x> <y> <frame> <duration>]..." (layers numbered from 0; one unit per
 *   animation step, duration in 50 ms steps, 0 = default).
 */
public class ResourceGen {
	static File src;
	static File dst;
	/**
	 * Filled by palettes() and read by strip(), so palettes() must run before images() and
	 * fonts().
	 */
	static Map<Integer, int[][]> palettes = new HashMap<>();

	public static void main(String[] args) throws Exception {
		src = new File(args[0]);
		dst = new File(args[1]);
		dst.mkdirs();
		tables();
		// The strings and banks directories must exist; listFiles returns null otherwise.
		File[] strings = new File(src, "strings").listFiles();
		for (File f : strings) {
			if (f.getName().endsWith(".txt")) {
				strings(f);
			}
		}
		palettes();
		images();
		fonts();
		sounds();
		File[] banks = new File(src, "banks").listFiles();
		for (File f : banks) {
			if (f.getName().endsWith(".txt")) {
				bank(f);
			}
		}
	}

	// the lines of a source without comments and blank lines, split into words
	static List<String[]> read(File f) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			// '#' cuts the rest of any line, so colours are written without it.
			int hash = line.indexOf('#');
			if (hash >= 0) {
				line = line.substring(0, hash);
			}
			// Commas become spaces, so "1 2 3 4, 5 6 7 8" yields eight words.
			line = line.replace(',', ' ').trim();
			if (line.length() > 0) {
				out.add(line.split("\\s+"));
			}
		}
		return out;
	}

	static void write(String name, byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(dst, name))) {
			out.write(bytes);
		}
	}

	static int colour(String s) {
		if (s.equals("-")) {
			return 0;
		}
		long v = Long.parseLong(s, 16);
		// Six digits or fewer are made opaque: "FF0000" gives 0xFFFF0000, while "80FF0000" keeps
		// alpha 0x80; parsing as long keeps eight-digit values above 7FFFFFFF from overflowing.
		return (int) (s.length() <= 6 ? v | 0xFF000000L : v);
	}

	// ---- "/666"

	static void tables() throws IOException {
		List<String> names = new ArrayList<>();
		List<List<int[]>> tables = new ArrayList<>();
		List<Boolean> twoD = new ArrayList<>();
		for (String[] w : read(new File(src, "666.txt"))) {
			if (w[0].startsWith("[")) {
				names.add(w[0]);
				twoD.add(w[0].startsWith("[["));
				tables.add(new ArrayList<>());
				continue;
			}
			int[] row = new int[w.length];
			for (int i = 0; i < w.length; i++) {
				row[i] = Integer.parseInt(w[i]);
			}
			// Numbers before the first header fail here.
			tables.get(tables.size() - 1).add(row);
		}
		if (tables.size() != 45) {
			throw new IOException("666.txt holds " + tables.size() + " tables, GameScreen reads 45");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int t = 0; t < tables.size(); t++) {
			List<int[]> rows = tables.get(t);
			if (twoD.get(t)) {
				// Rows [1 2] [3 4] are written as 2, then 2 4 3, then 2 2 1: row count, then rows
				// last to first, each reversed.
				out.writeInt(rows.size());
				for (int r = rows.size() - 1; r >= 0; r--) {
					writeReversed(out, rows.get(r));
				}
			} else {
				int n = 0;
				for (int[] row : rows) {
					n += row.length;
				}
				int[] all = new int[n];
				n = 0;
				for (int[] row : rows) {
					System.arraycopy(row, 0, all, n, row.length);
					n += row.length;
				}
				// A 1-D table joins all its lines and reverses them: "1 2 3" is written as 3 3 2
				// 1.
				writeReversed(out, all);
			}
		}
		write("666", bytes.toByteArray());
	}

	static void writeReversed(DataOutputStream out, int[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = values.length - 1; i >= 0; i--) {
			out.writeInt(values[i]);
		}
	}

	// ---- string tables

	static void strings(File f) throws IOException {
		// Raw lines, so '#' is kept and blank lines stay empty strings; line n stays string n.
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(lines.size());
		for (String line : lines) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				// "\n" becomes a newline and "\x" becomes x; a lone backslash at the end is kept.
				if (c == '\\' && i + 1 < line.length()) {
					c = line.charAt(++i);
					if (c == 'n') {
						c = '\n';
					}
				}
				s.append(c);
			}
			// writeUTF limits each string to 65535 encoded bytes.
			out.writeUTF(s.toString());
		}
		write(f.getName().replace(".txt", ""), bytes.toByteArray());
	}

	// ---- shared palettes (raw resources)

	static void palettes() throws IOException {
		Map<Integer, List<int[]>> all = new HashMap<>();
		List<Integer> order = new ArrayList<>();
		for (String[] w : read(new File(src, "palettes.txt"))) {
			int id = Integer.parseInt(w[0]);
			// Lines with one id become rows of one palette, kept in file order; ids are written in
			// first-seen order.
			if (!all.containsKey(id)) {
				all.put(id, new ArrayList<>());
				order.add(id);
			}
			int[] p = new int[w.length - 1];
			for (int i = 1; i < w.length; i++) {
				p[i - 1] = colour(w[i]);
			}
			all.get(id).add(p);
		}
		for (int id : order) {
			int[][] p = all.get(id).toArray(new int[0][]);
			palettes.put(id, p);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(p.length);
			// Only the first row's length is written, so all rows of one id need the same colour
			// count.
			out.writeByte(p[0].length);
			for (int[] row : p) {
				for (int c : row) {
					out.writeInt(c);
				}
			}
			write(Integer.toString(id), bytes.toByteArray());
		}
	}

	// ---- ImageStrip

	// pixels hold colours (own palette) or colour indices (shared palette)
	static byte[] strip(int w, int h, int frames, int[] pixels, int shared) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(w);
		out.writeShort(h);
		out.writeByte(frames);
		byte[] index = new byte[w * h];
		if (shared >= 0) {
			// Palette count 0 means the strip uses a shared palette; the pixels are already
			// indices into it.
			out.writeByte(0);
			out.writeByte(palettes.get(shared)[0].length);
			for (int i = 0; i < index.length; i++) {
				index[i] = (byte) pixels[i];
			}
		} else {
			List<Integer> colours = new ArrayList<>();
			// Index 0 is always transparent, so "-" pixels and untouched pixels both map to it.
			colours.add(0);
			for (int i = 0; i < index.length; i++) {
				int k = colours.indexOf(pixels[i]);
				if (k < 0) {
					k = colours.size();
					colours.add(pixels[i]);
				}
				index[i] = (byte) k;
			}
			// At most 255 entries, so an index fits one byte and the count fits u8.
			if (colours.size() > 255) {
				throw new IOException("more than 255 colours");
			}
			out.writeByte(1);
			out.writeByte(colours.size());
			for (int c : colours) {
				out.writeInt(c);
			}
		}
		out.write(index);
		return bytes.toByteArray();
	}

	static void fill(int[] pixels, int w, int x, int y, int rw, int rh, int value) {
		// There is no clipping: a rectangle must lie inside the image, or it spills into the next
		// row or throws.
		for (int j = y; j < y + rh; j++) {
			for (int i = x; i < x + rw; i++) {
				pixels[j * w + i] = value;
			}
		}
	}

	static void images() throws IOException {
		List<String[]> lines = read(new File(src, "images.txt"));
		for (int n = 0; n < lines.size(); n++) {
			String[] w = lines.get(n);
			int id = Integer.parseInt(w[0]);
			int width = Integer.parseInt(w[1]);
			int height = Integer.parseInt(w[2]);
			int frames = Integer.parseInt(w[3]);
			int first = 4;
			int shared = -1;
			if (w[4].startsWith("@")) {
				shared = Integer.parseInt(w[4].substring(1));
				first = 5;
			}
			int[] pixels = new int[width * height];
			// 48 wide with 3 frames gives 16 each; leftover columns keep value 0.
			int frameWidth = width / frames;
			for (int f = 0; f < frames; f++) {
				// Missing fills repeat the last word: "16 16 4 FF0000" paints all four frames red.
				String fill = w[Math.min(first + f, w.length - 1)];
				fill(pixels, width, f * frameWidth, 0, frameWidth, height, value(fill, shared));
			}
			// The following lines belong to this image until the next line starting with a digit.
			while (n + 1 < lines.size() && !Character.isDigit(lines.get(n + 1)[0].charAt(0))) {
				String[] op = lines.get(++n);
				if (op[0].equals("rect")) {
					fill(pixels, width, Integer.parseInt(op[1]), Integer.parseInt(op[2]), Integer.parseInt(op[3]),
							Integer.parseInt(op[4]), value(op[5], shared));
				} else if (op[0].equals("tiles")) {
					int size = Integer.parseInt(op[1]);
					for (int t = 2; t < op.length; t++) {
						int cell = t - 2;
						// Width 32 and size 8 give 4 cells a row, so cell 5 lands at x 8, y 8.
						int x = cell % (width / size) * size;
						int y = cell / (width / size) * size;
						fill(pixels, width, x, y, size, size, value(op[t], shared));
					}
				} else {
					throw new IOException("images.txt: unknown line " + op[0]);
				}
			}
			write(Integer.toString(id), strip(width, height, frames, pixels, shared));
		}
	}

	static int value(String fill, int shared) {
		return shared >= 0 ? Integer.parseInt(fill) : colour(fill);
	}

	// ---- BitmapFont

	static void fonts() throws IOException {
		for (String[] w : read(new File(src, "fonts.txt"))) {
			int id = Integer.parseInt(w[0]);
			// Only "bold" gives bold; any other word gives plain.
			int style = w[2].equals("bold") ? Font.BOLD : Font.PLAIN;
			Font font = new Font(w[1], style, Integer.parseInt(w[3]));
			int lineHeight = Integer.parseInt(w[4]);
			int baseline = Integer.parseInt(w[5]);
			int ascent = Integer.parseInt(w[6]);
			int spacing = Integer.parseInt(w[7]);
			int shared = w[8].startsWith("@") ? Integer.parseInt(w[8].substring(1)) : -1;

			BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
			int first = 32;
			int count = 95;
			int perRow = 16;
			// 95 glyphs at 16 a row give 6 rows, the last holding 15.
			int rows = (count + perRow - 1) / perRow;
			int[] advance = new int[count];
			int sheetWidth = 0;
			for (int r = 0; r < rows; r++) {
				int x = 0;
				for (int i = r * perRow; i < Math.min(count, (r + 1) * perRow); i++) {
					advance[i] = metrics.charWidth((char) (first + i));
					x += advance[i];
				}
				sheetWidth = Math.max(sheetWidth, x);
			}
			int sheetHeight = rows * lineHeight;

			BufferedImage sheet = new BufferedImage(sheetWidth, sheetHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = sheet.createGraphics();
			// Antialiasing off keeps every pixel ink or not; integer metrics keep drawn widths
			// equal to charWidth.
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			g.setFont(font);
			g.setColor(java.awt.Color.WHITE);
			for (int r = 0; r < rows; r++) {
				int x = 0;
				for (int i = r * perRow; i < Math.min(count, (r + 1) * perRow); i++) {
					// Clipping to the cell keeps overhanging glyphs out of their neighbours.
					g.setClip(x, r * lineHeight, advance[i], lineHeight);
					g.drawString(String.valueOf((char) (first + i)), x, r * lineHeight + baseline);
					x += advance[i];
				}
			}
			g.dispose();

			int[] pixels = new int[sheetWidth * sheetHeight];
			int[] ink = new int[3];
			for (int p = 0; p < 3; p++) {
				// Without a shared palette, words 8 to 10 must all be colours.
				ink[p] = shared >= 0 ? 0 : colour(w[8 + p]);
			}
			for (int y = 0; y < sheetHeight; y++) {
				for (int x = 0; x < sheetWidth; x++) {
					// Alpha of 128 or more becomes index 1 (ink), anything else 0.
					if ((sheet.getRGB(x, y) >>> 24) >= 128) {
						pixels[y * sheetWidth + x] = 1;
					}
				}
			}
			byte[] image;
			if (shared >= 0) {
				image = strip(sheetWidth, sheetHeight, 1, pixels, shared);
			} else {
				// three palettes of {transparent, ink}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(b);
				o.writeShort(sheetWidth);
				o.writeShort(sheetHeight);
				// One frame, 3 palettes of 2 colours each.
				o.writeByte(1);
				o.writeByte(3);
				o.writeByte(2);
				for (int p = 0; p < 3; p++) {
					o.writeInt(0);
					o.writeInt(ink[p]);
				}
				for (int v : pixels) {
					o.writeByte(v);
				}
				image = b.toByteArray();
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(0);
			out.writeByte(lineHeight);
			out.writeByte(ascent);
			out.writeByte(spacing);
			out.writeByte(rows);
			for (int r = 0; r < rows; r++) {
				out.writeByte(lineHeight);
				out.writeByte(Math.min(perRow, count - r * perRow));
			}
			// Glyph count little-endian: 95 gives 5F 00.
			out.writeByte(count & 255);
			out.writeByte(count >> 8);
			for (int i = 0; i < count; i++) {
				out.writeByte(advance[i]);
				// Each glyph is its advance byte followed by a 0.
				out.writeByte(0);
			}
			// one map entry: chars 32..126
			out.writeByte(1);
			out.writeByte(0);
			out.writeByte(first & 255);
			out.writeByte(first >> 8);
			out.writeByte(count);
			// The image length is a u16, so the image must stay under 65536 bytes.
			out.writeShort(image.length);
			out.write(image);
			write(Integer.toString(id), bytes.toByteArray());
		}
	}

	// ---- sounds: a silent MIDI file, format 0, one track holding only its end after the given time

	static void sounds() throws IOException {
		for (String[] w : read(new File(src, "sounds.txt"))) {
			int ms = Integer.parseInt(w[1]);
			// 96 ticks a quarter at the default 120 bpm: a tick is 500/96 ms
			int ticks = ms * 96 / 500;
			ByteArrayOutputStream track = new ByteArrayOutputStream();
			// Variable-length delta: 7 bits a byte, high bit set on all but the last, so 192 gives
			// 81 40.
			for (int shift = 21; shift > 0; shift -= 7) {
				if (ticks >> shift != 0) {
					track.write(ticks >> shift & 0x7F | 0x80);
				}
			}
			track.write(ticks & 0x7F);
			// End-of-track meta event after that delta.
			track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(1);
			out.writeInt(ms);
			out.writeBoolean(false);
			out.writeBytes("MThd");
			// Header: length 6, format 0, 1 track, 96 ticks a quarter.
			out.writeInt(6);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(96);
			out.writeBytes("MTrk");
			out.writeInt(track.size());
			out.write(track.toByteArray());
			write(w[0], bytes.toByteArray());
		}
	}

	// ---- SpriteBank

	static void bank(File f) throws IOException {
		int width = 0;
		int[] pixels = null;
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		ByteArrayOutputStream layers = new ByteArrayOutputStream();
		DataOutputStream fo = new DataOutputStream(frames);
		DataOutputStream lo = new DataOutputStream(layers);
		int frameCount = 0;
		int layerCount = 0;
		for (String[] w : read(f)) {
			if (w[0].equals("sheet")) {
				width = Integer.parseInt(w[1]);
				// "sheet" must precede every frame, or fill gets no pixels.
				pixels = new int[width * Integer.parseInt(w[2])];
			} else if (w[0].equals("frame")) {
				// The eight numbers w, h, advance, baseY, srcW, srcH, offX, offY are each a byte,
				// followed by a 0 byte.
				for (int i = 1; i <= 8; i++) {
					fo.writeByte(Integer.parseInt(w[i]));
				}
				fo.writeByte(0);
				fill(pixels, width, Integer.parseInt(w[7]), Integer.parseInt(w[8]), Integer.parseInt(w[5]),
						Integer.parseInt(w[6]), colour(w[9]));
				frameCount++;
			} else if (w[0].equals("layer")) {
				// Each entry is 4 words; a trailing incomplete group is neither counted nor
				// written.
				lo.writeByte((w.length - 1) / 4);
				for (int i = 1; i + 3 < w.length; i += 4) {
					lo.writeByte(Integer.parseInt(w[i]));
					lo.writeByte(Integer.parseInt(w[i + 1]));
					// Frame index as u16, duration as a byte.
					lo.writeShort(Integer.parseInt(w[i + 2]));
					lo.writeByte(Integer.parseInt(w[i + 3]));
				}
				layerCount++;
			} else {
				throw new IOException(f + ": unknown line " + w[0]);
			}
		}
		// Height comes back from the pixel count; a file without "sheet" fails here.
		byte[] image = strip(width, pixels.length / width, 1, pixels, -1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeShort(image.length);
		out.write(image);
		// Frame count is a u16, layer count a single byte.
		out.writeShort(frameCount);
		out.write(frames.toByteArray());
		out.writeByte(layerCount);
		out.write(layers.toByteArray());
		write(f.getName().replace(".txt", ""), bytes.toByteArray());
	}
}
