package ice.pilots.html4;

import ice.util.Defs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

abstract class CSSBox implements ImageObserver, HighlightListener
{
	static final int BOX_INLINE = 0;
	static final int BOX_BLOCK = 1;
	static final int BOX_FLOAT_PLACEHOLDER = 2;

	static final int BOX_DEFAULT = 3;
	
	// Unique id for each instance of this (and extended) class
	protected static int idCounter = 0;
	protected int boxId;

	protected CSSLayout cssLayout;
	protected CSSBox parentBox;
	protected CSSBox next;	// next sibling
	protected DElement element;
	static int debugFlag;

	/** Max tile size to check */
	private static final int tileOptMaxSize = 64;

	/** Size of image that makes worth checking for tiling (default 32) */
	private static int tileOptThreshold;

	/** Transparent tiling flag, can be useful for printing using 2D printing 
	    mode since it saves memory. When false, normal tiling is used. */
	private static boolean useTransparentTiling = true;

	/** Use iTextPDF mode for printing. Will replicate iText check for font, images 
	 * and increase chances of wrong characters being printed. By default false */
	private static boolean useITextBackgrounds = false;
	
    static {
		// The threshold is clamped to 0..32. Only images smaller than it in some direction get
		// pretiled, so it stays below tileOptMaxSize (64).
		tileOptThreshold = Defs.intProperty("ice.pilots.html4.tileOptThreshold", 32);		
		if (tileOptThreshold < 0) {
			tileOptThreshold = 0;
		} else if (tileOptThreshold > 32) {
			tileOptThreshold = 32;
		}
		
		//Check the value set for property
		useITextBackgrounds = Defs.booleanProperty("ice.pilots.html4.printBackgrounds.iTextMode", false);
    }

	/**
	 * Dynamic flag. 0 means not dynamic, greater than zero is dynamic.
	 */
	byte dynamic = 0;
	
	protected CSSBox(DElement e, CSSAttribs css, CSSLayout cssLayout)
	{
		this.element = e;
		this.css = css;
		this.cssLayout = cssLayout;
		// Pre-increment, so the first id is 1.
		this.boxId = ++idCounter;
	}

	protected CSSBox(CSSLayout cssLayout) {
		this(null, null, cssLayout);
	}

	void dispose() {
		parentBox = null;
		cssLayout = null;
		next = null;
	}

	protected final boolean setVisibility(short vis) {
		if (dynamic > 0) {
			CSSAttribs[] styles = (CSSAttribs[])cssLayout.dynamicStyles.get(this.getDomNode());
			if (styles != null) {
				for (int i=0 ; i<styles.length; i++) {
					CSSAttribs att = styles[i];
					if (att != null) {
						// Styles registered for this node in dynamicStyles receive the same
						// visibility bit, so later style switches keep it.
						if ((att.misc & 0x20) != 0) {
							att.misc &= ~1; // Clean
							att.misc |= vis & 1;
						}
					}
				}
			}
		}

		// Bit 0x20 marks visibility as set in this style, and bit 0 holds the value. A false
		// return lets the caller propagate the change to the parent.
		if ((css.misc & 0x20) == 0) {
			// Visibility has not been set in this style, maybe the parent has it? Let it propagate
			return false;
		} else {
			css.misc &= ~1; // Clean
			css.misc |= vis & 1;
			return true;
		}
	}

	/**
	 * Return CSSAttribs 
	 * @return css style
	 */
	public CSSAttribs getCSSAttribs()
	{
		return css;
	}
		
	void propagateVisibility(short vis, boolean first) {
		// Can be overrided by children
		if (first) {
			setVisibility(vis);		
		}
	}

	void notifyChildrenGenerated()
	{
	}

	CSSBox getLast()
	{
		return null;
	}

	void setParentBox(CSSBox parentBox) {
		this.parentBox = parentBox;
	}

	final CSSBox getParentBox() {
		return parentBox;
	}
	
	CSSBox getFirstChild()
	{
		return null;
	}
	
	int getType()
	{
		return BOX_DEFAULT;
	}

	/**
	 * Clears minWidth on this box and every ancestor up to the root.
	 */
	void invalidate() {
		CSSBox box = this;
		while (box != null) {
			box.minWidth = 0;
			box = box.parentBox;
		}
	}

	public void highlightArea(int startOffset, int endOffset) {}

	public void clearHighlights() {}
	
	CSSBox getBoxAt(int rx, int ry, Point xy) {
		xy.x = rx;
		xy.y = ry;
		return this;
	}

	// Traverses the box tree TOWARDS the Root
	// The tree is already built/layed-out
	void applyDynamicStyle(int dynamicMask) {
		// The base class forwards the style change to the parent.
		if (parentBox != null) {
			parentBox.applyDynamicStyle(dynamicMask);
		}
	}

	/**
	 * Adds ox/oy of each box up to the root. The caller seeds xy with the starting offset.
	 */
	void findAbsolutePosition(Point xy) {
		xy.x += ox;
		xy.y += oy;
		if (parentBox != null) {
			parentBox.findAbsolutePosition(xy);
		}
	}

