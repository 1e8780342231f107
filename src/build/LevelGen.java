import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the level texts of src/main/data/levels into the resources GameWorld reads.
 *
 * setup-ID.txt (ID 11, 15, 18: one per tile set 10, 14, 17) -> resource ID:
 *   tiles N / solid T...        u8 N, N bytes (1 = solid tile)
 * NN.txt (level NN, 00..20) -> resource 20+NN:
 *   music K                     music key (106 level, 107 boss, 108 bonus)
 *   start S                     script started when the level starts
 *   tile C T                    map character C is tile T (defaults below)
 *   include FILE                the lines of another file here (shared maps)
 *   map ... end                 one row a line, one character a tile
 *   sprite SLOT KIND X Y [z=Z flags=F param=P track=T at=I step=D weapon=W state=S]   X, Y in tiles, Z in 1/16 tiles
 *   track ID X,Y X,Y ...        track points in tiles, walked in order, wrapping
 *   trigger SLOT SCRIPT         the script starts when the player touches, picks up or destroys the sprite
 *   script ID ... end           one op a line (mnemonics below, or "op N B..."); '#' starts a comment
 * Level resource: u8 w, u8 h, w*h tiles; u8 n, n sprites (slot, kind, z, x, y, u16 flags, param, track, at,
 *   step, weapon, state); u8 tracks, each u8 n + n (x, y); u8 triggers, each (slot, script); s8 start; u8 music;
 *   u16 length + scripts (u8 count, count u16 little-endian offsets, code) as GameView.loadScripts reads them.
 */
public class LevelGen {
	/**
	 * Mnemonics cover only some opcodes; any other opcode is written as "op N B...".
	 */
	static final Map<String, int[]> OPS = new HashMap<>();
	static {
		// mnemonic -> {opcode, operand count}
		OPS.put("move", new int[] {0, 4});
		OPS.put("wait", new int[] {3, 1});
		OPS.put("enable", new int[] {4, 1});
		OPS.put("value", new int[] {5, 2});
		OPS.put("attack", new int[] {6, 2});
		OPS.put("camera", new int[] {7, 3});
		OPS.put("follow", new int[] {8, 2});
		OPS.put("panels", new int[] {10, 0});
		OPS.put("close", new int[] {11, 0});
		OPS.put("text", new int[] {12, 2});
		OPS.put("disable", new int[] {13, 1});
		OPS.put("activate", new int[] {14, 1});
		OPS.put("weapon", new int[] {15, 1});
		OPS.put("message", new int[] {16, 1});
		OPS.put("carry", new int[] {17, 5});
		OPS.put("effect", new int[] {18, 0});
		OPS.put("checkpoint", new int[] {19, 0});
		OPS.put("refill", new int[] {20, 0});
		OPS.put("mark", new int[] {21, 0});
		OPS.put("replay", new int[] {22, 0});
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		// Files matching neither name pattern, such as files only pulled in by include, produce no
		// resource.
		for (File f : dir.listFiles()) {
			String name = f.getName();
			byte[] data;
			String id;
			if (name.matches("setup-\\d+\\.txt")) {
				// Strips "setup-" (6 characters) and ".txt": "setup-15.txt" gives resource "15".
				id = name.substring(6, name.length() - 4);
				data = setup(lines(f));
			} else if (name.matches("\\d\\d\\.txt")) {
				// "07.txt" becomes resource 27.
				id = Integer.toString(20 + Integer.parseInt(name.substring(0, 2)));
				try {
					data = level(lines(f));
				} catch (RuntimeException e) {
					// Errors get the level file's name, including errors in its included files;
					// only RuntimeExceptions are wrapped.
					throw new RuntimeException(name + ": " + e.getMessage(), e);
				}
			} else {
				continue;
			}
			try (FileOutputStream o = new FileOutputStream(new File(out, id))) {
				o.write(data);
			}
		}
	}

