/*
 * Tests CSSBox painting, background image loading, visibility, the box tree, line metrics and
 * settings, grouped by job. Before each test, setUp builds a new CSSLayout whose document URL is a
 * temporary folder, and links a Pane to it as its DocPane. Box stands in for renderer boxes. The
 * helpers paint into black BufferedImages, so unpainted pixels read 0, and the tests count the
 * pixels of one RGB value or read single pixels.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSSBoxTest
{
	static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

	/** A box as the renderer makes them: it paints its background over its own area. */
	static class Box extends CSSBox {
		CSSBox first;
		DNode node;
		int laidOutAt = -1;

		Box(CSSLayout l, int w, int h) {
			super(null, new CSSAttribs(), l);
			width = w;
			height = h;
		}
		CSSBox getFirstChild() { return first; }
		DNode getDomNode() { return node; }
		/**
		 * Records the width instead of laying out, so a reflow is checked by the width it passed.
		 */
		void layout(int parentWidth, int headRoom, FloatManager fm) { laidOutAt = parentWidth; }
		void paint(Graphics g) { paintBackground(g, g.getClipBounds(), 0, 0, width, height, 0); }
	}

	/** Counts repaint requests instead of posting them: there is no display. */
	static class Pane extends DocPane {
		int repaints;
		/**
		 * The DocPane constructor makes this pane layout.docPane; its 200x100 size gives the width
		 * that reflows use.
		 */
		Pane(CSSLayout l) { super(l); setSize(200, 100); }
		public void repaint() { repaints++; }
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CSSLayout layout;
	Pane pane;

	@Before public void setUp() throws Exception {
		// A new ThePilot gives a new ObjectPool, so no pretiled image carries over from another
		// test.
		layout = new CSSLayout(new DDocument(new ThePilot(), tmp.getRoot().toURI().toURL()));
		pane = new Pane(layout);
	}

	static BufferedImage solid(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		return img;
	}

	static int count(BufferedImage img, int rgb) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				n += (img.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	static int rgb(BufferedImage img, int x, int y) {
		return img.getRGB(x, y) & 0xffffff;
	}

	/** Paints b's background at 0,0 of a black canvas of b's size, within pi. */
	static BufferedImage paintBackground(Box b, Rectangle pi) {
		BufferedImage img = new BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setClip(0, 0, b.width, b.height);
		b.paintBackground(g, pi, 0, 0, b.width, b.height, 0);
		g.dispose();
		return img;
	}

	/** Paints the pane, 200x100, as AWT would. */
	BufferedImage paintPane() {
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setClip(0, 0, 200, 100);
		// DocPane.paint shifts by the scroll offset and paints layout.topBox, which must be set
		// first.
		pane.paint(g);
		return img;
	}

	BufferedImage paintImage(Image bg, int params) {
		Box b = new Box(layout, 100, 80);
		b.css.background_image = bg;
		b.css.background_params = params;
		return paintBackground(b, new Rectangle(0, 0, 100, 80));
	}

	// Job 1
	@Test public void backgroundColourIsTrimmedToThePaintArea() {
		Box b = new Box(layout, 100, 80);
		b.css.background_color = Color.red;
		// Only the 40x30 area at 30,20 turns red: its corners are 30,20 and 30+40-1, 20+30-1 =
		// 69,49.
		BufferedImage img = paintBackground(b, new Rectangle(30, 20, 40, 30));
		assertEquals(40 * 30, count(img, RED));
		assertEquals(RED, rgb(img, 30, 20));
		assertEquals(RED, rgb(img, 69, 49));
	}

	@Test public void rootTakesItsFirstChildsBackgroundOrStaysUnfilled() {
		Box root = new Box(layout, 100, 80), child = new Box(layout, 50, 40);
		root.first = child;
		layout.topBox = root;
		child.css.background_color = Color.red;
		child.css.background_image = solid(40, 40, GREEN);
		// Params 3 places the image once at the top left: 40x40 green, and red over the other
		// 100*80-40*40 pixels.
		child.css.background_params = 3;
		BufferedImage img = paintBackground(root, new Rectangle(0, 0, 100, 80));
		assertEquals(40 * 40, count(img, GREEN));
		assertEquals(100 * 80 - 40 * 40, count(img, RED));
		assertNull(child.css.background_color);
		assertNull(child.css.background_image);

		Box bare = new Box(layout, 100, 80);
		layout.topBox = bare;
		// With no child to take from, every pixel stays 0, yet the colour is white afterwards.
		assertEquals(100 * 80, count(paintBackground(bare, new Rectangle(0, 0, 100, 80)), 0));
		assertEquals(Color.white, bare.css.background_color);
	}

	// Job 2
	@Test public void imageIsPlacedByKeywordLengthOrPercentage() {
		BufferedImage green = solid(10, 10, GREEN);
		// 3, 0x10 and 0x80 put one copy at the right bottom, covering 90..99 by 70..79.
		BufferedImage img = paintImage(green, 3 | 0x10 | 0x80);
		assertEquals(100, count(img, GREEN));
		assertEquals(GREEN, rgb(img, 90, 70));
		// 0x20 centres it: (100-10)/2 = 45 and (80-10)/2 = 35.
		assertEquals(GREEN, rgb(paintImage(green, 3 | 0x20), 45, 35));

		Box b = new Box(layout, 100, 80);
		b.css.background_image = green;
		b.css.background_params = 3 | 0x200 | 0x400;
		b.css.background_position_x = 7;
		b.css.background_position_y = 50;
		// Flag 2 makes only y a percentage of the free height: (80-10)*50/100 = 35, while x stays
		// 7 pixels.
		b.css.percentage_flag = 2;
		img = paintBackground(b, new Rectangle(0, 0, 100, 80));
		assertEquals(100, count(img, GREEN));
		assertEquals(GREEN, rgb(img, 7, 35));
	}

	@Test public void imageRepeatsInOneDirectionFromItsPosition() {
		BufferedImage striped = solid(10, 10, GREEN);
		striped.setRGB(0, 0, RED);
		Box b = new Box(layout, 100, 80);
		b.css.background_image = striped;
		// Bit 2 with 0x200 repeats along x only, from x = 25 and y = 0: one strip of 100*10 = 1000
		// pixels.
		b.css.background_params = 2 | 0x200;
		b.css.background_position_x = 25;
		BufferedImage img = paintBackground(b, new Rectangle(0, 0, 100, 80));
		assertEquals(1000, count(img, GREEN) + count(img, RED));
		// Tiles also run left of the position, at 25, 15 and 5, and on to the right up to 95, each
		// with its red corner.
		assertEquals(RED, rgb(img, 5, 0));
		assertEquals(RED, rgb(img, 95, 0));
		// A small image still waiting to be pretiled is not painted
		assertEquals(0, count(paintImage(striped, 0), GREEN));
	}

	@Test public void repeatedOnePixelImageFillsTheArea() {
		// A 1x1 image fills all 100*80 pixels, even with the params 0 that left the 10x10 image
		// unpainted.
		assertEquals(100 * 80, count(paintImage(solid(1, 1, RED), 0x20), RED));
		assertEquals(100 * 80, count(paintImage(solid(1, 1, RED), 0), RED));
	}

	@Test public void imageIsScaledByTheLayoutZoom() {
		// 512 is twice the 256 of 100%, so the 10x10 image covers 20x20 = 400 pixels.
		layout.zoom = 512;
		assertEquals(20 * 20, count(paintImage(solid(10, 10, GREEN), 3), GREEN));
	}

	@Test public void fixedImageStaysStillWhenThePaneScrolls() {
		Box root = new Box(layout, 200, 300);
		layout.topBox = root;
		root.css.background_image = solid(10, 10, GREEN);
		// Bit 4 ties the image to the pane: placed at 10,10, it shows at pane pixel 10,10 both at
		// scroll 0 and at scroll 150.
		root.css.background_params = 3 | 4 | 0x200 | 0x400;
		root.css.background_position_x = root.css.background_position_y = 10;
		for (int scroll = 0; scroll <= 150; scroll += 150) {
			pane.scrollY = scroll;
			BufferedImage img = paintPane();
			assertEquals(100, count(img, GREEN));
			assertEquals(GREEN, rgb(img, 10, 10));
		}
	}

	@Test public void printModeTilesFixedImageOverThePrintArea() {
		layout.docPane = null;
		layout.inPrintMode = true;
		layout.imageablePrintArea = new Rectangle(0, 0, 50, 40);
		BufferedImage img = paintImage(solid(10, 10, GREEN), 4);
		// The tiles fill exactly the 50x40 print area, up to its last pixel 49,39, and none of the
		// rest of the box.
		assertEquals(50 * 40, count(img, GREEN));
		assertEquals(GREEN, rgb(img, 49, 39));
	}

	// Job 3
	String png(String name, BufferedImage img) throws Exception {
		ImageIO.write(img, "png", new File(tmp.getRoot(), name));
		return name;
	}

	/** Loads url as b's background, in its String form, and waits for the pretiled image. */
	Image loadTiled(String url) throws Exception {
		Box b = new Box(layout, 100, 80);
		b.css.background_image = url;
		b.loadBackgroundImage(layout.doc);
		for (int i = 0; i < 500; i++) {
			Object bg = b.css.background_image;
			// A width of 64 or more marks the pretiled strip rather than the source; 500 polls of
			// 10 ms give up after about 5 s.
			if ((bg instanceof Image) && (((Image)bg).getWidth(null) >= 64)) {
				return (Image)bg;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("not tiled: " + url);
	}

	static int[] pixels(Image img, int w, int h) throws Exception {
		PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
		assertTrue(pg.grabPixels(5000));
		assertEquals(w, pg.getWidth());
		assertEquals(h, pg.getHeight());
		return (int[])pg.getPixels();
	}

	@Test public void loadedSmallImageIsPretiledIntoAStrip() throws Exception {
		BufferedImage src = new BufferedImage(10, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 10; x++) {
				src.setRGB(x, y, x * 20 << 16 | y * 30 << 8 | 0x40);
			}
		}
		// The strip is 70x64, 7 copies across and 8 down, since 70 and 64 are the first multiples
		// of 10 and 8 that reach 64.
		int[] px = pixels(loadTiled(png("small.png", src)), 70, 64);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 70; x++) {
				assertEquals(src.getRGB(x % 10, y % 8), px[y * 70 + x]);
			}
		}
		assertTrue(pane.repaints > 0);
	}

	@Test public void pretiledImagesAreCachedByUrlOutsidePrintMode() throws Exception {
		String red = png("red.png", solid(10, 10, RED));
		// A strip made in print mode is not reused on screen: the next load gives another object.
		layout.inPrintMode = true;
		Image printed = loadTiled(red);
		layout.inPrintMode = false;
		Image first = loadTiled(red);
		assertNotSame(printed, first);
		// Outside print mode, the same URL gives the very same Image again.
		assertSame(first, loadTiled(red));
		// 0xff0000ff is opaque blue in PixelGrabber's ARGB, so blue.png got its own 70x70 strip.
		assertEquals(0xff0000ff, pixels(loadTiled(png("blue.png", solid(10, 10, BLUE))), 70, 70)[0]);
		// Another document of the pilot, in another folder, with its own red.png
		File sub = tmp.newFolder("sub");
		ImageIO.write(solid(10, 10, BLUE), "png", new File(sub, "red.png"));
		// Same pilot, so same ObjectPool; "red.png" here is blue, so the cache tells the two files
		// apart by more than the name.
		layout = new CSSLayout(new DDocument(layout.doc.getPilot(), sub.toURI().toURL()));
		new Pane(layout);
		assertEquals(0xff0000ff, pixels(loadTiled(red), 70, 70)[0]);
	}

	@Test public void imageThatFailsToLoadIsDropped() throws Exception {
		Box b = new Box(layout, 100, 80);
		b.css.background_image_url = "missing.png";
		b.loadBackgroundImage(layout.doc);
		for (int i = 0; (i < 500) && (b.css.background_image != null); i++) {
			Thread.sleep(10);
		}
		assertNull(b.css.background_image);
		b.css.background_image_url = "nosuchscheme:x";
		b.loadBackgroundImage(layout.doc);
		assertNull(b.css.background_image);
	}

	// Job 4
	BufferedImage paintBorders(Box b) {
		BufferedImage img = new BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_RGB);
		b.paintBorders(img.getGraphics(), new Rectangle(0, 0, b.width, b.height), 0, 0, b.width, b.height,
			true, true, true, true);
		return img;
	}

	@Test public void bordersAreSolidDottedOrDashed() {
		Box b = new Box(layout, 40, 30);
		CSSAttribs c = b.css;
		c.border_top_style = 148;
		c.border_right_style = 149;
		c.border_bottom_style = c.border_left_style = 150;
		// At width 2, style 148 draws 2-pixel dots and 149 draws 6-pixel dashes, each followed by
		// a 2-pixel gap from 0, as CSSUtil.drawStyledLine does.
		c.border_top_width = c.border_right_width = c.border_bottom_width = c.border_left_width = 2;
		c.border_top_color = c.border_right_color = c.border_bottom_color = c.border_left_color = Color.red;
		BufferedImage img = paintBorders(b);
		assertEquals(RED, rgb(img, 5, 1));
		assertEquals(0, rgb(img, 6, 1));
		assertEquals(RED, rgb(img, 39, 5));
		// The right dash covers rows 0..5 of columns 38-39; rows 6-7 are a gap.
		assertEquals(0, rgb(img, 38, 6));
		assertEquals(0, rgb(img, 39, 7));
		// Style 150 is solid: 80 red pixels in the bottom two rows and 60 in the left two columns.
		assertEquals(40 * 2, count(img.getSubimage(0, 28, 40, 2), RED));
		assertEquals(30 * 2, count(img.getSubimage(0, 0, 2, 30), RED));
	}

	@Test public void borderColoursFallBackBevelAndMitre() {
		Box parent = new Box(layout, 40, 30), b = new Box(layout, 40, 30);
		b.setParentBox(parent);
		parent.css.background_color = new Color(100, 100, 100);
		b.css.color = Color.blue;
		CSSAttribs c = b.css;
		c.border_top_width = c.border_right_width = c.border_bottom_width = c.border_left_width = 4;
		c.border_top_style = 155;
		c.border_top_color = Color.red;
		c.border_left_style = 154;
		c.border_right_style = 150;
		c.border_bottom_style = 150;
		c.border_bottom_color = CSSAttribs.COLOR_TRANSPARENT;
		BufferedImage img = paintBorders(b);
		// The top's red at style 155 comes out lighter, 255,128,128; the uncoloured left at 154
		// takes the parent's 100,100,100 background, darkened to 70,70,70.
		assertEquals(0xff8080, rgb(img, 20, 0));
		assertEquals(0x464646, rgb(img, 0, 10));
		// The right side, also uncoloured, at 150 takes the box's own colour; the transparent
		// bottom stays black.
		assertEquals(BLUE, rgb(img, 39, 10));
		assertEquals(0, rgb(img, 20, 29));
		// Corners: column i of a side starts i rows down the top border
		assertEquals(0x464646, rgb(img, 0, 0));
		// Left column 3 is top colour down to row 2 and left colour from row 3; column 36, the
		// right side's fourth from the edge, is blue from row 3.
		assertEquals(0xff8080, rgb(img, 3, 2));
		assertEquals(0x464646, rgb(img, 3, 3));
		assertEquals(BLUE, rgb(img, 36, 3));
		// Sides of width 0 beside a top border draw nothing
		Box t = new Box(layout, 40, 30);
		// With no border colour the top takes css.color, and style 0 still paints 40 by 2 pixels.
		t.css.color = Color.red;
		t.css.border_top_width = 2;
		assertEquals(40 * 2, count(paintBorders(t), RED));
	}

	// Job 5
	@Test public void visibilityIsSetInStyleAndDynamicStyles() {
		Box b = new Box(layout, 10, 10);
		b.node = new DNode();
		b.dynamic = 1;
		CSSAttribs set = new CSSAttribs(), unset = new CSSAttribs();
		set.misc = 0x20;
		// Entries for b's node: a style with the visibility bit, a null slot, and one without the
		// bit.
		layout.dynamicStyles.put(b.node, new CSSAttribs[] {set, null, unset});
		b.css.misc = 0x20;
		// Bit 0 is set in b's style and in each dynamic style holding 0x20; the other entries are
		// skipped.
		b.propagateVisibility((short)1, true);
		assertEquals(0x21, b.css.misc);
		assertEquals(0x21, set.misc);
		assertEquals(0, unset.misc);
		assertTrue(b.setVisibility((short)0));
		assertEquals(0x20, b.css.misc);

		Box plain = new Box(layout, 10, 10);
		plain.dynamic = 1;
		assertFalse(plain.setVisibility((short)1));
		assertEquals(0, plain.css.misc);
	}

	@Test public void zIndexTestHidesBoxesBelowTheBody() {
		Box root = new Box(layout, 10, 10), body = new Box(layout, 10, 10), b = new Box(layout, 10, 10);
		root.first = body;
		layout.topBox = root;
		// Name id 13 on the root's first child brings that child's z-index into the complete test;
		// with 12 the box shows again.
		body.element = new DElement(13);
		body.css.z_index = 5;
		b.css.z_index = 2;
		assertTrue(b.checkIfVisible());
		CSSBox.doCompleteZIndexTest = true;
		try {
			// A z-index of 2, below the body's 5, hides the box; an equal 5 does not.
			assertFalse(b.checkIfVisible());
			b.css.z_index = 5;
			assertTrue(b.checkIfVisible());
			b.css.z_index = 2;
			body.element = new DElement(12);
			assertTrue(b.checkIfVisible());
		} finally {
			CSSBox.doCompleteZIndexTest = false;
		}
	}

	// Job 6
	@Test public void boxTreeFindsPositionsAndForwardsChanges() {
		final int[] mask = {0};
		// Only the root records the mask, so the child's call was forwarded up.
		Box root = new Box(layout, 10, 10) {
			void applyDynamicStyle(int dynamicMask) { mask[0] = dynamicMask; }
		};
		Box child = new Box(layout, 10, 10);
		child.setParentBox(root);
		root.ox = 5;
		root.oy = 7;
		child.ox = 10;
		child.oy = 20;
		// Starting from 1,1, each method adds the child's and the root's offsets: 1+10+5 = 16 and
		// 1+20+7 = 28.
		Point[] p = {new Point(1, 1), new Point(1, 1), new Point(1, 1), new Point(1, 1)};
		child.findAbsolutePosition(p[0]);
		child.findAbsPos(p[1]);
		child.findAbsolutePosition_int(p[2]);
		child.findBoundingBoxForPrinting(p[3]);
		for (int i = 0; i < 4; i++) {
			assertEquals(new Point(16, 28), p[i]);
		}
		// getBoxAt returns the child and sets the point to 3,4.
		assertSame(child, child.getBoxAt(3, 4, p[0]));
		assertEquals(new Point(3, 4), p[0]);
		root.minWidth = child.minWidth = 9;
		child.invalidate();
		assertEquals(0, root.minWidth + child.minWidth);
		child.applyDynamicStyle(6);
		assertEquals(6, mask[0]);
	}

	@Test public void boxTreeReflowsRepaintsAndDisposes() {
		Box root = new Box(layout, 100, 50), child = new Box(layout, 10, 10);
		child.setParentBox(root);
		layout.topBox = root;
		// The reflow reaches the top box, which is laid out at the pane's width of 200, and one
		// repaint is asked for.
		child.reqReflow();
		assertEquals(200, root.laidOutAt);
		assertEquals(1, pane.repaints);
		child.reqRepaint();
		assertEquals(2, pane.repaints);

		root.css.background_color = Color.red;
		// Scrolled 50 to the right, the 100x50 root covers pane columns 0..49: 50*50 red pixels.
		pane.scrollX = 50;
		BufferedImage img = paintPane();
		assertEquals(50 * 50, count(img, RED));

		assertTrue(child.toString().endsWith("[NoNode]"));
		child.node = new DNode();
		assertTrue(child.toString().endsWith("[" + child.node + "]"));
		// After dispose, no repaint reaches the pane, the parent is gone, and imageUpdate returns
		// false, which asks AWT for no more updates.
		child.dispose();
		child.reqRepaint();
		assertEquals(2, pane.repaints);
		assertNull(child.getParentBox());
		assertFalse(child.imageUpdate(solid(1, 1, RED), 0, 0, 0, 1, 1));
	}

	// Job 7
	@Test public void lineMetricsAndLengths() {
		long packed = CSSBox.wrapDescentAscent(-3, 12, 40);
		assertEquals(-3, CSSBox.unwrapDescent(packed));
		assertEquals(12, CSSBox.unwrapAscent(packed));
		assertEquals(40, CSSBox.unwrapLineHeight(packed));
		assertEquals(-1, CSSBox.unwrapLineHeight(CSSBox.wrapDescentAscent(0, -1, 0xffff)));
		// Flag 3 has bit 2, so 50 is a percentage of 300, giving 150; flag 1 lacks the bit, so 50
		// stays 50.
		assertEquals(150, CSSBox.getValueOrPercentage(3, 2, 50, 300));
		assertEquals(50, CSSBox.getValueOrPercentage(1, 2, 50, 300));
		// -123456 comes back unchanged even with the bit set.
		assertEquals(-123456, CSSBox.getValueOrPercentage(2, 2, -123456, 300));
	}

	// Job 8: the settings are read when CSSBox is loaded, so each is read by a new loader
	static Object setting(String property, String value, String field) throws Exception {
		URL classes = CSSBox.class.getProtectionDomain().getCodeSource().getLocation();
		System.setProperty("ice.pilots.html4." + property, value);
		// With the platform loader as parent, CSSBox is not found above this loader, so it defines
		// its own copy, whose static setup reads the property.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
			Field f = Class.forName(CSSBox.class.getName(), true, loader).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} finally {
			System.clearProperty("ice.pilots.html4." + property);
		}
	}

	@Test public void settingsComeFromSystemProperties() throws Exception {
		// 100 comes out as 32 and -5 as 0; 7 stays 7, and the unparsable "seven" gives 32.
		assertEquals(32, setting("tileOptThreshold", "100", "tileOptThreshold"));
		assertEquals(0, setting("tileOptThreshold", "-5", "tileOptThreshold"));
		assertEquals(7, setting("tileOptThreshold", "7", "tileOptThreshold"));
		assertEquals(32, setting("tileOptThreshold", "seven", "tileOptThreshold"));
		assertEquals(true, setting("printBackgrounds.iTextMode", "true", "useITextBackgrounds"));
		// Case is ignored, as in Defs.booleanProperty; "yes" is neither true nor false and gives
		// false.
		assertEquals(true, setting("doZIndexTest", "TRUE", "doCompleteZIndexTest"));
		assertEquals(false, setting("doZIndexTest", "yes", "doCompleteZIndexTest"));
	}
}
