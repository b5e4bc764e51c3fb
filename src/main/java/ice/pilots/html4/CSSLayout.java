package ice.pilots.html4;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * A document laid out as a tree of boxes under topBox, shown in docPane.
 */
class CSSLayout
{
	DDocument doc;
	DocPane docPane;
	CSSBox topBox;

	boolean inPrintMode;
	Rectangle imageablePrintArea;
	boolean doImageAnimation;

	/** DNode to its CSSAttribs[] */
	Map dynamicStyles = new HashMap();

	/** Fixed point, 256 for 100% */
	int zoom = 256;

	CSSLayout(DDocument doc) {
		this.doc = doc;
	}

	int getLayoutZoom() {
		return zoom;
	}

	/** Lays the top box out again at the pane's width and repaints the pane. */
	void refresh() {
		topBox.calcMinMaxWidths();
		topBox.layout(docPane.getPaneWidth(), 0, null);
		docPane.reqRepaint();
	}
}
