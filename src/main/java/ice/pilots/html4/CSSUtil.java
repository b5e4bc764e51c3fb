package ice.pilots.html4;

import java.awt.Graphics;

class CSSUtil
{
	/**
	 * Draws a horizontal (y1 == y2) or vertical border line, width pixels thick, growing down
	 * or right from the line. Style 148 draws dots of width, 149 dashes of three widths, each
	 * followed by a gap of width.
	 */
	static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int style, int width) {
		if (width < 1) {
			return;
		}
		boolean horizontal = (y1 == y2);
		int len = horizontal ? x2 - x1 + 1 : y2 - y1 + 1;
		int dash = (style == 148) ? width : 3 * width;
		for (int i = 0; i < len; i += dash + width) {
			int n = Math.min(dash, len - i);
			if (horizontal) {
				g.fillRect(x1 + i, y1, n, width);
			} else {
				g.fillRect(x1, y1 + i, width, n);
			}
		}
	}
}
