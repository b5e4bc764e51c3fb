package ice.pilots.html4;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * The README's example: a window whose boxes are painted by CSSBox, with IMAGE as a repeated
 * and as a placed background. It does the renderer's part: it makes the boxes and places them.
 */
class Example extends CSSBox
{
	CSSBox first;

	Example(CSSLayout cssLayout, int x, int y, Color background) {
		super(null, new CSSAttribs(), cssLayout);
		ox = x;
		oy = y;
		width = 160;
		height = 130;
		css.background_color = background;
	}

	CSSBox getFirstChild() {
		return first;
	}

	CSSBox addChild(CSSBox child) {
		child.setParentBox(this);
		if (first == null) {
			first = child;
		} else {
			CSSBox last = first;
			while (last.next != null) {
				last = last.next;
			}
			last.next = child;
		}
		return this;
	}

	/** Gives the four sides one style, 6 px wide; a null color is chosen by paintBorders. */
	Example border(int style, Color col) {
		css.border_top_style = css.border_bottom_style = css.border_left_style = css.border_right_style = style;
		css.border_top_width = css.border_bottom_width = css.border_left_width = css.border_right_width = 6;
		css.border_top_color = css.border_bottom_color = css.border_left_color = css.border_right_color = col;
		return this;
	}

	void paint(Graphics g) {
		Rectangle pi = g.getClipBounds();
		paintBackground(g, pi, 0, 0, width, height, 0);
		paintBorders(g, pi, 0, 0, width, height, css.border_top_width > 0, css.border_bottom_width > 0,
			css.border_left_width > 0, css.border_right_width > 0);
		for (CSSBox child = first; child != null; child = child.next) {
			Graphics cg = g.create(child.ox, child.oy, child.width, child.height);
			child.paint(cg);
			cg.dispose();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -cp target/classes ice.pilots.html4.Example IMAGE");
			System.exit(1);
		}
		DDocument doc = new DDocument(new ThePilot(), new File(System.getProperty("user.dir")).toURI().toURL());
		CSSLayout layout = new CSSLayout(doc);
		DocPane pane = new DocPane(layout);

		// The root has no color: it takes the first child's
		Example root = new Example(layout, 0, 0, null);
		root.width = 560;
		root.height = 330;
		layout.topBox = root;
		root.addChild(new Example(layout, 20, 20, Color.orange).border(150, Color.black));
		Example tiled = new Example(layout, 200, 20, Color.white).border(148, Color.blue);
		Example placed = new Example(layout, 380, 170, Color.pink);
		placed.css.background_params = 0x93; // no repeat, right, bottom
		root.addChild(tiled);
		root.addChild(placed);
		root.addChild(new Example(layout, 380, 20, Color.pink).border(149, Color.red));
		root.addChild(new Example(layout, 20, 170, Color.lightGray).border(154, null));
		root.addChild(new Example(layout, 200, 170, Color.cyan).border(155, null));

		Frame frame = new Frame("CSSBox example");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.add(pane);
		frame.setSize(580, 370);
		frame.setVisible(true);

		tiled.css.background_image_url = args[0];
		placed.css.background_image_url = args[0];
		tiled.loadBackgroundImage(doc);
		placed.loadBackgroundImage(doc);
	}
}