	protected void findAbsPos(Point p) {
		findAbsolutePosition(p);
	}

	void findAbsolutePosition_int(Point xy) {
		findAbsolutePosition(xy);
	}

	void findBoundingBoxForPrinting(Point xy) {
		xy.x += ox;
		xy.y += oy;
		if (parentBox != null) {
			parentBox.findBoundingBoxForPrinting(xy);
		}
	}
	
	// Find bounding Box from root to this, and including Z-order stuff
	void findBoundingBox(Rectangle rect) {

	}

	DNode getDomNode() {
		return null;
	}

	CSSAttribs css;

	int ox;
	int oy;
	
	int width;
	int height;
	int minWidth;
	int maxWidth;

    // Number of line-breaks
    int numBreaks;

    // Total (natural) length of text
    int totalWidth;
	
	protected int _startingCharOffset;
	protected int _startingWordOffset;
	protected int _startingSentenceOffset;
	
	int calcBreaks() {
		return 0;
	}
	
	int getBreaks(int[] intArray, int bd) {
		return 0;		
	}

	long getChunkDescentAscent(int startOffset, int lengthVal, LineBox defLineBox) {
		return 0L;
	}

	void paintChunk(Graphics g, int offset, int top, LineBox defLineBox, int descent) {

	}

	int getCount(int offset1, Point counterOut) {
		return 0;
	}

	String getText(int start, int count, AccessPosition accPos) {
		return null;
	}
	
	CSSBox findChildByIndex_r(int index, int level, Point resOut) {
		return null;
	}
	
	int getStartingCharacterOffset() {
		return -1;
	}

	/**
	 * Computes the minimum and maximum widths of the box.
	 * The maximum width is the width the box would be if 
	 * it had useless large cms and maxcms.
	 * These widths will be used in the layout method to decide how 
	 * big each of the surronding box's children will be.
	 *
	 * This method should also figure out setting preferences that would
	 * have an effect on displaying the contents of the box,
	 * i.e., for inherit fonts.
	 */
    void calcMinMaxWidths() {
	}

	/**
	 * The actual layout function for this box. 
	 * This is where the preferred or minimum
	 * size of every child box gets set, and their positions are
	 * figured out. This method will recursivly call the layout methods
	 * for any of it's children.
	 * 
	 * The FloatManager will be set to null in two places - where
	 * a box can either accept floatable children, or can 
	 * accept child boxes that are not floatable (since the
	 * box will already completely contain all of the floats)
	 */
	void layout(int parentWidth, int headRoom, FloatManager fm) {

	}

	void paint(Graphics g) {}

        CSSBox addChild(CSSBox childBox) {
	       return this;
	}

	void reqReflow() {
		cssLayout.refresh();
	}

	void reqRepaint() {
		// Repainting is skipped when the box is disposed or there is no pane.
		if ((cssLayout != null) && (cssLayout.docPane != null)) {
			cssLayout.docPane.reqRepaint();
		}
	}

	//=========================================================
	// toString()
	//=========================================================
	public String toString() {
		DNode dn = getDomNode();
		String id = "NoNode";
		if (dn != null) {
			id = dn.toString();
		}
		return super.toString() + "["+id+"]";
	}

	//=====================================================
	// Painting Utilities
	//=====================================================
    protected void paintBackground(Graphics g, Rectangle pi, int x1, int y1, int w, int h, int documentLoc) {
        boolean drawBackgroundColorWhite = false;

		Color col = css.background_color;
		Image bg = null;
		if (css.background_image instanceof Image) {
			bg = (Image)css.background_image;
		}

		// The root box takes over its first child's background color and image, and clears them on
		// the child so they are painted once. These writes persist, so later paints see the root's
		// own values.
		if ((cssLayout.topBox == this) && (col == null)) {
			// Sometimes the root (HTML or BODY) has a background color, other times an image. 
			// In order to avoid painting a background (with a whole image, bg.gif - 501x464) two 
			// times (once because it is the first child of of the root and the oder because its 
			// parent - the root), the bg color or img may have ended in the root itself.
			CSSBox child = getFirstChild();
			if (child != null) {
				if (bg == null) {
					// Try stealing the image of the child box(if any)
					Object o = child.css.background_image;
					if (o instanceof Image) {
						bg = (Image)o;
						child.css.background_image = null;
						css.background_params = child.css.background_params;
						
						ThePilot.prepareImage(bg, this);
						css.background_image = bg;
					}
				}
				col = child.css.background_color;
				child.css.background_color = null;
			}
			if (col == null) {
				// Last resource - default white background, which is not filled
				drawBackgroundColorWhite = true;
				col = Color.white;
			}
			css.background_color = col;
		} 

		if ((bg == null) && (col == null)) {
			return;
		}
		int origW = w, origH = h;

		// Clip 'start' params for BG - NEVER modify x,y parameters
		// -x1 because coordinates are when scrolling!
		int bgCut = pi.x - x1;
		// Trims the painted area to the clip. With pi.x=100, pi.width=50, x1=80 and w=100, the cut
		// is 20: w becomes 80, x1 becomes 100, and w is then limited to 50. origW and origH keep
		// the untrimmed size for image placement.
		if (bgCut > 0) { // If BG out of clip -> don't paint
			w -= bgCut;
			x1 = pi.x;
			if (pi.width < w) {
				w = pi.width;
			}
		} else { // If dest out of clip -> clip dest
			if (pi.width +bgCut < w) {
				w = pi.width + bgCut;
			}
		}
		bgCut = pi.y - y1;
		if (bgCut > 0) {
			h -= bgCut;
			y1 = pi.y;
			if (pi.height < h) {
				h = pi.height;
			}
		} else {
			if (pi.height +bgCut < h) {
				h = pi.height + bgCut;
			}
		}
		if ((w <= 0) || (h <= 0)) {
			return;
		}

		if (col != null) {
			g.setColor(col);
			if (useITextBackgrounds) {
				// Must adjust background so white paint doesn't eat text (mixing background and labels)
				// when converting to PDF using iText (used by J2EE containers)
				g.fillRect(x1-1, y1-1, w, h);
			} else if (!drawBackgroundColorWhite) {
				g.fillRect(x1, y1, w, h);
			}
		}


		if (bg == null) {
			return;
		}
		setImageForBackground(g, bg);

		paintBackgroundImage(g, bg, origW, origH, x1, y1, w, h, documentLoc);
	}
    
