package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that centers the image on the screen. The
 * text will be underneath if there is one, if an image is specified.
 */
public abstract class CenteredCanvas extends Canvas {
	public CommandListener commandListener;
	public Theme theme;
	private String text;
	private Image image;
	private static Font defaultFont = Font.getFont(Font.FONT_STATIC_TEXT);
	public Font bodyFont = defaultFont; //the font to use for the rendering text

	private Displayable pendingDisplayable;
	private Alert pendingAlert;
	private Displayable previousDisplayable;
	
	public Display display; 

	public CenteredCanvas(Display display) throws IllegalArgumentException {
	    this(display, null);
	}
	
	public CenteredCanvas(Display display, Theme theme) {
	    if (display == null) {
	        throw new IllegalArgumentException("Display parameter cannot be null.");
	    }
	    this.display = display;
		initTheme(display, theme);
	}

	/**
	 * Sets an image to be displayed before the text, if it exists.
	 * @param image Image as an object
	 */
	public final void setImage(Image image) {
		this.image = image;
		this.repaint();
	}

	/**
	 * Sets the text to be displayed, underneath the image if there is one.
	 * @param text the text, or null for none
	 */
	public final void setText(String text) {
		this.text = text;
		this.repaint();
	}

	/**
	 * Set the command listener for the buttons
	 */
	public void setCommandListener(CommandListener l) {
		super.setCommandListener(l);
		commandListener = l;
	}

	/**
	 * Handles the actual painting of the canvas
	 */
	public void paint(Graphics g) {
		theme.paintBackground(g, true);
		g.setColor(theme.getColor(Display.COLOR_FOREGROUND));
		g.setFont(bodyFont);
		int left = g.getClipX();
		int top = g.getClipY();
		int hcenter = g.getClipWidth() / 2 + left;
		int vcenter = g.getClipHeight() / 2 + top;
		
		if (image != null)
			g.drawImage(image, hcenter, vcenter, Graphics.VCENTER | Graphics.HCENTER);

		if (image == null && text != null) {
			// draw it in the middle
			g.drawString(text, hcenter, vcenter, Graphics.BASELINE | Graphics.HCENTER);
		}
		else if (image != null && text != null){
			// draw it below the image
			vcenter += image.getHeight() + 5;

			if (vcenter > g.getClipHeight()) {
				vcenter = g.getClipHeight() - 5;
			}
			g.drawString(text, hcenter, vcenter, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	public void sizeChanged(int w, int h) {
		repaint();
	}
	
	/**
	 * Restore the pending display
	 */
	public final void restoreDisplay() {
	    if (pendingDisplayable != null) {
	        showWithAlert(display, pendingAlert, pendingDisplayable);
	    } else if (previousDisplayable != null) {
	        display.setCurrent(previousDisplayable);
	    }
	}
	
	/**
	 * Shows a Screen on the Display, with an Alert if it is set.
	 * @param display The Display
	 * @param alert The Alert or null.
	 * @param next The Screen to show.
	 */
	public static void showWithAlert(Display display, Alert alert, Displayable next) {
	    if (next != null) {
	        if (alert != null) {
	        	display.setCurrent(alert, next);
	        } else {
	        	display.setCurrent(next);
	        }
	    }
	}  

	public void showNotify() {
	    previousDisplayable = display.getCurrent();
	    super.showNotify();
	  }  

	private void initTheme(Display display, Theme theme) {
		if (theme != null) {
			this.theme = theme;
		}

		else {
			this.theme = ThemeFactory.getTheme(display);
		}
	}
}
