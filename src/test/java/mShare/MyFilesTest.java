/*
 * Drives the My Files screens of a logged-in MIDlet: creating and deleting folders, listing a
 * folder's files, uploading from the phone, downloading to a phone folder, deleting and sharing a
 * file, and cancelling transfers. Each test launches the MIDlet and logs in as a new account, so
 * the folder list starts empty. Most tests set up folders and files directly on the server through
 * folder and putFile. They check results on screen and also on the server or in the emulator's
 * file system under ROOT, comparing transferred data byte for byte.
 */
package mShare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** My Files: folders, view, upload, download, delete, share, cancel. */
public class MyFilesTest extends MidletDriver {
    @Before
    public void setUp() throws Exception {
        start();
        login(account());
    }

    /**
     * Opens the named folder from the main menu; the folder must already exist on the server, or
     * choose runs past the end of the choice.
     */
    void openFolder(String name) throws Exception {
        select("My Files");
        await(() -> midlet.myFilesForm);
        choose(midlet.folderChoice, name);
        press(midlet.viewFolderCommand);
        await(() -> midlet.folderFilesForm);
    }

    /**
     * Starts an upload from My Files and walks the phone browser down to the file. Selecting the
     * file is what starts the upload, so callers wait for its result afterwards.
     */
    void uploadFromPhone(String path) throws Exception {
        select("My Files");
        await(() -> midlet.myFilesForm);
        press(midlet.uploadToFolderCommand);
        await(() -> midlet.uploadBrowser);
        browse(path);
    }

    @Test
    public void createAndDeleteFolder() throws Exception {
        select("My Files");
        await(() -> midlet.myFilesForm);
        // A new account has no folders, so the choice shows its placeholder entry.
        assertTrue(text(current()).contains("**NO FOLDERS**"));
        press(midlet.createFolderCommand);
        await(() -> midlet.bucketForm);
        midlet.folderNameField.setString("Docs");
        press(midlet.createFolderOkCommand);
        // The result appears on the same bucket form, so await waits on that screen and the text
        // is checked for success.
        await(() -> midlet.bucketForm);
        assertTrue(text(current()), text(current()).startsWith("Create Successful"));
        press(midlet.backCommand);
        await(() -> midlet.myFilesForm);
        // text follows a choice group's label with its entries, each ending in '|', so this checks
        // that Docs is listed.
        assertTrue(text(current()).contains("My Folders Docs|"));

        // Deletes the folder selected in the choice, which is Docs as the only one.
        press(midlet.deleteFolderCommand);
        await(() -> midlet.bucketForm);
        press(midlet.deleteFolderOkCommand);
        await(() -> midlet.bucketForm);
        assertTrue(text(current()), text(current()).startsWith("Delete Successful"));
        press(midlet.backCommand);
        await(() -> midlet.myFilesForm);
        assertTrue(text(current()).contains("**NO FOLDERS**"));
    }

    @Test
    public void viewFolderListsFilesOrEmpty() throws Exception {
        folder("Empty");
        // folder returns the server's keyword for the new folder, and putFile needs that keyword
        // rather than the display name.
        putFile(folder("Full"), "a.txt", "hello".getBytes());
        openFolder("Full");
        assertTrue(text(current()), text(current()).contains("Files: a.txt|"));
        press(midlet.backCommand);
        await(() -> midlet.myFilesForm);
        choose(midlet.folderChoice, "Empty");
        press(midlet.viewFolderCommand);
        await(() -> midlet.folderFilesForm);
        // An empty folder shows a placeholder entry in place of file names.
        assertTrue(text(current()), text(current()).contains("Files: **FOLDER EMPTY**|"));
    }

    @Test
    public void uploadStoresPhoneFileOnServer() throws Exception {
        String keyword = folder("Up");
        // The random data is seeded by its size, so every run uploads the same bytes.
        byte[] data = randomBytes(70000); // three Base64 chunks
        new File(ROOT, "up").mkdirs();
        Files.write(new File(ROOT, "up/photo.jpg").toPath(), data);
        uploadFromPhone("root1/up/photo.jpg");
        await(() -> midlet.resultForm);
        // Fetches the stored file from the server and compares every byte, so any error in the
        // encoding or in joining the chunks shows as a mismatch.
        assertArrayEquals(data, serverFile(keyword, "photo.jpg"));
    }

    @Test
    public void downloadWritesServerFileToPhoneButNotToRoot() throws Exception {
        byte[] data = randomBytes(40000);
        putFile(folder("Down"), "song.mp3", data);
        new File(ROOT, "music").mkdirs();
        openFolder("Down");
        press(midlet.downloadFileCommand);
        await(() -> midlet.downloadBrowser);
        // Save Here at the top of the browser, where only roots are listed, must be refused with
        // an error alert.
        press(midlet.saveHereCommand);
        await(() -> midlet.errorAlert);
        press(midlet.saveErrorBackCommand);
        await(() -> midlet.downloadBrowser);
        browse("root1/");
        // ".." from root1/ leads back to the root list, which checks the way up before the browser
        // walks into music.
        select("..");
        browse("root1/music/");
        press(midlet.saveHereCommand);
        await(() -> midlet.resultForm);
        // The file must be saved under its server name inside the chosen phone folder.
        assertArrayEquals(data, Files.readAllBytes(new File(ROOT, "music/song.mp3").toPath()));
    }