	private void paintBackgroundImage(Graphics g, Image bg, int origW, int origH, int x1, int y1, int w,
			int h, int documentLoc) {
		// Here we are quite sure bg has image decoder (observer)

		// Use page tiling for images smaller than threshold size (0..32)
		// Use acceleratedDRAW whenever possible (backgroun_position other than 0)

		boolean printacc = (bg.getAccelerationPriority() == 0.99F);
		int ibgWidth = bg.getWidth(this);
		int ibgHeight = bg.getHeight(this);

		if ((ibgWidth < 1) || (ibgHeight < 1)) {
			return;
		}

		boolean tilex = (0 == (this.css.background_params&1));
		boolean tiley = (0 == (this.css.background_params&2));

		// A small image with background_params still 0 is not painted. Pretiling sets bit 8 in
		// background_params, so the image is drawn once the tiled version replaces it. A 1x1
		// image is never pretiled and is stretched below.
		if (!((ibgWidth >= CSSBox.tileOptThreshold) && (ibgHeight >= CSSBox.tileOptThreshold)) && this.css.background_params == 0
				&& ((ibgWidth != 1) || (ibgHeight != 1))) {
			// Avoid not-optimal tiling
			return;
		}

		if (((ibgWidth == 1) && (ibgHeight == 1)) && ((tilex) && (tiley))) {
			// Don't repeat. Stretch the one pixel over the area
			g.drawImage(bg, x1, y1, x1+w, y1+h, 0, 0, 1, 1, this);
			return;
		}

		int bgWidth = ibgWidth;
		int bgHeight = ibgHeight;

		int zoom = cssLayout.getLayoutZoom();
		// Zoom is fixed point with 256 meaning 100%. A 40 px image at zoom 384 becomes 60 px. The
		// results are clamped to at least 1 below, so the modulo at the tiling start never divides
		// by zero.
		bgWidth = (bgWidth * zoom)>>8;
		bgHeight = (bgHeight * zoom)>>8;

		if (bgWidth == 0) {
			bgWidth = 1;
		}
		if (bgHeight == 0) {
			bgHeight = 1;
		}

		int winWidth = origW;
		int winHeight = origH;
		boolean fixed = ((this.css.background_params&4) != 0) && (cssLayout.docPane != null);
		if (fixed) {
			winWidth = cssLayout.docPane.getPaneWidth();
			winHeight = cssLayout.docPane.getPaneHeight();
		}

		int posx = 0;
		int posy = 0;

		// Keyword positioning overrides numeric offsets and defaults to centered. The later checks
		// win: if both 0x100 and 0x10 are set, the image is right-aligned.
		if ((this.css.background_params&0x1f0) > 0) {
			// Center, top, bottom, left or right can be used in this case in Background-
			// Position. Consider these values and skip other pos values
			// Default position is centered
			posx = (winWidth/2)-(bgWidth/2);
			posy = (winHeight/2)-(bgHeight/2);

			if ((this.css.background_params&0x100) > 0) {
				posx = 0;
			}

			if ((this.css.background_params&0x10) > 0) {
				posx = winWidth - bgWidth;
			}

			if ((this.css.background_params&0x40) > 0) {
				posy = 0;
			}

			if ((this.css.background_params&0x80) > 0) {
				posy = winHeight - bgHeight;
			}
		} else {
			if ((this.css.background_params & 0x200) > 0) {
				if ((this.css.percentage_flag & 1) > 0) {
					// The percentage applies to the free space. At 50%, a 200 px window and a 40
					// px image give 80, which centers the image.
					posx = (winWidth-bgWidth) * this.css.background_position_x / 100;
				} else {
					posx = this.css.background_position_x;
				}
			}
			if ((this.css.background_params & 0x400) > 0) {
				if ((this.css.percentage_flag & 2) > 0) {
					posy = (winHeight-bgHeight) * this.css.background_position_y / 100;
				} else {
					posy = this.css.background_position_y;
				}
			}
		}

		// Clip before all the background image tiling. Otherwise
		// whole image is drawn to graphics screen and takes
		// time
		Rectangle pageBorders;
		if (!cssLayout.inPrintMode) {
			pageBorders = new Rectangle(cssLayout.docPane.getScrollX(),
					cssLayout.docPane.getScrollY(),
					cssLayout.docPane.getPaneWidth(),
					cssLayout.docPane.getPaneHeight());
		} else {
			pageBorders = cssLayout.imageablePrintArea;
		}
		// Calculate full page scroll
		int counterUpTo_Width = 0;
		int counterUpTo_Height = 0;

		// With bit 4 set, the image is positioned against the viewport. Subtracting the box's
		// absolute position, taken relative to the scroll, keeps it still while scrolling, and
		// tiling then spans the whole document.
		if ((this.css.background_params & 4) != 0) {
			int scrollX = 0;
			int scrollY = 0;
			if ((cssLayout != null) && (cssLayout.docPane != null)) {
				scrollX = cssLayout.docPane.getScrollX();
				scrollY = cssLayout.docPane.getScrollY();
			}

			// On scroll up, ox/oy = 0
			// On scroll 1400, ox = 0. [offset drops because oy drops and the absTop (scroll) is > ox]
			// On layout - base on scroll
			// On bounding box, also check boundaries
			// On paint, also check entries boundaries
			cachedPoint.x = -scrollX; cachedPoint.y = -scrollY - documentLoc;
			findAbsolutePosition(cachedPoint);
			posx -= cachedPoint.x;
			posy -= cachedPoint.y;
			if (cssLayout.docPane != null) {
				counterUpTo_Width = cssLayout.docPane.getDocWidth();
				counterUpTo_Height = cssLayout.docPane.getDocHeight();
			}  else if ((cssLayout.docPane == null) && (cssLayout.inPrintMode)) {
				counterUpTo_Width = cssLayout.imageablePrintArea.width;
				counterUpTo_Height = cssLayout.imageablePrintArea.height;
			}
		} else {
			counterUpTo_Width = winWidth;
			counterUpTo_Height = winHeight;
		}

		// Should tile ? If image > actual window -> no need to tile
		int rendy = posy;
		int rendx = posx;

		if (tilex) {
			// Starts the first tile at or left of 0 so the repeats cover from the left edge. posx
			// 25 with bgWidth 10 gives -5, and posx -25 gives -15.
			rendx = posx % bgWidth - bgWidth;
		}
		if (tiley) {
			rendy = posy % bgHeight - bgHeight;
		}
		// Intersects the current clip with the box area (0,0,origW,origH) so the tiles cannot
		// spill outside it. The old clip is restored after the loop.
		Rectangle oldRect = g.getClip().getBounds();
		Graphics newG = g.create(0,0,origW,origH);
		Rectangle newRect = newG.getClip().getBounds();
		newG.dispose();
		g.setClip(newRect);
		
		Rectangle tileRect;
		while (rendy < counterUpTo_Height) {
			int initrendx = rendx;
		    while (rendx < counterUpTo_Width) {
		        // The acceleration mark is reapplied for every tile.
		        if (printacc) {
		        	// This seems very important, otherwise the image is not rendered at first time on printer 
		        	setImageForBackground(g, bg);
		        }
		        // In iText print mode, tiles that fall outside pageBorders are skipped.
		        if (useITextBackgrounds && (tilex || tiley) && 
					cssLayout.inPrintMode) {
					// Dont print the tiled image if box is placed out of printable area else a 
					// JVM will eat CPU and memory
					tileRect = new Rectangle(rendx, rendy, bgWidth, bgHeight);
					if (tileRect.intersects(pageBorders)) {
						if (zoom != 256) {
							g.drawImage(bg, rendx, rendy, bgWidth, bgHeight, this);
						} else {
							g.drawImage(bg, rendx, rendy, this);
						}
					}
				} else {
					if (zoom != 256) {
						g.drawImage(bg, rendx, rendy, bgWidth, bgHeight, this);
					} else {
						g.drawImage(bg, rendx, rendy, this);
					}
				}
		        rendx += bgWidth;
		        if (!tilex) {
		        	break;
		        }
		    }

		    rendx = initrendx;
	        rendy += bgHeight;
	        if (!tiley) {
	        	break;
	        }
		}
		g.setClip(oldRect);
	}
	
