/*
 * Holds a string and a screen box whose left, top, right and bottom are absolute coordinates, and
 * paints the string in the small system font line by line from the top, stopping before a line
 * would cross the bottom; setBounds must come first, since an all-zero box shows nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text drawn inside a box on screen, one line or wrapped at spaces.
 */
public final class TextArea {
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public String text = "";
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int color;
	
	public final void clear() {
		this.text = "";
	}
	
	public final void setText(String p_text) {
		this.text = p_text;
	}
	
	public final void setBounds(int p_left, int p_top, int p_right, int p_bottom, int p_color) {
		this.left = p_left;
		this.top = p_top;
		this.right = p_right;
		this.bottom = p_bottom;
		this.color = p_color;
	}
	
	/**
	 * p_wrap breaks the text into lines that fit the width; p_centred centres each line.
	 */
	public final void paint(Graphics graphics, boolean p_wrap, boolean p_centred) {
		graphics.setFont(font);
		graphics.setColor(this.color);
		int y = this.top;
		int start = 0;
		while (start < this.text.length() && y + font.getHeight() <= this.bottom) {
			int end = this.text.length();
			int space;
			// While the line is too wide, it is cut back to its last space after start, so "ab cd"
			// becomes "ab" and "cd" goes on the next line; a single word wider than the box is
			// drawn whole.
			while (p_wrap && font.substringWidth(this.text, start, end - start) > this.right - this.left && (space = this.text.lastIndexOf(' ', end - 1)) > start) {
				end = space;
			}
			if (p_centred) {
				graphics.drawSubstring(this.text, start, end - start, (this.left + this.right) / 2, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawSubstring(this.text, start, end - start, this.left, y, Graphics.TOP | Graphics.LEFT);
			}
			y += font.getHeight();
			// This skips the space the line broke at; without wrapping, end is the text length, so
			// start passes it and only one line is drawn.
			start = end + 1;
		}
	}
}
