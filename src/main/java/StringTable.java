/*
 * Reads a signed 16-bit count and that many readUTF strings, then fills their '%' placeholders
 * with arguments in order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
	private String[] strings;
	public int count;

	public StringTable(InputStream input) throws IOException {
		DataInputStream data = new DataInputStream(input);
		this.count = data.readShort();
		this.strings = new String[this.count];

		for(int index = 0; index < this.count; ++index) {
			this.strings[index] = data.readUTF();
		}

	}

	public final String get(int index) {
		return this.strings[index];
	}

	public final String getFormatted(int index, Object[] args) {
		return format(this.strings[index], args);
	}

	/**
	 * A '%' is dropped, the next argument is inserted and the following character is kept. "Hi %,
	 * %%" with "Bo" gives "Hi Bo, %". A trailing '%' also takes an argument, and args needs one
	 * entry per placeholder.
	 */
	public static String format(String pattern, Object[] args) {
		String result = "";
		int length = pattern.length();
		int copyStart = 0;
		int argIndex = 0;

		for(int pos = 0; pos < length; ++pos) {
			if(pattern.charAt(pos) == '%') {
				++pos;
				result = new StringBuffer().append(result).append(pattern.substring(copyStart, pos - 1)).toString();
				copyStart = pos;
				// "%%" keeps a literal '%', a single '%' inserts the next argument
				if(pos >= length || pattern.charAt(pos) != '%') {
					result = new StringBuffer().append(result).append(args[argIndex].toString()).toString();
					++argIndex;
				}
			}
		}

		return new StringBuffer().append(result).append(pattern.substring(copyStart)).toString();
	}
}
