/*
 * Drives sending a phone file to another user's number, and accepting a file shared with the
 * logged-in user. Before each test, two new server accounts are made, the MIDlet is launched and
 * the sender logs in. The receiver's mobile number, the third entry of its array, is the share
 * target. Results are checked on screen, on the server and in the emulator's file system under
 * ROOT.
 */
package mShare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** Send Files to a number, and Accept Files that were shared with you. */
public class SendAcceptTest extends MidletDriver {
    String[] sender, receiver;

    @Before
    public void setUp() throws Exception {
        sender = account();
        receiver = account();
        start();
        login(sender);
    }

    @Test
    public void sendFileUploadsAndSharesWithNumber() throws Exception {
        byte[] data = randomBytes(50000);
        new File(ROOT, "send").mkdirs();
        Files.write(new File(ROOT, "send/gift.bin").toPath(), data);
        select("Send Files");
        await(() -> midlet.sendNumberForm);
        // 12345 must be refused with the phone alert, which leads back to the number form.
        midlet.sendNumberField.setString("12345");
        press(midlet.sendNumberOkCommand);
        await(() -> midlet.phoneAlert);
        press(midlet.phoneBackCommand);
        await(() -> midlet.sendNumberForm);
        midlet.sendNumberField.setString(receiver[2]);
        press(midlet.sendNumberOkCommand);
        await(() -> midlet.localFileBrowser);
        // Selecting the file, rather than pressing a command, moves on to choosing a server
        // folder.
        browse("root1/send/gift.bin");
        await(() -> midlet.chooseDestForm);
        // The sender's account is new, so it has no folders and one is created from this screen.
        assertTrue(text(current()).contains("There are no existing folders."));
        press(midlet.createFolderFromDestCommand);
        await(() -> midlet.bucketForm);
        midlet.folderNameField.setString("Inbox");
        // okDestCommand creates the folder; its result form then returns to the destination form,
        // which now lists Inbox.
        press(midlet.okDestCommand);
        await(() -> midlet.resultForm);
        press(midlet.okSavedCommand);
        await(() -> midlet.chooseDestForm);
        choose(midlet.storageChoice, "Inbox");
        press(midlet.storeHereCommand);
        await(() -> midlet.shareConfirmForm);
        assertTrue(text(current()), text(current()).contains("with  " + receiver[2]));
        press(midlet.shareConfirmCommandDone);
        await(() -> midlet.resultForm);
        assertTrue(text(current()), text(current()).contains("Finished Sharing File"));
        // uploadInfo.bucket holds the keyword of the folder the file went to, and the server's
        // file path needs that keyword.
        assertArrayEquals(data, serverFile(midlet.uploadInfo.bucket, "gift.bin"));

        press(midlet.homeCommand);
        await(() -> midlet.mainMenu);
        switchTo(receiver);
        select("Accept Files");
        await(() -> midlet.acceptFilesForm);
        // As the receiver, Accept Files must list the sent file.
        assertTrue(text(current()), text(current()).contains("Shared Files gift.bin|"));
    }

    @Test
    public void acceptFileDownloadsToChosenFolderButNotToRoot() throws Exception {
        byte[] data = randomBytes(30000);
        String keyword = folder("Out");
        putFile(keyword, "clip.3gp", data);
        // The share is made on the server as the sender, who is still logged in, before switching
        // accounts.
        call("share_file", "<bucket>" + keyword + "</bucket><filename>clip.3gp</filename><friend>" + receiver[2] + "</friend>");
        switchTo(receiver);
        select("Accept Files");
        await(() -> midlet.acceptFilesForm);
        press(midlet.downloadSharedCommand);
        await(() -> midlet.saveDirBrowser);
        // Setting the directory at the root list is refused, as in the other browsers.
        press(midlet.setDirCommand);
        await(() -> midlet.errorAlert);
        press(midlet.errorBackCommand);
        await(() -> midlet.saveDirBrowser);
        new File(ROOT, "inbox").mkdirs();
        browse("root1/inbox/");
        press(midlet.setDirCommand);
        await(() -> midlet.confirmForm);
        // The confirmation shows the file name and the chosen phone folder path.
        assertTrue(text(current()), text(current()).contains("clip.3gp\nto directory:\n root1/inbox/"));
        press(midlet.downloadCommand);
        await(() -> midlet.resultForm);
        assertArrayEquals(data, Files.readAllBytes(new File(ROOT, "inbox/clip.3gp").toPath()));
    }

    @Test
    public void noFilesSharedShowsNoFiles() throws Exception {
        select("Accept Files");
        await(() -> midlet.acceptFilesForm);
        // With nothing shared, the choice holds a placeholder entry instead of file names.
        assertTrue(text(current()), text(current()).contains("Shared Files NO FILES|"));
    }
}
