/*
 * Drives the MIDlet through its account screens, starting from the login form: a wrong and a right
 * password, registering, mailing a forgotten password, about and help, logout and exit, and pause
 * and resume. Before every test the MIDlet is launched anew and left at its login form. Most tests
 * make their own server account with account(), so they share no user. Each step presses a command
 * the current screen must offer, then uses await to wait until no request is pending and the
 * expected screen is current, so the checks read a settled screen.
 */
package mShare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Log in, register, forgot password, about and help, logout and exit, pause and resume. */
public class AccountJobsTest extends MidletDriver {
    @Before
    public void setUp() {
        // Launches a fresh MIDlet and waits for its login form, so no test sees a screen or login
        // left over from another.
        start();
    }

    @Test
    public void logInReachesMainMenuAndWrongPasswordShowsServerError() throws Exception {
        String[] account = account();
        // Only the local array changes, so the server keeps the real password and this login must
        // fail.
        account[1] = "wrong";
        midlet.usernameField.setString(account[0]);
        midlet.passwordField.setString(account[1]);
        press(midlet.loginCommand);
        await(() -> midlet.resultForm);
        // Passing the screen text as the message shows what the form said if the expected error
        // text is missing.
        assertTrue(text(current()), text(current()).contains("Invalid username or password"));
        press(midlet.backLoginCommand);
        await(() -> midlet.loginForm);

        // account() registers a second, new account here, so this login depends on nothing above
        // it.
        login(account());
        assertTrue(midlet.loggedIn);
        // Uses the token the MIDlet got at login directly on the server; an answer that starts
        // with a bucket list means the token is accepted.
        assertTrue(post("<method>get_buckets</method><username>" + midlet.username + "</username><token>"
            + midlet.token + "</token>").startsWith("{\"buckets\""));
    }

    @Test
    public void registeredAccountLogsIn() throws Exception {
        press(midlet.registerCommand);
        await(() -> midlet.registrationForm);
        choose(midlet.carrierChoice, "T-Mobile");
        // The nanoTime suffix keeps the username from clashing with one that an earlier test or
        // run registered.
        String name = "reg" + System.nanoTime() % 100000;
        midlet.registerUsernameField.setString(name);
        // A password with XML-special characters checks that it survives the request encoding,
        // since logging in with it below must succeed.
        midlet.registerPasswordField.setString("s&cr<t>");
        midlet.retypePasswordField.setString("s&cr<t>");
        midlet.emailField.setString(name + "@example.org");
        // The number is derived from the name so each account gets its own; "444" followed by
        // 1000000 plus a remainder below 1000000 gives ten digits, e.g. a remainder of 23456 gives
        // 4441023456.
        midlet.mobileField.setString("444" + (1000000 + Math.abs(name.hashCode()) % 1000000));
        press(midlet.submitRegisterCommand);
        await(() -> midlet.resultForm);
        assertTrue(text(current()), text(current()).contains("Registration Successful"));
        press(midlet.registerDoneBackCommand);
        await(() -> midlet.loginForm);
        login(new String[] {name, "s&cr<t>"});

        // Logging out returns to the login form, where registering the same name a second time
        // must be refused.
        select("Logout");
        await(() -> midlet.loginForm);
        press(midlet.registerCommand);
        await(() -> midlet.registrationForm);
        midlet.registerUsernameField.setString(name);
        // Re-submits the taken username; the server's JSON error is expected right after the
        // MIDlet's error prefix.
        press(midlet.submitRegisterCommand);
        await(() -> midlet.resultForm);
        assertTrue(text(current()), text(current()).contains("Error occured:\n{\"error\":"));
    }

    @Test
    public void forgotPasswordMailsIt() throws Exception {
        String[] account = account();
        press(midlet.forgotPasswordCommand);
        await(() -> midlet.forgotForm);
        midlet.emailRetrieveField.setString(account[0] + "@example.org");
        press(midlet.forgotOkCommand);
        await(() -> midlet.resultForm);
        assertTrue(text(current()), text(current()).contains("e-mailed"));
        // The mail is only written to the server's log, so the log is polled until the line with
        // this username and password appears.
        until(() -> serverLog().contains("MAIL to " + account[0] + "@example.org: your mShare username is "
            + account[0] + " and your password is " + account[1]));
        press(midlet.backLoginCommand);
        await(() -> midlet.loginForm);

        press(midlet.forgotPasswordCommand);
        await(() -> midlet.forgotForm);
        // An address that no account uses must give the not-found message instead of sending a
        // mail.
        midlet.emailRetrieveField.setString("nobody@example.org");
        press(midlet.forgotOkCommand);
        await(() -> midlet.resultForm);
        assertTrue(text(current()), text(current()).contains("No account has the e-mail address"));
    }

    @Test
    public void aboutAndHelpLeadBack() throws Exception {
        // Before login, the about and help screens lead back with backLoginCommand; after login,
        // the same screens use homeCommand to reach the main menu.
        press(midlet.aboutCommand);
        await(() -> midlet.aboutForm);
        press(midlet.backLoginCommand);
        await(() -> midlet.loginForm);
        press(midlet.helpCommand);
        await(() -> midlet.helpAlert);
        press(midlet.backLoginCommand);
        await(() -> midlet.loginForm);

        login(account());
        press(midlet.aboutCommand);
        await(() -> midlet.aboutForm);
        press(midlet.homeCommand);
        await(() -> midlet.mainMenu);
        press(midlet.helpCommand);
        await(() -> midlet.helpAlert);
        press(midlet.homeCommand);
        await(() -> midlet.mainMenu);
    }

    @Test
    public void logoutThenExit() throws Exception {
        login(account());
        select("Logout");
        await(() -> midlet.loginForm);
        // Logging out must clear the logged-in flag, not only change the screen.
        assertFalse(midlet.loggedIn);
        press(midlet.exitCommand);
        // Exit shows up as the emulator no longer having this MIDlet as its current one.
        until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void resumeShowsScreenFromBeforePause() throws Exception {
        // The MIDletAccess lets the test call pauseApp and startApp as the host would.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        press(midlet.aboutCommand);
        await(() -> midlet.aboutForm);
        // After a pause and a resume, the MIDlet must show the screen it had, not fall back to the
        // login form.
        host.pauseApp();
        host.startApp();
        await(() -> midlet.aboutForm);
        press(midlet.backLoginCommand);
        await(() -> midlet.loginForm);

        login(account());
        press(midlet.aboutCommand);
        await(() -> midlet.aboutForm);
        // The same must hold once logged in, where the screen left open returns to the main menu.
        host.pauseApp();
        host.startApp();
        await(() -> midlet.aboutForm);
        press(midlet.homeCommand);
        await(() -> midlet.mainMenu);
    }
}
