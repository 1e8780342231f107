/*
 * Tests ImageStrip, which reads an indexed-colour picture from a stream and draws it through MIDP
 * Graphics. The helpers build the picture bytes in memory. Each picture has a header with
 * big-endian 16-bit width and height, a frame count, a palette count and the number of colours per
 * palette. ARGB palette entries follow, unless the palette count is zero, and then one index byte
 * per pixel. Each test draws on a canvas pre-filled with BG through render and compares the RGB
 * row, so undrawn pixels read back as BG. initDevice must run before any Image is created.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class ImageStripTest {
	/**
	 * BG differs from every palette colour, so an undrawn pixel is told apart from a drawn one.
	 */
	static final int BG = 0x123456;
	/**
	 * Four colours, so a 4x1 strip with indices 0 to 3 shows each entry exactly once.
	 */
	static final int[] RED = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
	static final int[] GREY = {0x111111, 0x222222, 0x333333, 0x444444};

	// MicroEmulator's Image needs a device: a headless J2SE one, as org.microemu.app.Headless builds it
	@BeforeClass
	public static void initDevice() throws Exception {
		// Set before any AWT class loads, so the J2SE device can build images without a display.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// Registers the device globally; Image.createImage in render depends on it.
		DeviceFactory.setDevice(DeviceImpl.create(context, ImageStripTest.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}

	// picture in the resource format; palettes null = taken from the shared bytes
	static byte[] picture(int w, int h, int frames, int[][] palettes, int colours, int[] pixels) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write keeps only the low 8 bits, so w = 260 writes 1 then 4.
		out.write(w >> 8); out.write(w); out.write(h >> 8); out.write(h);
		out.write(frames);
		// A count of zero means the colours come from the shared block given to the ImageStrip
		// constructor.
		out.write(palettes == null ? 0 : palettes.length);
		out.write(colours);
		if (palettes != null) writeColours(out, palettes);
		// Each index is written as one byte, so values must stay below 256.
		for (int p : pixels) out.write(p);
		return out.toByteArray();
	}

	static byte[] shared(int[][] palettes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(palettes.length);
		// The colours per palette are read from the first palette, so every palette passed must
		// have the same length.
		out.write(palettes[0].length);
		writeColours(out, palettes);
		return out.toByteArray();
	}

	static void writeColours(ByteArrayOutputStream out, int[][] palettes) {
		for (int[] palette : palettes)
			for (int c : palette) { out.write(0xFF); out.write(c >> 16); out.write(c >> 8); out.write(c); }
	}

	// 4x1 strip, pixel i has colour index i
	static ImageStrip strip4(int[][] palettes) throws Exception {
		byte[] b = picture(4, 1, 1, palettes, 4, new int[] {0, 1, 2, 3});
		return new ImageStrip(new ByteArrayInputStream(b), b.length);
	}

	interface Painter { void paint(Graphics g); }

	// paints on a BG-filled w x h canvas and returns its RGB pixels
	static int[] render(int w, int h, Painter painter) {
		Image canvas = Image.createImage(w, h);
		Graphics g = canvas.getGraphics();
		g.setColor(BG);
		g.fillRect(0, 0, w, h);
		painter.paint(g);
		int[] rgb = new int[w * h];
		canvas.getRGB(rgb, 0, w, 0, 0, w, h);
		// getRGB returns ARGB; masking off alpha lets the rows compare with the plain RGB
		// constants.
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	@Test
	public void readsExactlyItsLengthAndLeavesTheRestOfTheStream() throws Exception {
		byte[] own = picture(2, 1, 1, new int[][] {RED}, 4, new int[] {0, 1});
		byte[] fromShared = picture(2, 1, 1, null, 4, new int[] {2, 3});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The marker bytes 77 and 88 check that each constructor consumes exactly the length it is
		// given.
		out.write(own); out.write(77);
		out.write(fromShared); out.write(88);
		InputStream in = new ByteArrayInputStream(out.toByteArray());

		final ImageStrip a = new ImageStrip(in, own.length);
		assertEquals(77, in.read());
		// This picture's palette count is zero, so it takes GREY from the shared block, and its
		// indices 2 and 3 show GREY[2] and GREY[3].
		final ImageStrip b = new ImageStrip(in, fromShared.length, 0, shared(new int[][] {GREY}), false);
		assertEquals(88, in.read());
		assertEquals(-1, in.read());

		assertArrayEquals(new int[] {RED[0], RED[1], GREY[2], GREY[3]}, render(4, 1, new Painter() {
			public void paint(Graphics g) { a.draw(g, 0, 0); b.draw(g, 2, 0); }
		}));
	}

	@Test
	public void paletteChangeChangesThePixels() throws Exception {
		final ImageStrip own = strip4(new int[][] {RED, GREY});
		Painter drawOwn = new Painter() { public void paint(Graphics g) { own.draw(g, 0, 0); } };
		assertArrayEquals(RED, render(4, 1, drawOwn));
		own.setPalette(1);
		assertArrayEquals(GREY, render(4, 1, drawOwn));
		own.setPalette(0);
		assertArrayEquals(RED, render(4, 1, drawOwn));
		// The test expects 9 to clamp to palette 1, GREY.
		own.setPalette(9); // past the last: the last
		assertArrayEquals(GREY, render(4, 1, drawOwn));

		// shared palettes, selected by the constructor; below the first: the first
		byte[] b = picture(4, 1, 1, null, 4, new int[] {0, 1, 2, 3});
		byte[] pal = shared(new int[][] {RED, GREY});
		final ImageStrip second = new ImageStrip(new ByteArrayInputStream(b), b.length, pal, 1);
		// -1 is expected to clamp to palette 0, RED.
		final ImageStrip first = new ImageStrip(new ByteArrayInputStream(b), b.length, pal, -1);
		assertArrayEquals(new int[] {GREY[0], GREY[1], GREY[2], GREY[3], RED[0], RED[1], RED[2], RED[3]},
				render(8, 1, new Painter() {
					public void paint(Graphics g) { second.draw(g, 0, 0); first.draw(g, 4, 0); }
				}));
	}

	@Test
	public void mirroredRegionShowsTheFrameFlipped() throws Exception {
		final ImageStrip s = strip4(new int[][] {RED});
		// SpriteBank: region at offX 0, width 3, given in mirrored coordinates (width - w - offX)
		assertArrayEquals(new int[] {RED[2], RED[1], RED[0], BG}, render(4, 1, new Painter() {
			// With mirroring on, the source x is 4 - 3 - 0 = 1, and the output expects pixels 0 to
			// 2 reversed, with x 3 left as BG.
			public void paint(Graphics g) { s.setMirror(1); s.drawRegion(g, 0, 0, s.width - 3 - 0, 0, 3, 1, 0); }
		}));
		assertArrayEquals(new int[] {RED[1], RED[2], BG, BG}, render(4, 1, new Painter() {
			// The mirror setting persists on the strip, so it is reset; source x 1 and width 2
			// give RED[1] and RED[2].
			public void paint(Graphics g) { s.setMirror(0); s.drawRegion(g, 0, 0, 1, 0, 2, 1, 0); }
		}));
	}

	@Test
	public void regionsAreClippedToTheFrameAndTheRectangle() throws Exception {
		final ImageStrip s = strip4(new int[][] {RED});
		// past the left and right edges: no exception, destination shifted, only real pixels drawn
		assertArrayEquals(new int[] {BG, RED[0], RED[1], RED[2], RED[3], BG}, render(6, 1, new Painter() {
			// Source x -1 with width 6 overhangs both edges, so the four real pixels land shifted
			// to destination x 1.
			public void paint(Graphics g) { s.drawRegion(g, 0, 0, -1, 0, 6, 1); }
		}));
		// anchor BOTTOM|RIGHT
		assertArrayEquals(new int[] {BG, BG, RED[2], RED[3]}, render(4, 1, new Painter() {
			// The anchor puts the region's bottom-right corner at (4,1), so its two pixels land at
			// x 2 and 3.
			public void paint(Graphics g) { s.drawRegion(g, 4, 1, 2, 0, 2, 1, Graphics.BOTTOM | Graphics.RIGHT); }
		}));
		// tiled region fills the rectangle only, also inside the current clip
		assertArrayEquals(new int[] {BG, RED[1], RED[2], RED[1], RED[2], RED[1], BG, BG}, render(8, 1, new Painter() {
			// The 2-pixel region tiles the 5-wide rectangle starting at x 1, with tiles at 1, 3
			// and 5; the last tile is cut to one pixel, leaving x 6 and 7 as BG.
			public void paint(Graphics g) { s.drawSizedRegion(g, 1, 0, 5, 1, 1, 0, 2, 1); }
		}));
		assertArrayEquals(new int[] {BG, BG, BG, RED[0], RED[1], RED[2], BG, BG}, render(8, 1, new Painter() {
			// The strip repeats every 4 pixels from x -1, so x 3 starts a new tile at index 0; the
			// clip keeps only x 3 to 5.
			public void paint(Graphics g) { g.setClip(3, 0, 3, 1); s.drawSized(g, -1, 0, 8, 1); }
		}));

		// frames: selectFrame offsets the source, draw shows one frame
		byte[] b = picture(4, 1, 2, new int[][] {RED}, 4, new int[] {0, 1, 2, 3});
		final ImageStrip frames = new ImageStrip(new ByteArrayInputStream(b), b.length);
		assertArrayEquals(new int[] {RED[2], RED[3], BG, BG}, render(4, 1, new Painter() {
			public void paint(Graphics g) { frames.selectFrame(1); frames.draw(g, 0, 0); }
		}));
	}
}