	private void setImageForBackground(Graphics g, Image image) {
		// For the two Graphics classes named here, the image is tagged with acceleration priority
		// 0.99. paintBackgroundImage reads that value back as printacc.
		if (("coldfusion.presentation.PPGraphics2D").equalsIgnoreCase(g.getClass().getName()) ||
			("org.apache.poi.hslf.model.PPGraphics2D").equalsIgnoreCase(g.getClass().getName())) {
			image.setAccelerationPriority(0.99F);
		}
	}
	
	void loadBackgroundImage(DDocument doc) {
		String url = css.background_image_url;

		if (url == null) {
			if (css.background_image instanceof String) {
				url = (String)css.background_image;
				// The tiled image cache is keyed by background_image_url
				css.background_image_url = url;
			} else {
				url = "";
			}
		}
		String loadurl = doc.resolveUrl(url);

		Image bg = doc.getPilot().objectPool.loadImage(loadurl);
		css.background_image = bg;

		if (bg != null) {
			if (ThePilot.prepareImage(bg, this)) {
				// When prepareImage reports the image ready, no further callback is expected. The
				// ALLBITS update is replayed by hand so tiling and repaint still run.
				imageUpdate(bg, ImageObserver.ALLBITS, 0, 0, -1, -1);
			}
		}
	}
	
