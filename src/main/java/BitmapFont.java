/*
 * Loads a bitmap font from a byte stream and draws, measures and wraps text with it. The
 * constructor builds per-glyph metrics, each glyph's place on one sheet and a sorted table of
 * character ranges. findCharIndex maps characters through that table for drawing, measuring and
 * wrapping.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	public int lineHeight;
	private int ascent;
	public int charSpacing;
	private byte[] charAdvances;
	private byte[] charHeights;
	private byte[] charYOffsets;
	private short[] charSrcX;
	private short[] charSrcY;
	private int mapSize;
	private char[] mapChars;
	private int[] mapCharCounts;
	private int[] mapIndices;
	private ImageStrip glyphSheet;

	public BitmapFont(InputStream input) throws Exception {
		this(input, null);
	}

	public BitmapFont(InputStream input, byte[] imageData) throws Exception {
		// Skips a four-byte header. The counts below are read low byte first, but the image length
		// is read high byte first.
		input.read();
		input.read();
		input.read();
		input.read();
		this.lineHeight = input.read();
		this.ascent = input.read();
		this.charSpacing = (byte)input.read();
		int rowCount = input.read();
		int[] rowHeights = new int[rowCount];
		int[] rowGlyphs = new int[rowCount];

		for(int row = 0; row < rowCount; ++row) {
			rowHeights[row] = input.read();
			rowGlyphs[row] = input.read();
		}

		int glyphCount = input.read() | input.read() << 8;
		this.charAdvances = new byte[glyphCount];
		this.charHeights = new byte[glyphCount];
		this.charYOffsets = new byte[glyphCount];
		this.charSrcX = new short[glyphCount];
		this.charSrcY = new short[glyphCount];
		int row = 0;
		int column = 0;
		int rowHeight = rowHeights[0];
		int srcY = 0;
		int srcX = 0;

		for(int glyph = 0; glyph < glyphCount; ++glyph) {
			this.charAdvances[glyph] = (byte)input.read();
			this.charYOffsets[glyph] = (byte)input.read();
			this.charHeights[glyph] = (byte)rowHeight;
			this.charSrcY[glyph] = (short)srcY;
			this.charSrcX[glyph] = (short)srcX;
			// Source x adds up the advances within a row and resets for each row. Advances 5, 6, 4
			// in a three-glyph row give x 0, 5, 11, and the next row starts at x 0. rowCount must
			// be at least one.
			srcX += this.charAdvances[glyph];
			++column;
			if(column >= rowGlyphs[row]) {
				column = 0;
				srcX = 0;
				srcY += rowHeight;
				++row;
				if(row < rowCount) {
					rowHeight = rowHeights[row];
				}
			}
		}

		this.mapSize = input.read() | input.read() << 8;
		this.mapChars = new char[this.mapSize];
		this.mapCharCounts = new int[this.mapSize];
		this.mapIndices = new int[this.mapSize];
		int glyphIndex = 0;

		// Entries must be sorted by start and must not overlap for findCharIndex to work. Glyphs
		// are numbered in entry order.
		for(int entry = 0; entry < this.mapSize; ++entry) {
			this.mapChars[entry] = (char)(input.read() | input.read() << 8);
			this.mapCharCounts[entry] = input.read();
			this.mapIndices[entry] = glyphIndex;
			glyphIndex += this.mapCharCounts[entry];
		}

		int imageLength = input.read() << 8 | input.read();
		this.glyphSheet = new ImageStrip(input, imageLength, 0, imageData, false);
	}

	public final void selectPalette(int palette) {
		this.glyphSheet.setPalette(palette);
	}

	public final void drawString(Graphics g, String text, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// y is the baseline. A line wholly outside the clip vertically is skipped.
		if((y -= this.ascent) <= clipY + clipHeight && y + this.lineHeight >= clipY) {
			int length = text.length();
			int index = 0;

			while(index < length && x <= clipX + clipWidth) {
				int glyph = this.findCharIndex(text.charAt(index));
				int glyphX = x;
				int glyphY = y + this.charYOffsets[glyph];
				byte advance = this.charAdvances[glyph];
				byte glyphHeight = this.charHeights[glyph];
				if(x + advance > clipX) {
					// Clips to the part of the glyph box inside the caller's clip, then draws the
					// sheet shifted so only this glyph shows. With a clip from x 0 to 100, a glyph
					// at 95 with advance 8 gets width 5.
					int visibleY = clipY > glyphY?clipY:glyphY;
					int visibleHeight = clipY + clipHeight > glyphY + glyphHeight?glyphY + glyphHeight - visibleY:clipY + clipHeight - visibleY;
					int visibleX = clipX > glyphX?clipX:glyphX;
					int visibleWidth = clipX + clipWidth > glyphX + advance?glyphX + advance - visibleX:clipX + clipWidth - visibleX;
					if(visibleHeight > 0 && visibleWidth > 0) {
						g.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
						this.glyphSheet.draw(g, glyphX - this.charSrcX[glyph], glyphY - this.charSrcY[glyph]);
					}
				}

				x += this.charAdvances[glyph] + this.charSpacing;
				++index;
			}

			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public final void drawAligned(Graphics g, String text, int x, int y, int anchor) {
		// HCENTER or RIGHT moves left by half or all of the width. VCENTER or BOTTOM moves up by
		// half or all of the line height.
		int textWidth = this.getStringWidth(text);
		if((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth;
		} else if((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth >> 1;
		}

		if((anchor & Graphics.BOTTOM) != 0) {
			y -= this.lineHeight;
		} else if((anchor & Graphics.VCENTER) != 0) {
			y -= this.lineHeight >> 1;
		}

		this.drawString(g, text, x, y);
	}

	public final int getStringWidth(String text) {
		int width = 0;

		for(int index = text.length() - 1; index >= 0; --index) {
			width += this.getCharAdvance(text.charAt(index)) + this.charSpacing;
		}

		// Advances 5 and 6 with spacing 1 give 6 + 7 - 1 = 12. Empty text gives 0.
		if(text.length() > 0) {
			width -= this.charSpacing;
		}

		return width;
	}

	public final int getCharAdvance(char ch) {
		return this.charAdvances[this.findCharIndex(ch)];
	}

	/**
	 * Binary search over the ranges. 'C' in a range starting at 'A' whose first glyph is 10 gives
	 * 12. Unmapped characters get glyph 0.
	 */
	private int findCharIndex(char ch) {
		int low = 0;
		int high = this.mapSize - 1;

		while(low <= high) {
			int mid = high + low >> 1;
			if(ch < this.mapChars[mid]) {
				high = mid - 1;
				continue;
			}

			if(ch < this.mapChars[mid] + this.mapCharCounts[mid]) {
				return this.mapIndices[mid] + ch - this.mapChars[mid];
			}

			low = mid + 1;
		}

		return 0;
	}

	/**
	 * Breaks at spaces and '\n', and mid-word only when one word fills a line. wordWidth is the
	 * pending word including its leading space, and lineWidth is the committed words. bounds holds
	 * start/end pairs, with room for 200 lines.
	 */
	public final String[] wrapText(String text, int maxWidth) {
		short[] bounds = new short[400];
		int length = text.length();
		int count = 0;
		int nextStart = 0;
		int wordWidth = 0;
		int lineStart = 0;
		int lineEnd = 0;
		int lineWidth = 0;
		int pos = 0;

		while(pos < length) {
			char ch;
			if((ch = text.charAt(pos++)) != ' ' && ch != '\n') {
				wordWidth += this.getCharAdvance(ch) + this.charSpacing;
			} else {
				lineWidth += wordWidth;
				lineEnd = pos - 1;
				wordWidth = 0;
				nextStart = pos;
				if(ch == ' ') {
					nextStart = pos - 1;
					wordWidth = this.getCharAdvance(ch) + this.charSpacing;
				}
			}

			if(lineWidth + wordWidth > maxWidth || ch == '\n') {
				if(lineEnd <= lineStart && ch != '\n' && ch != ' ') {
					// a word wider than the line: it breaks before this character
					lineEnd = nextStart = pos - 1;
					wordWidth = this.getCharAdvance(ch) + this.charSpacing;
				}

				// Example: advance 5, spacing 0, maxWidth 20 and "aaa bbb". The first 'b'
				// overflows, so [0, 3) "aaa" is recorded and the skipped space leaves wordWidth 5.
				// The end then adds [4, 7) "bbb".
				bounds[count++] = (short)lineStart;
				bounds[count++] = (short)lineEnd;

				// Spaces already scanned are subtracted from wordWidth as they are skipped.
				while(nextStart < text.length() && text.charAt(nextStart) == ' ') {
					if(nextStart++ < pos) {
						wordWidth -= this.getCharAdvance(' ') + this.charSpacing;
					}
				}

				lineStart = nextStart;
				lineEnd = nextStart;
				lineWidth = 0;
			}
		}

		if(wordWidth != 0) {
			bounds[count++] = (short)lineStart;
			bounds[count++] = (short)pos;
		}

		String[] lines = new String[count >> 1];

		for(int line = 0; line < lines.length; ++line) {
			lines[line] = text.substring(bounds[line << 1], bounds[(line << 1) + 1]);
		}

		return lines;
	}
}
