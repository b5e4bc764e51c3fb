package ice.pilots.html4;

import java.awt.Canvas;
import java.awt.Graphics;

/**
 * The component that shows a layout: it paints the layout's top box at its scroll offset.
 */
class DocPane extends Canvas
{
	CSSLayout cssLayout;
	int scrollX;
	int scrollY;

	DocPane(CSSLayout cssLayout) {
		this.cssLayout = cssLayout;
		cssLayout.docPane = this;
	}

	public void paint(Graphics g) {
		g.translate(-scrollX, -scrollY);
		cssLayout.topBox.paint(g);
	}

	void reqRepaint() {
		repaint();
	}

	int getPaneWidth() {
		return getWidth();
	}

	int getPaneHeight() {
		return getHeight();
	}

	int getScrollX() {
		return scrollX;
	}

	int getScrollY() {
		return scrollY;
	}

	int getDocWidth() {
		return cssLayout.topBox.width;
	}

	int getDocHeight() {
		return cssLayout.topBox.height;
	}
}
