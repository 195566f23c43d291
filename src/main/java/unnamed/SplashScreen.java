package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Shows the logo when the MIDlet starts. delay ms after it is shown, or when a
 * key is pressed, it hands dismissCommand to its command listener.
 */
public class SplashScreen extends CenteredCanvas {
	public static final Command dismissCommand = new Command("Dismiss", Command.OK, 1);
	public int delay; //ms the splash stays up without a key press
	private Timer timer;

	public SplashScreen(Display display) {
		super(display);
	}

	public void showNotify() {
		super.showNotify();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				dismiss();
			}
		}, delay);
	}

	protected void keyPressed(int keyCode) {
		dismiss();
	}

	private synchronized void dismiss() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			commandListener.commandAction(dismissCommand, this);
		}
	}
}
