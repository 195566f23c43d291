/*
 * Checks start-up: the splash screen gives way to the login form either on its own or, within half
 * the splash delay, after a key press.
 */
package mShare;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends MidletDriver {
    @Test
    public void splashGivesWayToLoginFormByItself() throws Exception {
        launch();
        await(() -> midlet.splash);
        midlet.splash.paint(Image.createImage(176, 208).getGraphics());
        await(() -> midlet.loginForm);
        offers(midlet.loginCommand, midlet.exitCommand, midlet.registerCommand, midlet.forgotPasswordCommand,
            midlet.aboutCommand, midlet.helpCommand);
    }

    @Test
    public void keyDismissesSplashBeforeItsDelay() {
        launch();
        await(() -> midlet.splash);
        long pressed = System.currentTimeMillis();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
        await(() -> midlet.loginForm);
        // Timed from just before the key press, so a delay of 4000 ms requires the login form in
        // under 2000 ms.
        assertTrue(System.currentTimeMillis() - pressed < midlet.splash.delay / 2);
    }
}
