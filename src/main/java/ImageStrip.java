import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class ImageStrip {
	public int width;
	public int height;

	public ImageStrip(InputStream in, int length, int flags, byte[] shared, boolean unused) throws Exception {
	}

	public ImageStrip(InputStream in, int length, byte[] shared, int palette) throws Exception {
		this(in, length, 0, shared, false);
	}

	public ImageStrip(InputStream in, int length) throws Exception {
		this(in, length, 0, null, false);
	}

	public final void setPalette(int palette) {
	}

	public final void setMirror(int mirror) {
	}

	public final void selectFrame(int frame) {
	}

	public final void draw(Graphics g, int x, int y) {
	}

	public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
	}

	public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
	}

	public final void drawSizedRegion(Graphics g, int x, int y, int w, int h, int srcX, int srcY, int srcW, int srcH) {
	}

	public final void drawSized(Graphics g, int x, int y, int w, int h) {
	}
}
