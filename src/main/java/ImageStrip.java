/*
 * Loads a paletted image resource, turns its pixel indices into ARGB images (one per palette,
 * built lazily and cached) and draws single frames of that sheet. The constructor reads the header
 * and selects palette 0. setPalette, setMirror and selectFrame set state that every later draw
 * uses. Region draws are cropped to one frame and can be mirrored, and sized draws tile a region
 * under a temporary clip.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Paletted picture of one or more frames side by side (format: see the resource docs)
public final class ImageStrip {
	public int width;
	public int height;
	private int sheetWidth;
	private byte[] data;
	private int pixelStart;
	private byte[] colours;
	private int colourStart;
	private int paletteCount;
	private int colourCount;
	private Image[] images;
	private Image image;
	private int frameX;
	private boolean mirror;

	public ImageStrip(InputStream in, int length, int flags, byte[] shared, boolean unused) throws Exception {
		byte[] bytes = new byte[length];
		new DataInputStream(in).readFully(bytes);
		this.data = bytes;
		// The header is big-endian: bytes 0-1 are the sheet width, 2-3 the height, 4 the frame
		// count, 5 the palette count and 6 the colours per palette.
		this.sheetWidth = (bytes[0] & 255) << 8 | bytes[1] & 255;
		this.height = (bytes[2] & 255) << 8 | bytes[3] & 255;
		this.width = this.sheetWidth / (bytes[4] & 255);
		int palettes = bytes[5] & 255;
		// Pixel indices follow the palette tables at 4 bytes per colour, so 2 palettes of 16
		// colours put pixels at 7 + 128 = 135. With no palettes they start at 7.
		this.pixelStart = 7 + palettes * (bytes[6] & 255) * 4;
		if(palettes == 0) {
			// palettes come from the shared raw resource
			bytes = shared;
			this.colourStart = 2;
		} else {
			this.colourStart = 7;
		}
		this.colours = bytes;
		// Both counts are read from the two bytes just before the colour table. For shared data
		// these are bytes 0 and 1; for embedded data they are header bytes 5 and 6.
		this.paletteCount = bytes[this.colourStart - 2] & 255;
		this.colourCount = bytes[this.colourStart - 1] & 255;
		this.images = new Image[this.paletteCount];
		this.setPalette(0);
	}

	public ImageStrip(InputStream in, int length, byte[] shared, int palette) throws Exception {
		this(in, length, 0, shared, false);
		this.setPalette(palette);
	}

	public ImageStrip(InputStream in, int length) throws Exception {
		this(in, length, 0, null, false);
	}

	public final void setPalette(int palette) {
		// Palette numbers out of range are clamped to the last or first palette.
		if(palette >= this.paletteCount) {
			palette = this.paletteCount - 1;
		}
		if(palette < 0) {
			palette = 0;
		}
		if(this.images[palette] == null) {
			int size = this.sheetWidth * this.height;
			int[] argb = new int[size];
			int base = this.colourStart + palette * this.colourCount * 4;
			byte[] c = this.colours;
			for(int i = 0; i < size; ++i) {
				// Each pixel byte selects a 4-byte colour entry, which is packed as A, R, G, B
				// into one int.
				int at = base + (this.data[this.pixelStart + i] & 255) * 4;
				argb[i] = (c[at] & 255) << 24 | (c[at + 1] & 255) << 16 | (c[at + 2] & 255) << 8 | c[at + 3] & 255;
			}
			this.images[palette] = Image.createRGBImage(argb, this.sheetWidth, this.height, true);
		}
		this.image = this.images[palette];
	}

	public final void setMirror(int mirror) {
		this.mirror = mirror != 0;
	}

	public final void selectFrame(int frame) {
		// Frames sit side by side, so frame 3 of a 16-wide strip starts at x 48.
		this.frameX = frame * this.width;
	}

	public final void draw(Graphics g, int x, int y) {
		this.drawRegion(g, x, y, 0, 0, this.width, this.height, 0);
	}

	public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
		this.drawRegion(g, x, y, srcX, srcY, w, h, 0);
	}

	// srcX is in mirrored frame coordinates while mirrored
	public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
		// Anchor flags shift the target so the region's centre, right or bottom edge lands on x,y.
		// The actual draw always anchors top-left.
		if((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		// keep the region inside the frame
		if(srcX < 0) {
			// Shifting the target by the cropped amount keeps the visible pixels in the same place
			// on screen.
			x -= srcX;
			w += srcX;
			srcX = 0;
		}
		if(srcY < 0) {
			y -= srcY;
			h += srcY;
			srcY = 0;
		}
		if(srcX + w > this.width) {
			w = this.width - srcX;
		}
		if(srcY + h > this.height) {
			h = this.height - srcY;
		}
		if(w > 0 && h > 0) {
			if(this.mirror) {
				// While mirrored, srcX counts from the frame's right edge, so a 4-wide region at
				// srcX 0 of a 16-wide frame reads columns 12 to 15 and flips them.
				g.drawRegion(this.image, this.frameX + this.width - srcX - w, srcY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawRegion(this.image, this.frameX + srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// fills the rectangle by tiling the source region
	public final void drawSizedRegion(Graphics g, int x, int y, int w, int h, int srcX, int srcY, int srcW, int srcH) {
		if(w <= 0 || h <= 0 || srcW <= 0 || srcH <= 0) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		int right = g.getClipX() + g.getClipWidth();
		int bottom = g.getClipY() + g.getClipHeight();
		// Tiling starts at the last tile boundary at or before the clip edge, which skips tiles
		// that are wholly hidden. For example, x 10, clip x 45 and srcW 16 give a start of 42.
		int startX = x + (g.getClipX() - x) / srcW * srcW;
		for(int ty = y + (g.getClipY() - y) / srcH * srcH; ty < bottom; ty += srcH) {
			for(int tx = startX; tx < right; tx += srcW) {
				this.drawRegion(g, tx, ty, srcX, srcY, srcW, srcH, 0);
			}
		}
		// Restores the caller's clip, which clipRect narrowed.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void drawSized(Graphics g, int x, int y, int w, int h) {
		this.drawSizedRegion(g, x, y, w, h, 0, 0, this.width, this.height);
	}
}
