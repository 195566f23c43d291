package mShare;

import javax.microedition.lcdui.Image;

import org.junit.Test;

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
}