	// ImageObserver
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		if (cssLayout == null) {
			return false;
		}

		// With no pane and no print job, returning false stops further updates.
		if ((cssLayout.docPane == null) && !(cssLayout.inPrintMode)) {
			// Seems window was closed: ignore anything
			return false;
		}
		// Only updates for the image that is currently the background are handled.
		if (((flags & (ImageObserver.ABORT|ImageObserver.ERROR)) == 0) &&
			(css.background_image == img)) {

			boolean allBits = ((flags & ImageObserver.ALLBITS) != 0);
			boolean frameBits = ((flags & ImageObserver.FRAMEBITS) != 0);
			
			// Partial updates return true so the observer keeps receiving updates.
			if (!allBits && !frameBits) {
				return true;
			}
			boolean wasTiled = false;
			if (css != null) {
				wasTiled = pretileImage(img, css.background_image_url);
			}
			if (!wasTiled) {
				reqRepaint();
			}
			// Further frames are requested only when animation is on and the image was not tiled.
			if (frameBits && cssLayout.doImageAnimation && !wasTiled && (css.background_image != null)) {
				return true;
			}
			return false;
		} else {
			if (css != null) {
				css.background_image = null;
				reqRepaint();
			}
			return false;
		}
	}

	/*
	 * Return true if tiling happened for this image.
	 */
	private boolean pretileImage(Image image, String url) {

		final int ibgWidth = image.getWidth(null);
		final int ibgHeight = image.getHeight(null);

		// The size may not be known yet. In that case nothing is tiled and the caller repaints
		// normally.
		if ((ibgWidth <= 0) || (ibgHeight <= 0)) {
			return false;
		}

		if ((ibgWidth == 1) && (ibgHeight == 1)) {
			return false;
		}

		if ((ibgWidth >= CSSBox.tileOptThreshold) && (ibgHeight >= CSSBox.tileOptThreshold)) {
			// Image is already big enough
			return false;
		}

		int tilex = 1;
		int tiley = 1;
		boolean noRepeatX = (this.css.background_params & 1) != 0;
		boolean noRepeatY = (this.css.background_params & 2) != 0;

		if (ibgWidth < CSSBox.tileOptMaxSize) {
			if (!noRepeatX) {
				// Ceiling division, so the repeated width reaches at least tileOptMaxSize. A width
				// of 10 gives (64+9)/10 = 7 copies, which is 70 pixels.
				tilex = (CSSBox.tileOptMaxSize + ibgWidth - 1) / ibgWidth;
			}
		}

		if (ibgHeight < CSSBox.tileOptMaxSize) {
			if (!noRepeatY) {
				tiley = (CSSBox.tileOptMaxSize + ibgHeight - 1) / ibgHeight;
			}
		}

		if ((tilex == 1) && (tiley == 1)) {
			return false;
		}

		final int countx = tilex;
		final int county = tiley;

		// The pool is the pilot's, so the key holds the URL resolved against this document. The
		// repeat counts are part of the key, so one URL tiled with different counts gets
		// separate cache entries.
		final String cacheKey = cssLayout.doc.resolveUrl(url)+'_'+tilex+'_'+tiley;
		Image tiledImage = cssLayout.doc.getPilot().objectPool.getTiledImage(cacheKey);
		if (tiledImage != null) {

			css.background_image = tiledImage;
			css.background_params |= 8;

		} else {

			if (useTransparentTiling) {
				// This method shouldn't be used when drawing in Graphics object. Only
				// print methods should use this method
				PixelGrabber pg = new PixelGrabber(image, 0, 0, ibgWidth, ibgHeight, false) {
					public void abortGrabbing() {
						super.abortGrabbing();
						transparentTilingImpl(null, null, ibgWidth, ibgHeight, countx, county);
					}
					public void imageComplete(int status) {
						super.imageComplete(status);
						if ((status == ImageConsumer.IMAGEERROR) ||
							(status == ImageConsumer.IMAGEABORTED)) {
							transparentTilingImpl(null, null, ibgWidth, ibgHeight, countx, county);
						} else {
							transparentTilingImpl(getPixels(), getColorModel(), ibgWidth, ibgHeight, countx, county);
						}

						// Tiled images are cached only outside print mode.
						if ((cssLayout != null) && !(cssLayout.inPrintMode)) {
							cssLayout.doc.getPilot().objectPool.addTiledImageToCache(cacheKey, (Image)css.background_image);
						}
					}
				};

				pg.startGrabbing();
				return true;
			}
			
			// This path runs only when transparent tiling is off, and it needs a docPane to create
			// the image.
			Image tileImage = cssLayout.docPane.createImage(tilex*ibgWidth, tiley*ibgHeight);
			Graphics tileG = tileImage.getGraphics();
			try {
				for (int row=0; row<tiley; row++) {
					for (int col=0; col<tilex; col++) {
						tileG.drawImage(image, col*ibgWidth, row*ibgHeight, null);
					}
				}
			} finally {
				tileG.dispose();
			}

			css.background_params |= 8;
			css.background_image = tileImage;
		}

		reqRepaint();
		return true;
	}

    void transparentTilingImpl(Object pix, ColorModel mod, int ibgWidth, int ibgHeight, int tilex, int tiley) {

		// Without pixels or a color model, the background image is dropped.
		if ((pix == null) || (mod == null)) {
			css.background_image = null;
			reqRepaint();
		} else {
			// The destination row stride is ibgWidth*tilex. Each source row goes to the start of
			// its destination row and is repeated across it. Then the whole band of ibgHeight rows
			// is repeated tiley times. A 10x8 image with tilex 7 and tiley 8 becomes 70x64.
			int len = ibgWidth*ibgHeight*tilex*tiley;
			Object dPixels;
			if (pix instanceof byte[]) {
				dPixels = new byte[len];
			} else {
				dPixels = new int[len];
			}
			
			for (int i=0; i!=ibgHeight; i++) {
				System.arraycopy(pix,
						i*ibgWidth,
						dPixels, i*ibgWidth*tilex, ibgWidth);
				CSSBox.tileBlock(dPixels, i*ibgWidth*tilex, ibgWidth, tilex);
			}
			CSSBox.tileBlock(dPixels, 0, ibgHeight*ibgWidth*tilex, tiley);

			MemoryImageSource mis;
			if (pix instanceof byte[]) {
				mis = new MemoryImageSource(ibgWidth*tilex, ibgHeight*tiley, mod, (byte[])dPixels, 0, ibgWidth*tilex);
			} else {
				mis = new MemoryImageSource(ibgWidth*tilex, ibgHeight*tiley, mod, (int[])dPixels, 0, ibgWidth*tilex);
			}
			Image img = Toolkit.getDefaultToolkit().createImage(mis);

			css.background_params |= 8;
			css.background_image = img;
			reqRepaint();
		}
	}
		
	// Repeats the first block of 'width' elements 'scale' times by doubling copies
	private final static void tileBlock(Object pixels, int offset, int width, int scale) {
		// Copies the first block of 'width' elements by doubling: 1, 2, 4... copies. The final
		// copy fills the remainder. With width 4 and scale 5, it copies 4 elements to +4, then 8
		// to +8, then 4 to +16, giving 20 elements. Source and destination never overlap. With
		// scale 1, nothing is copied.
		int i;
		for (i=1; (i*2)<=scale; i*=2) {
			System.arraycopy(pixels, offset, pixels, offset+width*i, width*i);
		}
		System.arraycopy(pixels, offset, pixels, offset+width*i, width*(scale-i));
	}

	/**
	 * Paint borders
	 */
    protected void paintBorders(Graphics g, Rectangle pi, int x1, int y1, int w, int h, boolean top, 
			boolean bottom, boolean left, boolean right) {
		if (top && (y1+css.border_top_width> pi.y) && (y1 < pi.y+pi.height)) {
			// First paint top 
			Color col = css.border_top_color;
			// For styles 154/155 with no color, the nearest ancestor background is used, then the
			// text color. The result is stored back into css, so the lookup runs only once.
			if ((col == null) && 
				((css.border_top_style == 154) ||
					(css.border_top_style == 155))) {
				// inset/outset - pick up a color its parents
				CSSBox b = this;
				while ((b != null) && (col == null)) {
					col = b.css.background_color;
					b = b.parentBox;
				}
			}
			if (col == null) {
				col = this.css.color;
			}
			css.border_top_color = col;
			if (col == CSSAttribs.COLOR_TRANSPARENT) {
				// Dont paint this border
			} else {
				if ((this.css.border_top_style == 148) ||
					(this.css.border_top_style == 149)) {
					g.setColor(col);
					CSSUtil.drawStyledLine(g, x1, y1, x1+w-1, y1, css.border_top_style, css.border_top_width);
				} else {
					// Top and left go darker, and bottom and right go brighter (reversed for 155),
					// giving the opposite bevel on each pair of sides.
					if (this.css.border_top_style == 154) {
						col = makeDark(col);
					} else if (this.css.border_top_style == 155) {
						col = makeBright(col);
					}

					g.setColor(col);
					for (int i=0; i<css.border_top_width; i++) {
						g.drawLine(x1, y1 +i, x1+w-1, y1 +i);
					}
				}
			}
		}

		// Paint bottom border (if any)
		if (bottom && (y1+h > pi.y) && (y1 +h-css.border_bottom_width < pi.y + pi.height)) {
			Color col = css.border_bottom_color;
			if ((col == null) && 
				((css.border_bottom_style == 154) ||
					(css.border_bottom_style == 155))) {
				// inset/outset - pick up a color its parents
				CSSBox b = this;
				while ((b != null) && (col == null)) {
					col = b.css.background_color;
					b = b.parentBox;
				}
			}
			if (col == null) {
				col = this.css.color;
			}
			css.border_bottom_color = col;

			if (col == CSSAttribs.COLOR_TRANSPARENT) {
			} else {
				if ((this.css.border_bottom_style == 148) ||
					(this.css.border_bottom_style == 149)) {
					g.setColor(col);
					int y = y1 +h-css.border_bottom_width;
					CSSUtil.drawStyledLine(g, x1, y, x1+w-1, y, css.border_bottom_style, css.border_bottom_width);
				} else {
					if (this.css.border_bottom_style == 154) {
						col = makeBright(col);
					} else if (this.css.border_bottom_style == 155) {
						col = makeDark(col);
					}

					g.setColor(col);
					for (int i=css.border_bottom_width; i>0; i--) {
						g.drawLine(x1, y1 +h-i, x1+w-1, y1 +h-i);
					}
				}
			}
		}

		if (left) {
			Color col = css.border_left_color;
			if ((col == null) && 
				((css.border_left_style == 154) ||
					(css.border_left_style == 155))) {
				// inset/outset - pick up a color its parents
				CSSBox b = this;
				while ((b != null) && (col == null)) {
					col = b.css.background_color;
					b = b.parentBox;
				}
			}
			if (col == null) {
				col = this.css.color;
			}
			css.border_left_color = col;

			if (col == CSSAttribs.COLOR_TRANSPARENT) {
			} else {
				if ((this.css.border_left_style == 148) ||
					(this.css.border_left_style == 149)) {
					g.setColor(col);
					CSSUtil.drawStyledLine(g, x1, y1, x1, y1+h-1, css.border_left_style, css.border_left_width);
				} else {		
					if (this.css.border_left_style == 154) {
						col = makeDark(col);
					} else if (this.css.border_left_style == 155) {
						col = makeBright(col);
					}

					g.setColor(col);
					int max = css.border_left_width;
					// Only rows near the clip are drawn, with the clip extended by the border
					// width.
					int wy1 = y1 < pi.y - max ? pi.y - max : y1;
					int wy2 = y1 +h > pi.y + pi.height + max ? pi.y + pi.height + max : y1 + h;
					int dy1 = 0;
					int dy2 = 0;
					int dyStart1 = 0, dyStart2 = 0;

					if (top && (max > 0)) {
						// Slope in 16.16 fixed point: top width per left column. With top 4 and
						// left 2, dy1 is 2<<16, so column 1 starts 2 rows lower and forms a
						// mitered corner.
						dy1 = (css.border_top_width<<16)/max;
					}
					if (bottom && (max > 0)) {
						dy2 = (css.border_bottom_width<<16)/max;
					}

					for (int i=0; i<max; i++) {
						g.drawLine(x1 +i, wy1 +(dyStart1>>16), x1 +i, wy2 -(dyStart2>>16) -1);
						dyStart1 += dy1;
						dyStart2 += dy2;
					}
				}
			}
		}

		if (right) {
			Color col = css.border_right_color;
			if ((col == null) && 
				((css.border_right_style == 154) ||
					(css.border_right_style == 155))) {
				// inset/outset - pick up a color its parents
				CSSBox b = this;
				while ((b != null) && (col == null)) {
					col = b.css.background_color;
					b = b.parentBox;
				}
			}
			if (col == null) {
				col = this.css.color;
			}
			css.border_right_color = col;

			if (col == CSSAttribs.COLOR_TRANSPARENT) {
			} else {
				if ((this.css.border_right_style == 148) ||
					(this.css.border_right_style == 149)) {
					g.setColor(col);
					int x = x1+w -css.border_right_width;
					CSSUtil.drawStyledLine(g, x, y1, x, y1+h-1, css.border_right_style, css.border_right_width);
				} else {		
					if (this.css.border_right_style == 154) {
						col = makeBright(col);
					} else if (this.css.border_right_style == 155) {
						col = makeDark(col);
					}
					g.setColor(col);
					int max = css.border_right_width;
					int wy1 = y1 < pi.y - max ? pi.y - max : y1;
					int wy2 = y1 + h > pi.y + pi.height + max ? pi.y + pi.height + max : y1 + h;
					int dy1 = 0;
					int dy2 = 0;
					int dyStart1 = 0, dyStart2 = 0;

					if (top && (max > 0)) {
						dy1 = (css.border_top_width<<16)/max;
					}
					if (bottom && (max > 0)) {
						dy2 = (css.border_bottom_width<<16)/max;
					}

					for (int i=0; i<max; i++) {
						g.drawLine(x1 + w -i -1, wy1 +(dyStart1>>16), x1 +w -i -1, wy2 -(dyStart2>>16) -1);
						dyStart1 += dy1;
						dyStart2 += dy2;
					}
				}
			} // End else Color.trans
		}
	}

	private final Color makeDark(Color col) {
		// darker() cannot visibly darken black, so black and white both map to gray.
		if (col.equals(Color.black)) {
			return Color.gray;
		}
		if (col.equals(Color.white)) {
			return Color.gray;
		}
		return col.darker();
	}
	
	private final Color makeBright(Color col) {
		int r = col.getRed();
		int g = col.getGreen();
		int b = col.getBlue();
		if ((r == 0) && (g == 0) && (b == 0)) {
			return Color.lightGray;
		}
		if ((r == 255) && (g == 255) && (b == 255)) {
			return Color.lightGray;
		}
		// Scales by 1.5 and caps at 255. 100 becomes 150, and 200 becomes 255.
		int r2 = ((r<<1) + r)>>1;
		int g2 = ((g<<1) + g)>>1;
		int b2 = ((b<<1) + b)>>1;
		if (r2 > 255) {
			r2  = 255;
		}
		if (g2 > 255) {
			g2  = 255;
		}
		if (b2 > 255) {
			b2  = 255;
		}
		// If no channel changed (each is 0 or 255), zero channels are raised to 128. (255,0,0)
		// becomes (255,128,128), and (255,255,0) becomes white.
		if ((r2 == r) && (g2 == g) && (b2 == b)) {
			if (b2 == 0) {
				b2 += 128;
				if ((r2 == 255) && (g2 == 255)) {
					b2 += 127;
				}
			}
			if (r2 == 0) {
				r2 += 128;
			}
			if (g2 == 0) {
				g2 += 128;
			}
		}
		return new Color(r2, g2, b2);
	}

	//=============================================
	// Misc utilities
	//=============================================
	static long wrapDescentAscent(int descent, int ascent, int lineHeight) {
		// Packs three signed 16-bit fields into one long: lineHeight in bits 32-47, descent in
		// bits 16-31 and ascent in bits 0-15. Each value is masked to 16 bits, so anything outside
		// -32768..32767 wraps. For example, descent -3 is stored as 0xFFFD.
		return ((long)(lineHeight&0xffff) << 32) |
		       ((long)(descent&0xffff) << 16) | 
			   ascent&0xffffL;
	}

	static int unwrapDescent(long descentAscent) {
		// Shift, mask, then "<<16>>16" to sign-extend the 16-bit field. The stored 0xFFFD comes
		// back as -3.
		return ((int)(descentAscent>>16)&0xffff) << 16 >> 16;
	}

	static int unwrapAscent(long descentAscent) {
		return ((int)descentAscent&0xffff) << 16 >> 16;
	}

	static int unwrapLineHeight(long descentAscent) {
		return ((int)(descentAscent>>32)&0xffff) << 16 >> 16;
	}

	static int getValueOrPercentage(int percFlag, int percMask, int value, int containerValue) {	
		// The value -123456 is returned unchanged, never scaled. Otherwise 50 with the percentage
		// bit set and a container of 300 gives 150.
		if (value == -123456) {
			return value;
		}
		if ((percFlag&percMask) > 0) {
			return (value*containerValue) / 100;
		} else {
			return value;
		}
	}

    /**
     * Check if the components should be made visible with the
     * z-order test
	 *
     * @return true if visible or false otherwise
     */
    public boolean checkIfVisible() {
    	boolean visible = true;

    	// This test runs only when the doZIndexTest property is true. It defaults to false.
    	if (doCompleteZIndexTest) {
    		visible = isZOrderVisible();
    	} 
    	
    	return visible;
    }
    
    public void calculateBreaks(int width) {

    }
    
	/**
     * Check if component's low Z index value
     *
     * @return true if Z-Order and low false otherwise
     */
    private boolean isZOrderVisible()
    {
		boolean visible = true;
		// check the Z order with top-box
    	if (cssLayout != null) {
    		CSSBox topBox = cssLayout.topBox.getFirstChild();
    		if (topBox != null) {
    			// The box is hidden when its z_index is below that of the root's first child with
    			// name id 13.
    			if ((topBox.element != null) && (topBox.element.getNameId() == 13) && (css != null)  
    					&& (topBox.css != null) && (css.z_index < topBox.css.z_index)) {
    				visible = false;
    			}
    		}
    	}	
    	return visible;
    }

    
    //=============================================
    // Positioning levels
    //=============================================
    public static final int STATIC_LEVEL = 0;
    public static final int ABSOLUTE_LEVEL = 1;
    public static final int RELATIVE_LEVEL = 2;
	public static final int FIXED_LEVEL = 3;

    protected static boolean doCompleteZIndexTest = Defs.booleanProperty("ice.pilots.html4.doZIndexTest",  false);

    /** Shared Point used while painting backgrounds, to
     * avoid creating new Points all the time.	 */
    static Point cachedPoint = new Point();
}