    @Test
    public void emptyFileUploadsAndDownloads() throws Exception {
        String keyword = folder("Empty");
        // A zero-byte file checks that both upload and download cope with empty data.
        Files.write(new File(ROOT, "empty.txt").toPath(), new byte[0]);
        new File(ROOT, "back").mkdirs();
        uploadFromPhone("root1/empty.txt");
        // Waits on the result form's text rather than on the screen, since the finish line is what
        // shows the upload ended.
        until(() -> text(midlet.resultForm).contains("Upload Finished."));
        assertArrayEquals(new byte[0], serverFile(keyword, "empty.txt"));

        press(midlet.homeCommand);
        await(() -> midlet.mainMenu);
        openFolder("Empty");
        press(midlet.downloadFileCommand);
        await(() -> midlet.downloadBrowser);
        browse("root1/back/");
        press(midlet.saveHereCommand);
        until(() -> text(midlet.resultForm).contains("Download Finished."));
        assertArrayEquals(new byte[0], Files.readAllBytes(new File(ROOT, "back/empty.txt").toPath()));
    }

    @Test
    public void deleteFileAfterCancelAndOk() throws Exception {
        String keyword = folder("Del");
        putFile(keyword, "old.txt", "old".getBytes());
        openFolder("Del");
        press(midlet.deleteFileCommand);
        await(() -> midlet.deleteConfirmForm);
        // Cancelling the confirmation must leave the file listed.
        press(midlet.cancelCommand);
        await(() -> midlet.folderFilesForm);
        assertTrue(text(current()).contains("old.txt|"));
        press(midlet.deleteFileCommand);
        await(() -> midlet.deleteConfirmForm);
        press(midlet.deleteFileOkCommand);
        await(() -> midlet.deleteConfirmForm);
        assertTrue(text(current()), text(current()).contains("Success!"));
        press(midlet.okCommand);
        await(() -> midlet.folderFilesForm);
        assertTrue(text(current()).contains("**FOLDER EMPTY**"));
        // Checks that the server no longer lists the file, not only that the screen changed.
        assertFalse(call("get_bucket", "<bucket>" + keyword + "</bucket>").contains("old.txt"));
    }

    @Test
    public void shareFileReachesOwnerOfNumber() throws Exception {
        // The friend's account is made first, so its mobile number, the third entry, can be
        // entered as the share target.
        String[] friend = account();
        putFile(folder("Share"), "note.txt", "note".getBytes());
        openFolder("Share");
        press(midlet.shareFileCommand);
        await(() -> midlet.shareForm);
        midlet.shareNumberField.setString(friend[2]);
        press(midlet.shareSubmitCommand);
        await(() -> midlet.sharedDoneForm);
        // The two spaces before "with" match the MIDlet's message exactly as it is.
        assertTrue(text(current()), text(current()).contains("Successfully shared note.txt  with " + friend[2]));
        press(midlet.homeCommand);
        await(() -> midlet.mainMenu);
        switchTo(friend);
        // Logging in as the friend and asking the server for shared files proves the share reached
        // the owner of that number.
        assertTrue(call("get_share_files_beta", "").contains("\"name\":\"note.txt\""));
    }

    @Test
    public void cancelEndsTransfersAndLeavesNoPartialDownload() throws Exception {
        String keyword = folder("Big");
        // Eight million bytes keep each transfer running long enough for cancel to be pressed
        // while it is still under way.
        byte[] data = randomBytes(8000000);
        Files.write(new File(ROOT, "big.bin").toPath(), data);
        putFile(keyword, "big.bin", data);
        new File(ROOT, "save").mkdirs();
        openFolder("Big");
        press(midlet.downloadFileCommand);
        await(() -> midlet.downloadBrowser);
        browse("root1/save/");
        press(midlet.saveHereCommand);
        // The cancel command is offered only once the progress screen is up, so the test waits for
        // it before pressing.
        pressWhenOffered(midlet.cancelProgressCommand);
        until(() -> text(midlet.resultForm).contains("Action Canceled"));
        // A cancelled download must leave no partial file in the chosen folder.
        assertFalse(new File(ROOT, "save/big.bin").exists());

        press(midlet.homeCommand);
        await(() -> midlet.mainMenu);
        uploadFromPhone("root1/big.bin");
        pressWhenOffered(midlet.cancelProgressCommand);
        // The same file, written to the phone at the start, is also uploaded and then cancelled.
        until(() -> text(midlet.resultForm).contains("Action Canceled"));
    }
}