	// the file's lines without comments and blank lines, includes expanded; a comment is a line starting
	// with "# " or the rest of a line after " #" (map rows hold '#' walls, and a tile line may name '#')
	static List<String> lines(File f) throws Exception {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			String text = line.trim();
			// For a tile line the search starts after "tile X", so "tile # 1" keeps its '#' as the
			// map character.
			int hash = text.indexOf(" #", text.startsWith("tile ") ? 6 : 0);
			// A lone "#" or "# ..." line is dropped, but "####" is kept as a map row; a map row
			// may therefore not start with "# ".
			text = text.startsWith("# ") || text.equals("#") ? "" : hash < 0 ? text : text.substring(0, hash).trim();
			if (text.startsWith("include ")) {
				// The path is relative to the including file's directory, and included lines pass
				// through the same stripping and include rules.
				result.addAll(lines(new File(f.getParentFile(), text.substring(8).trim())));
			} else if (!text.isEmpty()) {
				result.add(text);
			}
		}
		return result;
	}

	static byte[] setup(List<String> lines) {
		byte[] attributes = null;
		for (String line : lines) {
			String[] w = line.split("\\s+");
			if (w[0].equals("tiles")) {
				// "tiles" must come before "solid"; a later "tiles" line drops earlier solid
				// marks.
				attributes = new byte[Integer.parseInt(w[1])];
			} else if (w[0].equals("solid")) {
				for (int i = 1; i < w.length; i++) {
					// A tile number of N or more throws.
					attributes[Integer.parseInt(w[i])] = 1;
				}
			}
		}
		// A file without a "tiles" line fails here.
		byte[] data = new byte[attributes.length + 1];
		// N is written as one byte, so it must not exceed 255.
		data[0] = (byte) attributes.length;
		System.arraycopy(attributes, 0, data, 1, attributes.length);
		return data;
	}

	static byte[] level(List<String> lines) throws Exception {
		Map<Character, Integer> legend = new HashMap<>();
		// Default legend by position: '.'=0, '#'=1, ','=2, '~'=3, '+'=4, '='=5, '%'=6, '*'=7; tile
		// lines override or add.
		String chars = ".#,~+=%*";
		for (int i = 0; i < chars.length(); i++) {
			legend.put(chars.charAt(i), i);
		}
		List<String> map = new ArrayList<>();
		List<int[]> sprites = new ArrayList<>();
		Map<Integer, List<int[]>> tracks = new HashMap<>();
		List<int[]> triggers = new ArrayList<>();
		Map<Integer, ByteArrayOutputStream> scripts = new HashMap<>();
		// -1 stays when there is no start line and is written as the byte 0xFF.
		int start = -1;
		int music = 106;
		for (int i = 0; i < lines.size(); i++) {
			String[] w = lines.get(i).split("\\s+");
			switch (w[0]) {
				case "music":
					music = Integer.parseInt(w[1]);
					break;
				case "start":
					start = Integer.parseInt(w[1]);
					break;
				case "tile":
					legend.put(w[1].charAt(0), Integer.parseInt(w[2]));
					break;
				case "map":
					// Rows run to a line that is exactly "end"; several map blocks append rows.
					while (!lines.get(++i).equals("end")) {
						map.add(lines.get(i));
					}
					break;
				case "sprite":
					sprites.add(sprite(w));
					break;
				case "track": {
					List<int[]> points = new ArrayList<>();
					for (int k = 2; k < w.length; k++) {
						String[] xy = w[k].split(",");
						points.add(new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])});
					}
					// A repeated track ID replaces the earlier one.
					tracks.put(Integer.parseInt(w[1]), points);
					break;
				}
				case "trigger":
					triggers.add(new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2])});
					break;
				case "script": {
					ByteArrayOutputStream code = new ByteArrayOutputStream();
					while (!lines.get(++i).equals("end")) {
						op(lines.get(i).split("\\s+"), code);
					}
					scripts.put(Integer.parseInt(w[1]), code);
					break;
				}
				default:
					throw new RuntimeException("unknown line: " + lines.get(i));
			}
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The first row sets the width; a level without a map block fails here.
		int width = map.get(0).length();
		out.writeByte(width);
		out.writeByte(map.size());
		for (String row : map) {
			if (row.length() != width) {
				throw new RuntimeException("map row of another width: " + row);
			}
			for (char c : row.toCharArray()) {
				// Every map character needs a legend entry, else unboxing null throws.
				out.writeByte(legend.get(c));
			}
		}
		out.writeByte(sprites.size());
		for (int[] s : sprites) {
			// The array holds {slot, kind, x, y, z} but the file order is slot, kind, z, x, y.
			out.writeByte(s[0]);
			out.writeByte(s[1]);
			out.writeByte(s[4]);
			out.writeByte(s[2]);
			out.writeByte(s[3]);
			// Flags as a big-endian u16; the rest as bytes, so -1 for track or weapon becomes
			// 0xFF.
			out.writeShort(s[5]);
			for (int k = 6; k < 12; k++) {
				out.writeByte(s[k]);
			}
		}
		out.writeByte(tracks.size());
		// Track IDs must run 0..n-1 without gaps; they are written in ID order and a missing ID
		// throws.
		for (int t = 0; t < tracks.size(); t++) {
			List<int[]> points = tracks.get(t);
			out.writeByte(points.size());
			for (int[] p : points) {
				out.writeByte(p[0]);
				out.writeByte(p[1]);
			}
		}
		out.writeByte(triggers.size());
		for (int[] t : triggers) {
			out.writeByte(t[0]);
			out.writeByte(t[1]);
		}
		out.writeByte(start);
		out.writeByte(music);

		// Scripts, like tracks, need IDs 0..n-1 and are laid out in ID order.
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		int count = scripts.size();
		int offset = 0;
		byte[] table = new byte[count * 2];
		for (int k = 0; k < count; k++) {
			byte[] s = scripts.get(k).toByteArray();
			// Offsets count from the start of the code and are little-endian: scripts of 5 and 3
			// bytes give 00 00 05 00.
			table[k * 2] = (byte) offset;
			table[k * 2 + 1] = (byte) (offset >> 8);
			offset += s.length;
			code.write(s);
		}
		// Length covers the count byte, table and code, written big-endian: two scripts of 5 and 3
		// bytes give 1+4+8=13.
		out.writeShort(1 + table.length + code.size());
		out.writeByte(count);
		out.write(table);
		out.write(code.toByteArray());
		return bytes.toByteArray();
	}

	// {slot, kind, x, y, z, flags, param, track, at, step, weapon, state}
	static int[] sprite(String[] w) {
		int kind = Integer.parseInt(w[2]);
		// Item kinds default to flags 0x401 and kinds 7..11 to 0x20; other defaults are z 0, param
		// 0, track -1, at 0, step 1, weapon -1, state 1.
		boolean item = kind >= 30 && kind <= 40 || kind >= 76 && kind <= 80;
		int[] s = {Integer.parseInt(w[1]), kind, Integer.parseInt(w[3]), Integer.parseInt(w[4]), 0,
				item ? 0x401 : kind >= 7 && kind <= 11 ? 0x20 : 0, 0, -1, 0, 1, -1, 1};
		String[] keys = {"z", "flags", "param", "track", "at", "step", "weapon", "state"};
		for (int k = 5; k < w.length; k++) {
			String[] kv = w[k].split("=");
			int key = java.util.Arrays.asList(keys).indexOf(kv[0]);
			if (key < 0) {
				throw new RuntimeException("unknown sprite key " + kv[0]);
			}
			// keys[k] lands at s[4+k], z at 4 through state at 11; Integer.decode takes "0x401" as
			// hex, but "010" reads as octal 8.
			s[4 + key] = Integer.decode(kv[1]);
		}
		return s;
	}

	static void op(String[] w, ByteArrayOutputStream code) {
		int[] op = OPS.get(w[0]);
		int first = 1;
		if (w[0].equals("op")) {
			// In the raw form every word after N is an operand.
			op = new int[] {Integer.parseInt(w[1]), w.length - 2};
			first = 2;
		} else if (op == null) {
			throw new RuntimeException("unknown op " + w[0]);
		}
		code.write(op[0]);
		for (int k = 0; k < op[1]; k++) {
			int i = first + k;
			// Any op with too few words gets zero bytes for the rest; extra words are ignored.
			if (i >= w.length) {
				// a missing last operand of move/carry is 0: wait for arrival
				code.write(0);
			} else {
				// write(int) keeps the low 8 bits, so 256 writes 0 and -1 writes 255.
				code.write(w[i].equals("all") || w[i].equals("none") ? 255 : w[i].equals("nowait") ? 1 : Integer.parseInt(w[i]));
			}
		}
	}
}
