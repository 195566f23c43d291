package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The colours a canvas paints with, taken from the phone's Display.
 */
public class Theme {
	private Display display;

	public Theme(Display display) {
		this.display = display;
	}

	/**
	 * @param specifier a Display colour specifier, such as Display.COLOR_FOREGROUND
	 * @return the colour as 0x00RRGGBB
	 */
	public int getColor(int specifier) {
		return display.getColor(specifier);
	}

	/**
	 * Fills the area being painted (the clip) with the background colour.
	 * @param g the Graphics being painted on
	 * @param clip the fill keeps to the clip; CenteredCanvas always paints that way
	 */
	public void paintBackground(Graphics g, boolean clip) {
		g.setColor(getColor(Display.COLOR_BACKGROUND));
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}
}
