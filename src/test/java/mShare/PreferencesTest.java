/*
 * Checks that a temporary directory chosen in Preferences is stored and still shown after the
 * MIDlet is launched again. The test calls start itself both times, because the second launch must
 * read the value back from the file-based record store.
 */
package mShare;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Preferences: the temporary directory is chosen, kept in the record store and read back at start. */
public class PreferencesTest extends MidletDriver {
    @Test
    public void tempDirectoryIsKeptAcrossRestart() throws Exception {
        String[] account = account();
        String dir = "tmp" + System.nanoTime() % 100000;
        // The folder is made under ROOT before the MIDlet starts, so the browser can list it.
        new File(ROOT, dir).mkdirs();
        start();
        login(account);
        select("Preferences");
        await(() -> midlet.prefsForm);
        press(midlet.changeTempCommand);
        await(() -> midlet.tempBrowser);
        press(midlet.setTempCommand);
        // Setting the directory at the root list must be refused with an error alert.
        await(() -> midlet.errorAlert);
        press(midlet.tempErrorBackCommand);
        await(() -> midlet.tempBrowser);
        browse("root1/" + dir + "/");
        press(midlet.setTempCommand);
        await(() -> midlet.mainMenu);
        select("Preferences");
        await(() -> midlet.prefsForm);
        assertTrue(text(current()), text(current()).contains("Current Temp Directory: root1/" + dir + "/"));
        press(midlet.homeCommand);
        await(() -> midlet.mainMenu);
        select("My Files");
        await(() -> midlet.myFilesForm);

        // A fresh launch on the same record store must show the directory again without it being
        // chosen anew.
        start();
        login(account);
        select("Preferences");
        await(() -> midlet.prefsForm);
        assertTrue(text(current()), text(current()).contains("Current Temp Directory: root1/" + dir + "/"));
    }
}
