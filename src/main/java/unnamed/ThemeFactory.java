package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Gives the Theme a canvas uses when none is handed to it.
 */
public final class ThemeFactory {
	private ThemeFactory() {
	}

	/**
	 * @param display the phone's Display, whose colours the theme uses
	 * @return a theme for that display
	 */
	public static Theme getTheme(Display display) {
		return new Theme(display);
	}
}
