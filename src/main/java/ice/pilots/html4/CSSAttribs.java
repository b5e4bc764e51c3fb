package ice.pilots.html4;

import java.awt.Color;

/**
 * The computed style of a box.
 */
class CSSAttribs
{
	/** Compared by identity: a side with this color is not painted. */
	static final Color COLOR_TRANSPARENT = new Color(0, 0, 0, 0);

	/** Bit 0x20: visibility is set in this style; bit 0: its value. */
	int misc;
	Color color;

	Color background_color;
	/** An Image, a URL String or null */
	Object background_image;
	String background_image_url;
	/** Repeat, attachment, tiling and position bits, read by CSSBox.paintBackgroundImage */
	int background_params;
	int background_position_x;
	int background_position_y;
	/** 1: background_position_x is a percentage; 2: background_position_y is */
	int percentage_flag;
	int z_index;

	int border_top_style;
	int border_top_width;
	Color border_top_color;
	int border_bottom_style;
	int border_bottom_width;
	Color border_bottom_color;
	int border_left_style;
	int border_left_width;
	Color border_left_color;
	int border_right_style;
	int border_right_width;
	Color border_right_color;
}
