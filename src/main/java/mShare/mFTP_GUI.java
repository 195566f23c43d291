/*
 * Implements a MIDP mobile file-sharing client as one MIDlet: login and registration, listing and
 * managing remote folders and files, uploading, downloading, and sharing a file with a phone
 * number. The buildGUI_* methods build screens, and commandAction reacts to every soft-key
 * command. Server work is handed off by filling request, nextScreen and transferType and then
 * raising requestPending. The background run loop polls that flag, shows resultForm with a
 * progress gauge, and makes the call through the shared StorageClient. On a non-error reply it
 * calls switchDisplay(nextScreen) to build the follow-up screen from the stored response.
 */
package mShare;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.FileBrowser;
import unnamed.SplashScreen;
import unnamed.StorageClient;
import unnamed.TransferInfo;
import unnamed.UploadInfo;

/**
 * One instance serves as the command listener for every screen and as the Runnable body of the
 * worker thread, so all screen state lives in the public fields below and is shared between the UI
 * thread and the worker.
 */
public class mFTP_GUI extends MIDlet implements CommandListener, Runnable  {
    
    //Database
    public RecordStore rs = null;
    /**
     * True once the record store holds a record; write_PREFS uses it to choose between overwriting
     * record 1 and adding the first record.
     */
    public boolean hasPrefs;
    
    //Form, TextFields, Commands
    public Form loginForm;
    public Form resultForm;
    /**
     * Shown in the login form title and in both About texts.
     */
    public String version = "v1.13.2";
    public TextField usernameField, passwordField;
    public Command retryCommand, logoutCommand, exitCommand, loginCommand;
    public Display display;
    
    //Keep HTTP in the background - Multi-threading
    public Thread worker;
    /**
     * Hand-off flag between threads: UI handlers set it to true after preparing a request, run
     * polls it every 600 ms, and run sets it back to false after each attempt ends.
     */
    public boolean requestPending;
    
    //Server info, format: (URL to server API, host)
    public String serverUrl = "http://mftp.northwind.example/mobile.php";
    public String serverHost = "mftp.northwind.example";   
    
    //To post to server...
    public StorageClient serverApi = new StorageClient(serverUrl, serverHost);
    
    public Command backCommand;
    
    //API variables & Parameters
    public String token, response, request, nextScreen, username, password;
    
    //GUI Indexing
    public List mainMenu;
    public Form acceptFilesForm;
    public Command homeCommand;
    /**
     * Rows from StorageClient.parseFileList; as used by downloadCommand, column 0 is the file id,
     * 1 the bucket id, 2 the name and 3 the size.
     */
    public String[][] sharedFiles;
    public ChoiceGroup sharedFilesChoice;
    public Command downloadSharedCommand, pathSetCommand;
    public FileBrowser saveDirBrowser, uploadBrowser;
    public Command setDirCommand, downloadCommand;
    public Form confirmForm;
    public StringItem confirmFileItem, confirmDirItem;
    public String downloadDir;
    public TransferInfo transferInfo;
    /**
     * Row of sharedFiles chosen in the Accept Files list; downloadCommand and
     * buildGUI_confirmation_DL both read it.
     */
    public int sharedIndex;
    public UploadInfo uploadInfo;
    public Command viewFolderCommand;
    public Form myFilesForm;
    public ChoiceGroup folderChoice;
    /**
     * Rows from StorageClient.parseBucketKeywords: column 0 is sent to the server as the bucket
     * id, and column 1 is shown as the folder name.
     */
    public String[][] folders;
    public int folderIndex;
    public Command uploadToFolderCommand; 
    public Form folderFilesForm;
    public ChoiceGroup folderFilesChoice;
    /**
     * Rows from StorageClient.parseFileEntries: saveHereCommand reads column 0 as the file URL, 1
     * as the bucket, 2 as the name and 3 as the size.
     */
    public String[][] folderFiles;
    public int fileIndex;
    public Form bucketForm;
    public StringItem bucketItem;
    public Command createFolderOkCommand, createFolderCommand, deleteFolderCommand, deleteFolderOkCommand;
    public StringItem deleteResultItem;
    public Form deleteConfirmForm;
    public Command deleteFileCommand, deleteFileOkCommand, cancelCommand, shareFileCommand, shareSubmitCommand,
                      downloadFileCommand, saveHereCommand;
    public FileBrowser downloadBrowser;
    public FileBrowser tempBrowser;
    public Command setTempCommand;
    public Command registerCommand;
    public Form shareForm;
    public TextField shareNumberField;
    public Form sharedDoneForm;
    public StringItem sharedDoneItem;
    public String sharedWith;
    public Gauge progress;
    public StringItem progressItem;
    /**
     * Selects the branch in run: "COMM" posts request, "DOWNLOADFILE" and "UPLOADFILE" move a
     * file, and "SHARESEND_STEP1" uploads and then shares.
     */
    public String transferType;
    public Command submitRegisterCommand, backLoginCommand;
    public Form registrationForm;
    public TextField firstNameField, lastNameField, emailField, registerUsernameField,
                        registerPasswordField, retypePasswordField, mobileField;
    public ChoiceGroup carrierChoice;
    /**
     * Rows from StorageClient.parseCarriers: column 1 fills the carrier choice, and column 0 of
     * the chosen row is sent with the registration.
     */
    public String [][] carriers;
    public Form sendNumberForm;
    public TextField sendNumberField;
    public FileBrowser localFileBrowser;
    public Command sendNumberOkCommand, storeHereCommand, shareConfirmCommandDone;
    /**
     * Phone number entered in the Send Files flow; it appears on the confirmation form and goes
     * into the share request after the upload.
     */
    public String shareNumber;
    public String storageName; 
    public String shareFileName;
    public Form chooseDestForm; 
    public ChoiceGroup storageChoice;
    public Form shareConfirmForm; 
    public StringItem shareFileItem, shareWithItem, shareStoreItem;
    public Image logoImage, iconImage, miniImage;
    public ImageItem logoItem;
    public SplashScreen splash;
    public TextField folderNameField;
    public Alert errorAlert, phoneAlert;
    public Command errorBackCommand, saveErrorBackCommand, tempErrorBackCommand, phoneBackCommand, registerDoneBackCommand, changeTempCommand,
                      tempCommand;
    public Form prefsForm;
    public StringItem tempDirItem;
    public String tempDir;
    public Command helpCommand;
    public Form aboutForm;
    public Command aboutCommand;
    public Alert helpAlert;
    public boolean loggedIn = false;
    /**
     * Screen captured by pauseApp; when it is non-null, startApp restores it instead of rebuilding
     * the application.
     */
    public Displayable pausedScreen;
    public Image headerImage;
    public ImageItem headerItem;
    public Command forgotPasswordCommand, forgotOkCommand;
    public Form forgotForm;
    public TextField emailRetrieveField;
    public Command cancelProgressCommand, okCommand;
    public Image headerImage2;
    public Command createFolderFromDestCommand, cancelDestCommand, okDestCommand, okSavedCommand;
    
    /**
     * Runs on first start and on every resume. Order matters on the first start. Preferences load
     * first. Images must exist before buildGUI_Login and buildGUI_MainMenu place them. Shared
     * commands must exist before the build methods add them. The Display must be obtained before
     * buildGUI_SPLASH passes it to the SplashScreen. The worker starts only after the splash is
     * showing.
     */
    public void startApp() {
        //If application is paused and then resumed...
        if (pausedScreen != null) {
            // Resume path: reattach this listener to the saved screen and skip all initialization,
            // so no screen or thread is created twice.
            pausedScreen.setCommandListener(this);
            display.setCurrent(pausedScreen);
            return;
        }
        //Else, start from the beginning...
        hasPrefs = false;
        load_PREFS();
        // Any image that fails to load is reported and left null; the login, main menu and header
        // items then get a null image.
        try {
            this.logoImage = Image.createImage("/mShare/mshare_mini2.png");
            logoItem = new ImageItem("", logoImage, ImageItem.LAYOUT_CENTER, "mShare", ImageItem.PLAIN);
            this.iconImage = Image.createImage("/mShare/mshare_icon.png");
            this.miniImage = Image.createImage("/mShare/mshare_mini.png");
            this.headerImage = Image.createImage("/mShare/mshare_header.png");
            this.headerItem = new ImageItem("", headerImage, ImageItem.LAYOUT_CENTER, "mShare", ImageItem.PLAIN);
            this.headerImage2 = Image.createImage("/mShare/mshare_header2.png");
        }
        catch (Exception e) { e.printStackTrace(); }
        
        // The first request, which is the login, goes through the postXml branch in run.
        transferType = "COMM";
        
        shareNumberField = new TextField("Enter Number to share with: ", null, 32, TextField.ANY);
        homeCommand = new Command("Home", Command.BACK, 0);
        setDirCommand = new Command("Set This Directory", Command.OK, 1);
        downloadCommand = new Command("Download", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 2);
        okCommand = new Command("OK", Command.BACK, 3);
        saveHereCommand = new Command("Save Here", Command.OK, 1);
        aboutCommand = new Command("About", Command.OK, 5);
        logoutCommand = new Command("Logout", Command.BACK, 1);
        helpCommand = new Command("Help", Command.OK, 5);
        backLoginCommand = new Command("Back", Command.BACK, 2);
        exitCommand = new Command("Exit", Command.EXIT, 2);
        forgotPasswordCommand = new Command("Forgot Password", Command.OK, 5);
        forgotOkCommand = new Command("OK", Command.OK, 6);
        cancelProgressCommand = new Command("Cancel", Command.CANCEL, 1);
        
        buildGUI_Login();
        buildGUI_MainMenu();
        
        // sharedDoneForm must exist before the "SHARING" branch of switchDisplay fills in its
        // item.
        buildGUI_confirmStatement_StringItem();
        
        // Built once with empty items; buildGUI_confirmation_DL later relabels and refills the
        // same two items for each shared download.
        this.confirmForm = new Form("Confirm");
        this.confirmFileItem = new StringItem("", null); confirmFileItem.setText(null);
        confirmForm.append(confirmFileItem);
        this.confirmDirItem = new StringItem("", null); confirmDirItem.setText("");
        confirmForm.append(confirmDirItem);
        confirmForm.addCommand(homeCommand);
        
        // Shared screen for progress and for results; run clears and refills it at the start of
        // each request, and commandAction clears it on every command.
        resultForm = new Form("Result");
        progress = new Gauge("Loading", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
        progress.setValue(Gauge.CONTINUOUS_RUNNING);
        resultForm.append(progress);
        resultForm.addCommand(logoutCommand);
        
        // The worker thread is created here but only started after the splash is shown, further
        // down.
        worker = new Thread(this);
        transferInfo = new TransferInfo();
        uploadInfo = new UploadInfo(serverUrl, serverHost);
        display = Display.getDisplay(this);
        buildGUI_SPLASH();
        display.setCurrent(splash);
        splash.setCommandListener(this);
        worker.start();
        requestPending = false;
        response = "";
        request = "";
        username = "";
        password = "";
    }
    
    /**
     * Recreates both browsers on each call, which discards any earlier navigation, and resets
     * downloadDir to "". Called on login, when choosing a download path, and before an upload.
     */
    public void buildGUI_filebrowsers() {
        this.saveDirBrowser = new FileBrowser(display); saveDirBrowser.setTitle("Save To:");
        saveDirBrowser.addCommand(homeCommand);
        saveDirBrowser.addCommand(setDirCommand);
        downloadDir = "";
        
        this.uploadBrowser = new FileBrowser(display); uploadBrowser.setTitle("Select File to Upload");
        uploadBrowser.addCommand(homeCommand);
        
    }
    
    /**
     * forgotOkCommand is recreated here, replacing the instance built in startApp; commandAction
     * matches commands by reference, so the instance on this form is the one that triggers the
     * request.
     */
    public void buildGUI_FORGOTPASS() {
        this.forgotForm = new Form("Retrieve Password");
        this.emailRetrieveField = new TextField("Enter e-mail address to retrieve password:\n", null, 64, TextField.EMAILADDR);
        forgotForm.append(emailRetrieveField);
        forgotOkCommand = new Command("OK", Command.OK, 6);
        forgotForm.addCommand(forgotOkCommand);
        forgotForm.addCommand(this.backLoginCommand);
    }
    
    /**
     * Variant for the login screen: its back command returns to a freshly built login form.
     * buildGUI_ABOUT_POST is the main-menu variant and returns with homeCommand.
     */
    public void buildGUI_ABOUT_PRE() {
        this.aboutForm = new Form("About mShare");
        String aboutText = "mShare " + version
            + "\nmShare is a mobile tool which enables you to transfer files from mobile phone to mobile phone which is built by Northwind Labs, http://northwind.example."
            + "\n\nmShare CONSUMER BENEFITS\n\n"
            + "1. Send large files to friends and co-workers from your mobile phone\n"
            + "2. Mass distribute files, media, and contacts from your mobile phone\n"
            + "3. New mobile platform for file transfer\n"
            + "4. Have a safe place to backup and store your mobile device files.\n";
        this.aboutForm.append(aboutText);
        this.aboutForm.removeCommand(homeCommand);
        this.aboutForm.addCommand(this.backLoginCommand);
    }
    
    public void buildGUI_ABOUT_POST() {
        this.aboutForm = new Form("About mShare");
        String aboutText = "mShare " + version
            + "\nmShare is a mobile tool which enables you to transfer files from mobile phone to mobile phone which is built by Northwind Labs, http://northwind.example."
            + "\n\nmShare CONSUMER BENEFITS\n\n"
            + "1. Send large files to friends and co-workers from your mobile phone\n"
            + "2. Mass distribute files, media, and contacts from your mobile phone\n"
            + "3. New mobile platform for file transfer\n"
            + "4. Have a safe place to backup and store your mobile device files.\n";
        this.aboutForm.append(aboutText);
        this.aboutForm.removeCommand(backLoginCommand);
        this.aboutForm.addCommand(homeCommand);
    }
    
    /**
     * Shows the current tempDir, which is null when no preference was ever saved. Change leads
     * through switchDisplay("CHANGETEMP") to a directory browser.
     */
    public void buildGUI_PREFS() {
        this.prefsForm = new Form("mSharePreferences");
        logoItem = new ImageItem("", logoImage, ImageItem.LAYOUT_CENTER, "mShare", ImageItem.PLAIN);
        prefsForm.append(logoItem);
        this.tempDirItem = new StringItem("Current Temp Directory:", null);
        tempDirItem.setText(tempDir);
        prefsForm.append(tempDirItem);
        prefsForm.append("Press Change to change tempy directory.");
        this.changeTempCommand = new Command("Change", Command.OK, 1);
        prefsForm.addCommand(this.changeTempCommand);
        prefsForm.addCommand(this.homeCommand);
    }
    
    /**
     * Opens or creates the "mShare" store. If it holds any record, tempDir becomes the text after
     * the first "=" in record 1 and is handed to serverApi.buildTempUrl. For example,
     * "temp=/root1/tmp/" gives "/root1/tmp/". Text without "=" makes indexOf return -1, so
     * substring(0) keeps all of it. Exceptions are printed and swallowed, and rs is nulled
     * whatever the outcome.
     */
    public void load_PREFS() {
        
        try {
            rs = RecordStore.openRecordStore("mShare", true);
            
            int numRecords = rs.getNumRecords();
            
            if (numRecords > 0) {
                //Preferences saved
                hasPrefs = true;
                
                //cheating to get 1st record:
                byte recordData[] = rs.getRecord(1);
                String recordText = new String(recordData);
                int equalIndex = recordText.indexOf("=");
                tempDir = recordText.substring(equalIndex+1);
                this.serverApi.buildTempUrl(tempDir);
            }
            else {
                hasPrefs = false;
            }
            rs.closeRecordStore();
            
        }
        
        catch (Exception e) { e.printStackTrace(); }
        finally {
            rs = null;
        }
        
    }
    
    
    /**
     * Stores a single preference record in the form "temp=<path>", which is the layout load_PREFS
     * parses. Both sides use the platform default charset, so they match. The first write adds the
     * record and flips hasPrefs; later writes overwrite record 1.
     */
    public void write_PREFS(String text) {
        try {
            rs = RecordStore.openRecordStore("mShare", true);
            byte[] data = text.getBytes();
            if (hasPrefs) {
                rs.setRecord(1, data, 0, data.length);
            }
            else {
                rs.addRecord(data, 0, data.length);
                hasPrefs = true;
            }
            rs.closeRecordStore();
        }
        catch (Exception e) { e.printStackTrace();}
            finally {
                rs = null;
            }
        }
    
    /**
     * A new browser and a new setTempCommand are made on each call, so the instance compared in
     * commandAction is always the one on the current browser.
     */
    public void buildGUI_SETTEMP() {
        this.tempBrowser = new FileBrowser(display); tempBrowser.setTitle("Select Tempory Directory");
        setTempCommand = new Command("Set Temp Here", Command.OK, 1);
        tempBrowser.addCommand(setTempCommand);
        
    }
    
    
    /**
     * The splash shows miniImage full screen; its SplashScreen.dismissCommand is handled in
     * commandAction, which opens the login form.
     */
    public void buildGUI_SPLASH() {
        this.splash = new SplashScreen(display);
        this.splash.setTitle("mShare");
        this.splash.setCommandListener(this);
        this.splash.setFullScreenMode(true);
        this.splash.setImage(this.miniImage);
        this.splash.delay = 1000;
    }
    
    
    /**
     * Displays the values gathered earlier in the send flow. shareFileName comes from local file
     * selection, shareNumber from the number form, and storageName from storeHereCommand. OK
     * starts the "SHARESEND_STEP1" transfer.
     */
    public void buildGUI_SendFile_CONFIRM() {
        this.shareConfirmForm = new Form("Confirm Send/Share");
        
        this.shareFileItem = new StringItem("Share ", null);
        shareFileItem.setText(shareFileName);
        this.shareWithItem = new StringItem("with ", null);
        shareWithItem.setText(shareNumber);
        this.shareStoreItem = new StringItem("and store in ", null);
        shareStoreItem.setText(storageName);
        
        shareConfirmForm.append(shareFileItem);
        shareConfirmForm.append(shareWithItem);
        shareConfirmForm.append(shareStoreItem);
        
        shareConfirmCommandDone = new Command("OK", Command.OK, 1);
        shareConfirmForm.addCommand(shareConfirmCommandDone);
        shareConfirmForm.addCommand(homeCommand);
        
    }
    
    public void buildGUI_SendFile_LocalFileBrowser() {
        this.localFileBrowser = new FileBrowser(display);
        localFileBrowser.setTitle("Select File To Upload:");
        localFileBrowser.addCommand(homeCommand);
    }
    
    /**
     * Parses the bucket list reply in response into folders. "Store Here" is only offered when at
     * least one folder exists, so storeHereCommand never indexes an empty array. "Create Folder"
     * is always offered and opens buildGUI_CreateBucket_SF.
     */
    public void buildGUI_SendFile_ChooseDest() {
        this.folders = StorageClient.parseBucketKeywords(response);
        this.chooseDestForm = new Form("Send FIle");
        this.storageChoice = new ChoiceGroup("Choose Storage Place:", Choice.EXCLUSIVE);
        
        for (int i=0; i<folders.length; i++) {
            storageChoice.append(folders[i][1], null);
        }
        
        chooseDestForm.append(storageChoice);
        if (storeHereCommand != null) chooseDestForm.removeCommand(storeHereCommand);
        if (folders.length > 0) {
            storeHereCommand = new Command("Store Here", Command.OK, 1);
            chooseDestForm.addCommand(storeHereCommand);
        }
        else {
            chooseDestForm.append("There are no existing folders.");
        }
        this.createFolderFromDestCommand = new Command("Create Folder", Command.SCREEN, 0);
        chooseDestForm.addCommand(createFolderFromDestCommand);
        chooseDestForm.addCommand(homeCommand);
    }
    
    /**
     * Numeric field for the target number; the 10-digit check runs in commandAction when
     * sendNumberOkCommand fires.
     */
    public void buildGUI_SendFile_InputNumber() {
        this.sendNumberForm = new Form("Send File");
        this.headerItem = new ImageItem("", headerImage, ImageItem.LAYOUT_CENTER, "mShare", ImageItem.PLAIN);
        sendNumberForm.append(headerItem);
        this.sendNumberField = new TextField("Enter number to share file with:\n", null, 64, TextField.NUMERIC);
        sendNumberForm.append(sendNumberField);
        this.sendNumberOkCommand = new Command("OK", Command.OK, 1);
        sendNumberForm.addCommand(sendNumberOkCommand);
        sendNumberForm.addCommand(homeCommand);
    }
    
    /**
     * The field accepts at most 10 numeric characters; shareSubmitCommand only proceeds when the
     * trimmed text is exactly 10 digits.
     */
    public void buildGUI_MyFiles_Share() {
        this.shareForm = new Form("Share File");
        shareForm.deleteAll();
        this.shareNumberField = new TextField("", "", 10, TextField.NUMERIC); shareNumberField.setLabel("Enter Number to Share with: "); shareNumberField.setString("");
        shareForm.append(shareNumberField);
        shareSubmitCommand = new Command("Share", Command.OK, 2);
        shareForm.addCommand(shareSubmitCommand);
        shareForm.addCommand(cancelCommand);
    }
    
    /**
     * Needs carriers to be filled first, which the "GETCARRIERS" branch of switchDisplay does. The
     * first and last name fields are built but not placed on the form, so the submit handler reads
     * their initial empty text.
     */
    public void buildGUI_Registration() {
        this.carrierChoice = new ChoiceGroup("Choose your carrier:", Choice.EXCLUSIVE);
        for (int i=0; i<carriers.length; i++) {
            carrierChoice.append(carriers[i][1], null);
        }
        
        submitRegisterCommand = new Command("Submit", Command.OK, 1);
        
        this.registrationForm = new Form("mShare Registration");
        this.firstNameField = new TextField("First Name", "", 64, TextField.ANY);
        this.lastNameField = new TextField("Last Name", "", 64, TextField.ANY);
        this.emailField = new TextField("E-mail", "", 64, TextField.ANY);
        this.registerUsernameField = new TextField("Username", "", 64, TextField.ANY);
        this.registerPasswordField = new TextField("Password", "", 64, TextField.PASSWORD);
        this.retypePasswordField = new TextField("Re-type Password", "", 64, TextField.PASSWORD);
        this.mobileField = new TextField("Mobile Number", "", 64, TextField.ANY);
        
        registrationForm.addCommand(submitRegisterCommand);
        registrationForm.addCommand(backLoginCommand);
        
        registrationForm.append(registerUsernameField);
        registrationForm.append(registerPasswordField);
        registrationForm.append(retypePasswordField);
        registrationForm.append(emailField);
        registrationForm.append(mobileField);
        registrationForm.append(carrierChoice);
        
    }
    
    /**
     * The label and text start empty; the "SHARING" branch of switchDisplay fills them with the
     * shared file name and number.
     */
    public void buildGUI_confirmStatement_StringItem() {
        this.sharedDoneForm = new Form("Done");
        this.sharedDoneItem = new StringItem("", null);
        sharedDoneItem.setLabel(""); sharedDoneItem.setText("");
        sharedDoneForm.append(sharedDoneItem);
        sharedDoneForm.addCommand(homeCommand);
    }
    
    /**
     * Lists folder names from the bucket reply. With no folders, a "**NO FOLDERS**" placeholder is
     * shown and the delete, view and upload commands are left off. As a result, every handler that
     * reads folders[folderIndex] from this form only runs when there is at least one real row.
     */
    public void buildGUI_MyFiles_BucketBrowser() {
        this.myFilesForm = new Form("My Files");
        this.folderChoice = new ChoiceGroup("My Folders", Choice.EXCLUSIVE);
        myFilesForm.deleteAll();
        this.headerItem = new ImageItem("", headerImage, ImageItem.LAYOUT_CENTER, "mShare", ImageItem.PLAIN);
        myFilesForm.append(headerItem);
        
        this.folders = StorageClient.parseBucketKeywords(response);
        for (int i=0; i<folders.length; i++) {
            folderChoice.append(folders[i][1], null);
        }
        if (folders.length == 0) {
            folderChoice.append("**NO FOLDERS**", null);
        }
        myFilesForm.append(folderChoice);
        
        this.createFolderCommand = new Command("Create Folder", Command.OK, 3);
        myFilesForm.addCommand(homeCommand);
        myFilesForm.addCommand(createFolderCommand);
        if (folders.length > 0) {
            this.deleteFolderCommand = new Command("Delete Folder", Command.OK, 4);
            myFilesForm.addCommand(deleteFolderCommand);
            this.viewFolderCommand = new Command("View Folder", Command.OK, 4);
            myFilesForm.addCommand(viewFolderCommand);
            this.uploadToFolderCommand = new Command("Upload to Selected", Command.OK, 1);
            myFilesForm.addCommand(uploadToFolderCommand);
        }
        
    }
    
    /**
     * Lists file names from column 2 of folderFiles. Download, delete and share are only added
     * when the folder has files, so their handlers always index a real row. Back reloads the
     * bucket list.
     */
    public void buildGUI_MyFiles_BucketFileBrowser() {
        this.folderFilesForm = new Form("My Files");
        this.folderFilesChoice = new ChoiceGroup("Files:", Choice.EXCLUSIVE);
        
        folderFiles = StorageClient.parseFileEntries(response);
        for (int i=0; i<folderFiles.length; i++) {
            folderFilesChoice.append(folderFiles[i][2], null);
        }
        if (folderFiles.length == 0) {
            folderFilesChoice.append("**FOLDER EMPTY**", null);
        }
        
        folderFilesForm.append(folderFilesChoice);
        this.deleteFileCommand = new Command("Delete", Command.OK, 1);
        this.shareFileCommand = new Command("Share", Command.OK, 1);
        this.downloadFileCommand = new Command("Download", Command.OK, 1);
        if (folderFiles.length > 0) {
            folderFilesForm.addCommand(downloadFileCommand);
            folderFilesForm.addCommand(deleteFileCommand);
            folderFilesForm.addCommand(shareFileCommand);
        }
        folderFilesForm.addCommand(backCommand);
    }
    
    /**
     * Refills the shared confirmForm for the chosen shared file and downloadDir. MIDP ignores
     * adding a command already on a screen, so repeated confirmations do not duplicate Download.
     */
    public void buildGUI_confirmation_DL() {
        if (pathSetCommand != null) confirmForm.removeCommand(pathSetCommand);
        confirmFileItem.setLabel("Download file:\n");
        confirmFileItem.setText(sharedFiles[sharedIndex][2]);
        confirmDirItem.setLabel("to directory:\n");
        confirmDirItem.setText(downloadDir);
        confirmForm.addCommand(downloadCommand);
    }
    
    public void buildGUI_confirmationUL() {
        
    }
    
    /**
     * Save Here starts the download into the browsed directory; Cancel goes through cancelCommand,
     * which reloads the folder's file list.
     */
    public void buildGUI_DL_MyFiles_confirm() {
        this.downloadBrowser = new FileBrowser(display); downloadBrowser.setTitle("Save To:");
        this.downloadBrowser.addCommand(this.saveHereCommand);
        this.downloadBrowser.addCommand(this.cancelCommand);
    }
    
    /**
     * OK posts a create request with nextScreen "CREATEBUCKET"; Back reloads the bucket list.
     */
    public void buildGUI_CreateBucket() {
        this.bucketForm = new Form("Create Folder");
        this.createFolderOkCommand = new Command("OK", Command.OK, 1);
        this.folderNameField = new TextField("Folder Name: ", null, 32, TextField.ANY); folderNameField.setString("");
        bucketForm.deleteAll();
        bucketForm.append(folderNameField);
        bucketForm.addCommand(this.backCommand);
        bucketForm.addCommand(createFolderOkCommand);
    }
    
    
    /**
     * Same form as buildGUI_CreateBucket, but with separate OK and Cancel commands, so the result
     * returns into the send flow ("CREATEBUCKET_SF" or the destination list) instead of My Files.
     */
    public void buildGUI_CreateBucket_SF() {
        this.bucketForm = new Form("Create Folder");
        this.folderNameField = new TextField("Folder Name: ", null, 32, TextField.ANY); folderNameField.setString("");
        bucketForm.deleteAll();
        bucketForm.append(folderNameField);
        this.cancelDestCommand = new Command("Cancel", Command.CANCEL, 0);
        this.okDestCommand = new Command("OK", Command.OK, 0);
        bucketForm.addCommand(cancelDestCommand);
        bucketForm.addCommand(okDestCommand);
    }
    
    
    /**
     * Requires folderIndex to have been set from folderChoice first; the "DELETEBUCKET" branch of
     * switchDisplay later rewrites this same form to show the outcome.
     */
    public void buildGUI_DeleteBucket() {
        this.bucketForm = new Form("Delete Folder");
        this.deleteFolderOkCommand = new Command("OK", Command.OK, 1);
        this.bucketItem = new StringItem("Delete the following folder: ", null);
        bucketItem.setText(folders[folderIndex][1]);
        bucketForm.append(bucketItem);
        bucketForm.addCommand(backCommand);
        bucketForm.addCommand(deleteFolderOkCommand);
    }
    
    /**
     * Rebuilds the form, the fields and loginCommand on every call, so logging out or backing out
     * always shows empty username and password fields.
     */
    public void buildGUI_Login() {
        loginForm = new Form("Login " + version);
        loginForm.deleteAll();
        loginCommand = new Command("Login", Command.OK, 1);
        this.registerCommand = new Command("Register", Command.OK, 3);
        usernameField = new TextField("Username", "", 64, TextField.ANY);
        passwordField = new TextField("Password", "", 64, TextField.PASSWORD);
        loginForm.addCommand(loginCommand);
        loginForm.addCommand(exitCommand);
        loginForm.addCommand(registerCommand);
        loginForm.addCommand(forgotPasswordCommand);
        logoItem = new ImageItem("", logoImage, ImageItem.LAYOUT_CENTER, "mShare", ImageItem.PLAIN);
        loginForm.append(logoItem);
        loginForm.append(usernameField);
        loginForm.append(passwordField);
        loginForm.addCommand(aboutCommand);
        loginForm.addCommand(helpCommand);
    }
    
    /**
     * Entry 0 is an image-only header with empty text, and commandAction ignores its selection.
     * The other entries are dispatched by their exact text, so renaming one means changing the
     * matching string in commandAction too.
     */
    public void buildGUI_MainMenu() {
        this.mainMenu = new List("mShare", Choice.IMPLICIT);
        mainMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
        mainMenu.deleteAll();
        mainMenu.append("", this.headerImage2);
        mainMenu.append("Send Files", null);
        mainMenu.append("Accept Files", null);
        mainMenu.append("My Files", null);
        mainMenu.append("Preferences", null);
        mainMenu.append("Logout", null);
        mainMenu.addCommand(exitCommand);
        mainMenu.addCommand(aboutCommand);
        mainMenu.addCommand(helpCommand);
        
        // An IMPLICIT list needs exactly one selected element; only index 1 is set, so with six
        // entries the flags are {false, true, false, false, false, false}, and "Send Files" starts
        // highlighted.
        boolean [] flags = new boolean [mainMenu.size()];
        for (int i=0; i<flags.length; i++) {
            if (i==1) {
                flags[i] = true;
            }
            else {
                flags[i] = false;
            }
        }
        mainMenu.setSelectedFlags(flags);
        
    }
    
    /**
     * Parses the shared-file reply into sharedFiles and lists column 2. With no files, a "NO
     * FILES" placeholder is shown and Download is withheld, so downloadSharedCommand always picks
     * a real row.
     */
    public void buildGUI_AcceptFiles_ChooseFile() {
        acceptFilesForm = new Form("Accept Files");
        acceptFilesForm.deleteAll();
        this.headerItem = new ImageItem("", headerImage, ImageItem.LAYOUT_CENTER, "mShare", ImageItem.PLAIN);
        acceptFilesForm.append(headerItem);
        this.sharedFiles = StorageClient.parseFileList(response);
        this.sharedFilesChoice = new ChoiceGroup("Shared Files", Choice.EXCLUSIVE);
        sharedFilesChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        for (int i=0; i<sharedFiles.length; i++) {
            sharedFilesChoice.append(sharedFiles[i][2], null);
        }
        acceptFilesForm.addCommand(homeCommand);
        if (downloadSharedCommand != null) acceptFilesForm.removeCommand(this.downloadSharedCommand);
        if (sharedFiles.length > 0) {
            this.downloadSharedCommand = new Command("Download", Command.OK, 1);
            acceptFilesForm.addCommand(downloadSharedCommand);
        }
        else {
            sharedFilesChoice.append("NO FILES", null);
        }
        acceptFilesForm.append(sharedFilesChoice);
    }
    
    /**
     * Keeps the visible screen so startApp can resume on it.
     */
    public void pauseApp() {
        this.pausedScreen = display.getCurrent();
    }
    
    public void destroyApp(boolean unconditional) {
        
    }
    
    public void buildGUI_ProgressBar(String type) {
        if (type.equals("UPLOAD")) {
            
        }
        else if (type.equals("DOWNLOAD")) {
            
        }
    }
    
    
    
    
    /**
     * Worker loop: when requestPending is set, it rebuilds resultForm with a status item and a
     * gauge chosen by transferType, shows it, and makes the blocking server call. It then either
     * shows the error reply or moves on via switchDisplay. Otherwise it sleeps 600 ms, so a
     * request waits up to that long before it starts.
     */
    public void run() {
        try {
            while(true) {
                if (requestPending) {
                    // Old results and commands are stripped, and a fresh status item is wired into
                    // serverApi, so every request starts from a clean progress screen with only
                    // Cancel available.
                    resultForm.deleteAll();
                    resultForm.removeCommand(homeCommand);
                    resultForm.removeCommand(logoutCommand);
                    if (shareConfirmCommandDone != null) resultForm.removeCommand(shareConfirmCommandDone);
                    progressItem = new StringItem("", null);
                    serverApi.statusItem = progressItem;
                    resultForm.append(progressItem);
                    resultForm.addCommand(cancelProgressCommand);
                    
                    if (transferType.equals("DOWNLOADFILE")) {
                        int size = 1; //a gauge needs a maximum above 0; downloadFile reports a size that is not a number
                        try {
                            // The size text from the file row sets the gauge maximum: "2048" gives
                            // 2048, "0" or a negative value is raised to 1, and non-numeric text
                            // keeps the default 1.
                            size = Math.max(Integer.parseInt(transferInfo.size), 1);
                        } catch (NumberFormatException sizeEx) { }
                        progress = new Gauge("Downloading...", false, size, 0);
                        progress.setValue(0);
                        // The browsers are released once their choices have been copied into
                        // transferInfo or uploadInfo, since those objects are what the transfer
                        // reads.
                        downloadBrowser = null;
                        saveDirBrowser = null;
                    }
                    else if (transferType.equals("COMM")) {
                        // Plain server calls have no known length, so an indefinite running gauge
                        // is shown.
                        progress = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        progress.setValue(Gauge.CONTINUOUS_RUNNING);
                    }
                    else if (transferType.equals("UPLOADFILE")) {
                        progress = new Gauge("Uploading...", false, 100, 0);
                        progress.setValue(0);
                        uploadBrowser = null;
                    } else if (transferType.equals("SHARESEND_STEP1")) {
                        progress = new Gauge("Uploading...", false, 100, 0);
                        progress.setValue(0);
                        localFileBrowser = null;
                    }
                    progress.setLayout(Item.LAYOUT_VSHRINK);
                    resultForm.append(progress);
                    // The progress form is shown before the blocking call below, so the user sees
                    // the gauge and can press Cancel.
                    display.setCurrent(resultForm);
                    resultForm.setCommandListener(this);
                    try {
                        if (transferType.equals("DOWNLOADFILE")) {
                            serverApi.progressGauge = progress;
                            // The target path is saveDir plus only the last path segment of the
                            // remote name: saveDir "/root1/photos/" and name "a/b/c.jpg" give
                            // "/root1/photos/c.jpg". An invalid name throws inside this try, and
                            // the failure is shown on resultForm.
                            serverApi.downloadFile(transferInfo.fileUrl, //file_id
                                                   transferInfo.size, //file_size,
                                                   transferInfo.saveDir + localFileName(transferInfo.fileName)); //target path
                            
                        } else if (transferType.equals("COMM")) {
                            // The body is posted as UTF-8, and the reply is kept in response for
                            // the next screen builder to parse.
                            response = serverApi.postXml(request.getBytes("UTF-8"));
                        }        
                        else if (transferType.equals("UPLOADFILE")) {
                            serverApi.progressGauge = progress;
                            response = serverApi.uploadFile(uploadInfo.username,
                                                            uploadInfo.token,
                                                            uploadInfo.bucket,
                                                            uploadInfo.fileName,
                                                            uploadInfo.fileUrl,
                                                            uploadInfo.parameters);
                        } else if (transferType.equals("SHARESEND_STEP1")) {
                            serverApi.progressGauge = progress;
                            // Two-step send. The file is uploaded to uploadInfo.bucket, and a file
                            // id is cut from the upload reply. A share request for that id and
                            // shareNumber is then posted, and its reply replaces response.
                            response = serverApi.uploadFile(uploadInfo.username,
                                                            uploadInfo.token,
                                                            uploadInfo.bucket,
                                                            uploadInfo.fileName,
                                                            uploadInfo.fileUrl,
                                                            uploadInfo.parameters);
                            //to get file id
                            int fileStart = 28;
                            // The id is taken from a fixed start offset up to two characters
                            // before the first "}". The character just before the brace is
                            // dropped, so this depends on the exact layout of the upload reply.
                            int fileEnd = response.indexOf("}")-1;
                            String fileId = response.substring(fileStart, fileEnd);
                            this.response = serverApi.postXml(StorageClient.buildShareFileRequest(this.username,
                                                                                                  this.token,
                                                                                                  uploadInfo.bucket,
                                                                                                  fileId,
                                                                                                  shareNumber).getBytes("UTF-8"));
                            progress.setLabel("Finished Sharing File");
                        }
                        // The call has returned, so cancelling no longer applies.
                        resultForm.removeCommand(this.cancelProgressCommand);
                        
                        // A reply beginning with {"error": counts as a failure: it is shown raw
                        // with the server URL and host. The way out is Home when logged in, or
                        // back to login otherwise; nextScreen is not visited.
                        if (response.startsWith("{\"error\":")) {
                            resultForm.deleteAll();
                            resultForm.append("Error occured:\n" + response);
                            display.setCurrent(resultForm);
                            if (loggedIn) {
                                resultForm.addCommand(homeCommand);
                            }
                            else {
                                resultForm.addCommand(backLoginCommand);
                            }
                            resultForm.append("URL: " + this.serverUrl + "\nHost: " + this.serverHost);
                            resultForm.setCommandListener(this);
                            
                        }
                        else {
                            // Success: the follow-up screen for this request is built from
                            // response.
                            switchDisplay(nextScreen);
                        }
                        
                    }
                    catch (Exception e) {
                        // An exception whose message is "HTTPCANCEL" is treated as a user cancel.
                        // The cancelled flag set by cancelProgressCommand is cleared here, so the
                        // next request does not start out cancelled.
                        if ("HTTPCANCEL".equals(e.getMessage())) {
                            requestPending = false;
                            serverApi.cancelled = false;
                            resultForm.deleteAll();
                            if (loggedIn) {
                                resultForm.addCommand(homeCommand);
                                resultForm.append("Action Canceled");
                            }
                            else {
                                resultForm.addCommand(backLoginCommand);
                                resultForm.append("Action Canceled");
                            }
                            
                        }
                        else {
                            // Any other failure appends the exception and the last response to
                            // resultForm, with Home or back-to-login as the way out.
                            e.printStackTrace();
                            resultForm.append("Error occured: " + e.toString() + "\n Failed to POST to server.\n" + response);
                            display.setCurrent(resultForm);
                            if (loggedIn) {
                                resultForm.addCommand(homeCommand);
                            }
                            else {
                                resultForm.addCommand(backLoginCommand);
                            }
                            
                            resultForm.setCommandListener(this);
                            
                        }
                        resultForm.removeCommand(this.cancelProgressCommand);
                    }
                    catch (OutOfMemoryError o) {
                        o.printStackTrace();
                        resultForm.append("Error occured: " + o.toString() + "\n\n" + response);
                        display.setCurrent(resultForm);
                        resultForm.setCommandListener(this);
                    }
                    // Cleared whatever the outcome, so the loop goes back to waiting for the next
                    // request.
                    requestPending = false;
                }
                else {
                    //put background thread to sleep    
                    Thread.sleep(600);
                }
                
            }
        }
        catch (InterruptedException intex) {
            
        }
    }
    
    /**
     * Reduces a remote file name to its last segment after the final '/' or '\\'. For example,
     * "docs/report.pdf" gives "report.pdf", "C:\\x\\a.txt" gives "a.txt", and a name with no
     * separator is kept whole. null passes through unchanged. An empty result, ".", or "..", as
     * from "dir/" or "a/..", throws IllegalArgumentException, so no download path can end in a
     * directory step.
     */
    private static String localFileName(String name) {
        if (name == null) {
            return null;
        }
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1);
        if (base.length() == 0 || base.equals(".") || base.equals("..")) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return base;
    }
    
    /**
     * Maps a screen key to the screen that follows it. run calls it after a successful reply, and
     * commandAction calls it directly for steps that need no server call. Unknown keys do nothing.
     * Most branches rebuild their screen from the current response, so they must run after the
     * matching request.
     */
    public void switchDisplay(String request) {
        if (request.equals("LOGIN")) {
            // The browsers are created at login so the download and upload handlers have instances
            // to use later.
            buildGUI_filebrowsers();
            
            //Get access token
            int tokenStart = this.response.indexOf("token");
            int tokenEnd = response.indexOf("\"}");
            try {
                // The token is the text between "token":" and the first "}. For
                // {"token":"abc123"}, "token" is at 2, the start is 2+8=10, "} is at 16, giving
                // "abc123". If substring throws, the raw reply is shown with back-to-login, and
                // loggedIn stays false.
                token = response.substring(tokenStart+"token\":\"".length(), tokenEnd);
                loggedIn = true;
            } catch (Exception tokenEx) { resultForm.append(response); resultForm.addCommand(backLoginCommand); display.setCurrent(resultForm); resultForm.setCommandListener(this); return; }
            
            display.setCurrent(mainMenu);
            mainMenu.setCommandListener(this);
        }
        
        else if (request.equals("GET_SHARED_LIST")) {
            buildGUI_AcceptFiles_ChooseFile();
            display.setCurrent(acceptFilesForm);
            acceptFilesForm.setCommandListener(this);
            display.setCurrentItem(sharedFilesChoice);
            
        }
        else if (request.equals("DownShared_ChoosePath")) {
            // The browsers are rebuilt, which also resets downloadDir to "". The browser's
            // commands are routed to this class through its listener field rather than through
            // setCommandListener.
            buildGUI_filebrowsers();
            display.setCurrent(saveDirBrowser);
            this.saveDirBrowser.listener = this;
        }
        
        else if(request.equals("DownShared_PathSet")) {
            
            buildGUI_confirmation_DL();
            display.setCurrent(confirmForm);
            this.confirmForm.setCommandListener(this);
        }
        
        else if (request.equals("DOWNLOADING")) {
            // The download runs on the already visible progress form; only Home is added so the
            // user can leave once it finishes.
            resultForm.addCommand(homeCommand);
            resultForm.setCommandListener(this);
        }
        else if (request.equals("MYFILES_BUCKETLIST")) {
            buildGUI_MyFiles_BucketBrowser();
            display.setCurrent(myFilesForm);
            myFilesForm.setCommandListener(this);
            display.setCurrentItem(folderChoice);
        }
        else if (request.equals("DELETEBUCKET")) {
            // Rewrites the form left by buildGUI_DeleteBucket in place to report success; Back
            // then reloads the bucket list.
            bucketForm.removeCommand(deleteFolderCommand);
            bucketForm.removeCommand(deleteFolderOkCommand);
            bucketForm.removeCommand(homeCommand);
            
            bucketForm.setTitle("Delete Successful");
            bucketItem.setLabel("Folder has been deleted.");
            bucketItem.setText("");
            bucketForm.addCommand(this.backCommand);
            
            display.setCurrent(bucketForm);
            bucketForm.setCommandListener(this);
            
            
        }
        
        else if (request.equals("CREATEBUCKET")) {
            // The name field is removed and a new item reports success on the same bucketForm;
            // Back reloads the bucket list.
            bucketForm.deleteAll();
            
            bucketForm.removeCommand(createFolderCommand);
            bucketForm.removeCommand(createFolderOkCommand);
            bucketForm.removeCommand(homeCommand);
            
            bucketForm.setTitle("Create Successful");
            bucketItem = new StringItem("SUCCESS", null);
            bucketItem.setLabel("Folder has been created.");
            bucketItem.setText("");
            bucketForm.append(bucketItem);
            bucketForm.addCommand(this.backCommand);
            
            display.setCurrent(bucketForm);
            bucketForm.setCommandListener(this);
            
            
        }
        
        else if (request.equals("REMOTEFILEBROWSER")) {
            buildGUI_MyFiles_BucketFileBrowser();
            display.setCurrent(folderFilesForm);
            folderFilesForm.setCommandListener(this);
        }
        else if (request.equals("DELETING")) {
            // Replaces OK and Cancel with okCommand, which reloads the file list. The reply is
            // checked here only for the shorter prefix {"error.
            deleteConfirmForm.removeCommand(deleteFileOkCommand);
            deleteConfirmForm.removeCommand(cancelCommand);
            deleteConfirmForm.addCommand(this.okCommand);
            //Check for success
            if (response.startsWith("{\"error")) {
                deleteResultItem.setLabel("FAIL!");
                deleteResultItem.setText("\n" + response);
            }
            else {
                deleteResultItem.setLabel("Success!");
                deleteResultItem.setText("\nFile Deleted.");
            }
            display.setCurrent(deleteConfirmForm);
            deleteConfirmForm.setCommandListener(this);
        }
        
        else if (request.equals("UPLOADING")) {
            resultForm.addCommand(homeCommand);
            resultForm.setCommandListener(this);
        }
        else if (request.equals("SHARING")) {
        
            // Reads folderFiles[fileIndex] and sharedWith, which were both set when
            // shareSubmitCommand fired.
            this.sharedDoneItem.setLabel("Successfully shared " + folderFiles[fileIndex][2]);
            this.sharedDoneItem.setText(" with " + this.sharedWith);
            display.setCurrent(this.sharedDoneForm);
            this.sharedDoneForm.setCommandListener(this);
        
        } else if (request.equals("GETCARRIERS")) {
            // The carrier list must be parsed before buildGUI_Registration, which reads carriers.
            this.carriers = StorageClient.parseCarriers(response);
            buildGUI_Registration();
            display.setCurrent(this.registrationForm);
            this.registrationForm.setCommandListener(this);
        } else if (request.equals("REGISTER")) {
            //Get access token
            int tokenStart = this.response.indexOf("token");
            int tokenEnd = response.indexOf("\"}");
            try {
                // Same token extraction as in the LOGIN branch; on failure, the raw reply and
                // exception are shown.
                token = response.substring(tokenStart+"token\":\"".length(), tokenEnd);
            } catch (Exception tokenEx) { resultForm.append(response + "\n" + tokenEx.toString()); display.setCurrent(resultForm); resultForm.setCommandListener(this); }
        
            //Reset result form
            resultForm.deleteAll();
            this.registerDoneBackCommand = new Command("Back", Command.BACK, 1);
            resultForm.addCommand(this.registerDoneBackCommand);
            resultForm.removeCommand(logoutCommand);
            this.resultForm.append("Registration Successful.\nPress Back and proceed to login.");
            
        } else if (request.equals("SF_BUCKET")) {
            buildGUI_SendFile_ChooseDest();
            display.setCurrent(this.chooseDestForm);
            this.chooseDestForm.setCommandListener(this);
        }
        else if (request.equals("SF_CHOOSEFILE")) {
            buildGUI_SendFile_LocalFileBrowser();
            this.display.setCurrent(localFileBrowser);
            localFileBrowser.listener = this;
        } else if (request.equals("SF_CONFIRM")) {
            buildGUI_SendFile_CONFIRM();
            display.setCurrent(this.shareConfirmForm);
            shareConfirmForm.setCommandListener(this);
        }
        else if (request.equals("SHARESEND_STEP1")) {
            // The upload and share ran on the visible progress form, so only Home is added.
            resultForm.addCommand(homeCommand);
            resultForm.removeCommand(shareConfirmCommandDone);
            resultForm.setCommandListener(this);
        }
        
        else if (request.equals("CHANGETEMP")) {
            buildGUI_SETTEMP();
            this.tempBrowser.listener = this;
            this.display.setCurrent(tempBrowser);
        } else if (request.equals("FORGOTPASS")) {
            resultForm.deleteAll();
            resultForm.append("You password has been e-mailed to you.");
            resultForm.addCommand(this.backLoginCommand);
            display.setCurrent(resultForm);
            resultForm.setCommandListener(this);
        } else if (request.equals("CREATEBUCKET_SF")) {
            // After creating a folder from the send flow, this prepares a bucket-list request with
            // nextScreen "SF_BUCKET" but does not raise requestPending. okSavedCommand raises it,
            // so the refreshed destination list loads only after the user presses OK.
            resultForm.deleteAll();
            this.request = StorageClient.buildGetBucketsRequest(this.username, this.token, "0", "9999");
            resultForm.append("Folder Created");
            this.okSavedCommand = new Command("OK", Command.OK, 0);
            this.nextScreen = "SF_BUCKET";
            resultForm.addCommand(this.okSavedCommand);
            display.setCurrent(resultForm);
            resultForm.setCommandListener(this);
            
        }

    }
    
    /**
     * The single handler for every screen. Each block compares the command by reference with a
     * field, and the blocks are independent ifs, not else-ifs. Handlers that need the server fill
     * request, nextScreen and transferType and raise requestPending for run. Others switch screens
     * directly.
     */
    public void commandAction(Command command, Displayable displayable) {
        
        // The result form is emptied on every command, including Cancel during a transfer.
        resultForm.deleteAll();
        
        if (command == this.okSavedCommand) {
            // Sends the bucket-list request prepared by the "CREATEBUCKET_SF" branch, which
            // returns to the destination chooser.
            this.requestPending = true;
        }
        
        if (command == this.createFolderFromDestCommand) {
            buildGUI_CreateBucket_SF();
            this.display.setCurrent(bucketForm);
            this.bucketForm.setCommandListener(this);
        }
        
        if (command == this.cancelDestCommand) {
            buildGUI_SendFile_ChooseDest();
            this.display.setCurrent(this.chooseDestForm);
            this.chooseDestForm.setCommandListener(this);
        }
        
        if (command == this.okDestCommand) {
            // The folder name is trimmed; the empty third argument goes to buildPutBucketRequest
            // as given.
            this.request = StorageClient.buildPutBucketRequest(this.username, this.token, "", this.folderNameField.getString().trim());
            this.nextScreen = "CREATEBUCKET_SF";
            resultForm.setCommandListener(this);
            display.setCurrent(resultForm);
            requestPending = true;
            this.transferType = "COMM";
        }
        if (command == cancelProgressCommand) {
            // Only sets the cancelled flag on serverApi; run reacts when the transfer ends with an
            // "HTTPCANCEL" exception.
            this.serverApi.cancelled = true;
        }
        if (command == forgotPasswordCommand) {
            buildGUI_FORGOTPASS();
            display.setCurrent(this.forgotForm);
            forgotForm.setCommandListener(this);
        }
        
        if (command == forgotOkCommand) {
            //Post request
            this.request = StorageClient.buildMailPasskeyRequest(this.emailRetrieveField.getString());
            
            //set up to go
            this.transferType = "COMM";
            this.nextScreen = "FORGOTPASS";
            requestPending = true;
        }
        // The two help variants differ only in their way back: to login from the login form, and
        // Home from the main menu.
        if (command == helpCommand && displayable == loginForm) {
            this.helpAlert = new Alert("Help", "Go to http://mshare.northwind.example/index.php?help for help", this.logoImage, AlertType.INFO);
            helpAlert.addCommand(this.backLoginCommand);
            helpAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(helpAlert);
            helpAlert.setCommandListener(this);
        }
        
        if (command == helpCommand && displayable == mainMenu) {
            this.helpAlert = new Alert("Help", "Go to http://mshare.northwind.example/index.php?help for help", this.logoImage, AlertType.INFO);
            helpAlert.addCommand(this.homeCommand);
            helpAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(helpAlert);
            helpAlert.setCommandListener(this);
        }
        
        if (command == this.aboutCommand && displayable == loginForm) {
            buildGUI_ABOUT_PRE();
            this.aboutForm.setCommandListener(this);
            display.setCurrent(aboutForm);
        }
        
        if (command == this.aboutCommand && displayable == mainMenu) {
            buildGUI_ABOUT_POST();
            this.aboutForm.setCommandListener(this);
            display.setCurrent(aboutForm);
        }
         
        if (command == tempCommand) {
            buildGUI_SETTEMP();
            this.tempBrowser.listener = this;
            this.display.setCurrent(tempBrowser);
        }
        
        if (command == registerDoneBackCommand) {
            this.display.setCurrent(loginForm);
            loginForm.setCommandListener(this);
            display.setCurrentItem(usernameField);
            // Restores logoutCommand, which the "REGISTER" branch removed from resultForm, before
            // leaving for login.
            resultForm.addCommand(this.logoutCommand);
            resultForm.removeCommand(registerDoneBackCommand);
            resultForm.deleteAll();
        }
        
        if (command == setTempCommand) {
            // "/" is refused as the temp directory; the Back command on the alert returns to the
            // same browser.
            if (tempBrowser.currentPath.equals("/")) {
                errorAlert = new Alert("ERROR!", //Title
                                   "You cannot save to the root directory becaue it is not a real folder, merely a listing of available disks. Please choose a directory to save to", //Text
                                   null, //Image
                                   AlertType.ERROR); //Type
                
                errorAlert.setTimeout(Alert.FOREVER);
                tempErrorBackCommand = new Command("Back", Command.BACK, 3);
                errorAlert.addCommand(tempErrorBackCommand);
                
                display.setCurrent(errorAlert);
                errorAlert.setCommandListener(this);
            }
            else {
                // Applies the new temp directory to serverApi at once and persists it as
                // "temp=<path>" so load_PREFS restores it on the next start.
                this.serverApi.buildTempUrl(this.tempBrowser.currentPath);
                write_PREFS("temp=" + this.tempBrowser.currentPath);
                this.tempDir = this.tempBrowser.currentPath;
                this.tempBrowser = null;
                display.setCurrent(mainMenu);
                mainMenu.setCommandListener(this);
            }
        }
        
        if (command == tempErrorBackCommand) {
            display.setCurrent(tempBrowser);
        }
        
        if (command == SplashScreen.dismissCommand) {
            loginForm.setCommandListener(this);
            display.setCurrent(loginForm);
            display.setCurrentItem(usernameField);
        }
        
        if (command == this.shareConfirmCommandDone) {
            shareConfirmForm.removeCommand(shareConfirmCommandDone);
            // uploadInfo was already filled by the local file selection and storeHereCommand, so
            // run can upload and then share without further input.
            this.transferType = "SHARESEND_STEP1";
            this.nextScreen = "SHARESEND_STEP1";
            requestPending = true;
        }
        
        if (command == storeHereCommand) {
            // Column 0 of the chosen folder becomes the upload bucket, and column 1 is kept for
            // display on the confirmation form.
            this.folderIndex = storageChoice.getSelectedIndex();
            this.uploadInfo.bucket = this.folders[folderIndex][0];
            this.storageName = this.folders[folderIndex][1];
            
            //Go to confirmation form
            switchDisplay("SF_CONFIRM");
            
        }
        
        if (command == sendNumberOkCommand) {
            //Perform check
            if (sendNumberField.getString().trim().length() != 10) {
                
                phoneAlert = new Alert("ERROR!", //Title
                                   "Invalid phone number. Please input in numbers only, 10-digit format", //Text
                                   null, //Image
                                   AlertType.ERROR); //Type
                
                phoneAlert.setTimeout(Alert.FOREVER);
                phoneBackCommand = new Command("Back", Command.BACK, 3);
                phoneAlert.addCommand(phoneBackCommand);
                
                display.setCurrent(phoneAlert);
                phoneAlert.setCommandListener(this);
                
            }
            else {
                boolean failed = false;
                char [] number = sendNumberField.getString().trim().toCharArray();
                
                for (int i=0; i<10; i++) {
                    if (!Character.isDigit(number[i])) {
                        failed = true;
                    } // else, continue checking
                }
                if (failed) {
                    phoneAlert = new Alert("ERROR!", //Title
                       "Invalid phone number. Please input in numbers only, 10-digit format", //Text
                       null, //Image
                       AlertType.ERROR); //Type
    
                    phoneAlert.setTimeout(Alert.FOREVER);
                    phoneBackCommand = new Command("Back", Command.BACK, 3);
                    phoneAlert.addCommand(phoneBackCommand);
    
                    display.setCurrent(phoneAlert);
                    phoneAlert.setCommandListener(this);
                }
                else {
                    this.shareNumber = sendNumberField.getString();
                    this.transferType = "COMM";
                    this.nextScreen = "SF_CHOOSEFILE";
                    // Choosing the local file needs no server call, so the browser is opened
                    // directly.
                    this.switchDisplay(this.nextScreen);
                }
                
            }
        }
        if (command == phoneBackCommand) {
            buildGUI_SendFile_InputNumber();
            this.display.setCurrent(sendNumberForm);
            sendNumberForm.setCommandListener(this);
        }
        
        if (command == FileBrowser.selectCommand && displayable == localFileBrowser) {
            // The selected entry text serves as both the file name and the upload parameter, and
            // the browser's selectedDir as the file location. A bucket list is then fetched for
            // the "SF_BUCKET" chooser.
            this.uploadInfo.fileName = localFileBrowser.getString(localFileBrowser.getSelectedIndex());
            this.uploadInfo.fileUrl = localFileBrowser.selectedDir;
            this.uploadInfo.parameters = localFileBrowser.getString(localFileBrowser.getSelectedIndex());
            this.uploadInfo.token = this.token;
            this.uploadInfo.username = this.username;
            
            this.nextScreen = "SF_BUCKET";
            this.transferType = "COMM";
            
            shareFileName = uploadInfo.fileUrl;
            
            request = StorageClient.buildGetBucketsRequest(this.username, this.token, "0", "999");
            requestPending = true;
        }
        
        if (command == submitRegisterCommand) {
            this.transferType = "COMM";
            this.nextScreen = "REGISTER";
            // Reads the carrier id from column 0 of the chosen carriers row. The new username is
            // kept, but the user still has to log in afterwards.
            this.request = StorageClient.buildRegisterRequest(this.registerUsernameField.getString().trim(),
                this.registerPasswordField.getString().trim(),
                this.emailField.getString().trim(),
                this.mobileField.getString().trim(),
                this.carriers[carrierChoice.getSelectedIndex()][0],
                this.firstNameField.getString().trim(),
                this.lastNameField.getString()).trim();
                username = this.registerUsernameField.getString().trim();
            requestPending = true;
        }
        if (command == this.registerCommand) {
            this.transferType = "COMM";
            this.nextScreen = "GETCARRIERS";
            this.request = StorageClient.buildGetCarriersRequest();
            requestPending = true;
            
        }
        
        
        
        if (command == shareFileCommand) {
            // The selected file is captured before the share form replaces this screen; the
            // "SHARING" branch reads it afterwards.
            fileIndex = folderFilesChoice.getSelectedIndex();
            buildGUI_MyFiles_Share();
            display.setCurrent(shareForm);
            shareForm.setCommandListener(this);
            this.transferType = "COMM";
        }
        
        if (command == shareSubmitCommand) {
            // Same 10-digit rule as sendNumberOkCommand; when it fails, nothing happens and the
            // share form stays on screen.
            if (shareNumberField.getString().trim().length() == 10) {
                boolean failed = false;
                char [] number = shareNumberField.getString().trim().toCharArray();
            
                for (int i=0; i<10; i++) {
                    if (!Character.isDigit(number[i])) {
                        failed = true;
                    } // else, continue checking
                }
                if (!failed) {
                    this.sharedWith = shareNumberField.getString().trim();
                    this.request = StorageClient.buildShareFileRequest(this.username, this.token, folderFiles[fileIndex][1], folderFiles[fileIndex][2], this.sharedWith);
                    this.nextScreen = "SHARING";
                    resultForm.setCommandListener(this);
                    display.setCurrent(resultForm);
                    requestPending = true;
                    this.transferType = "COMM";
                }
                
            }
        }
        
        
        if (command == downloadFileCommand) {
            this.fileIndex =folderFilesChoice.getSelectedIndex();
            buildGUI_DL_MyFiles_confirm();
            display.setCurrent(downloadBrowser);
            downloadBrowser.listener = this;
            this.transferType = "COMM";
        }
        
        if (command == saveHereCommand) {
            
            //Check for /
            if (downloadBrowser.currentPath.equals("/")) {
                errorAlert = new Alert("ERROR!", //Title
                                   "You cannot save to the root directory becaue it is not a real folder, Please choose a directory to save to", //Text
                                   null, //Image
                                   AlertType.ERROR); //Type
                
                errorAlert.setTimeout(Alert.FOREVER);
                saveErrorBackCommand = new Command("Back", Command.BACK, 3);
                errorAlert.addCommand(saveErrorBackCommand);
                
                display.setCurrent(errorAlert);
                errorAlert.setCommandListener(this);
            }
            else {
                // Copies the chosen folderFiles row into transferInfo, using columns 0 to 3 for
                // URL, bucket, name and size. run reads these when transferType is "DOWNLOADFILE".
                this.transferInfo.username = this.username;
                transferInfo.token = this.token;
                transferInfo.fileUrl = folderFiles[fileIndex][0];
                transferInfo.bucket = folderFiles[fileIndex][1];
                transferInfo.fileName = folderFiles[fileIndex][2];
                transferInfo.size = folderFiles[fileIndex][3];
                transferInfo.saveDir = downloadBrowser.currentPath;
                
                nextScreen = "DOWNLOADING";
                transferType = "DOWNLOADFILE";
                requestPending = true;
            }
        }
        if (command == saveErrorBackCommand) {
            fileIndex =folderFilesChoice.getSelectedIndex();
            buildGUI_DL_MyFiles_confirm();
            display.setCurrent(downloadBrowser);
            downloadBrowser.listener = this;
            this.transferType = "COMM";
        }
        
        
        if (command == uploadToFolderCommand) {
            // The upload browser is recreated first, so adding backCommand affects the instance
            // about to be shown; folderIndex fixes the target folder for the select handler.
            buildGUI_filebrowsers();
            folderIndex = folderChoice.getSelectedIndex();
            uploadBrowser.addCommand(this.backCommand);
            display.setCurrent(uploadBrowser);
            uploadBrowser.listener = this;  
            this.transferType = "COMM";
        }
        
        if (command == FileBrowser.selectCommand && displayable == uploadBrowser) {
            //UPLOAD FILE!
            uploadInfo.bucket = folders[folderIndex][0];
            uploadInfo.fileName = uploadBrowser.getString(uploadBrowser.getSelectedIndex());
            uploadInfo.fileUrl = uploadBrowser.selectedDir;
            uploadInfo.parameters = uploadBrowser.getString(uploadBrowser.getSelectedIndex());
            uploadInfo.token = this.token;
            uploadInfo.username = this.username;
            
            nextScreen = "UPLOADING";
            transferType = "UPLOADFILE";
            requestPending = true;
            switchDisplay(nextScreen);
        }
        
        if (command == deleteFileCommand) {
            this.fileIndex = folderFilesChoice.getSelectedIndex();
            deleteConfirmForm = new Form("Confirm delete");
            deleteConfirmForm.deleteAll();
            deleteResultItem = new StringItem("Are you sure you want to delete ", null);
            // The prompt names the file and its folder; OK deletes by bucket id and file name, and
            // Cancel reloads the list.
            deleteResultItem.setText(folderFiles[fileIndex][2] + " from folder " + folders[folderIndex][1] + "?");
            deleteConfirmForm.append(deleteResultItem);
            this.deleteFileOkCommand = new Command("OK", Command.OK, 1);
            deleteConfirmForm.addCommand(this.deleteFileOkCommand);
            deleteConfirmForm.addCommand(this.cancelCommand);
            display.setCurrent(deleteConfirmForm);
            deleteConfirmForm.setCommandListener(this);
            this.transferType = "COMM";
        }
        
        if (command == cancelCommand) {
            // cancelCommand is shared by the share form, the save browser and the delete prompt,
            // and every one of them returns to the file list of folders[folderIndex].
            this.request = StorageClient.buildGetBucketRequest(this.username, this.token, folders[folderIndex][0], "0", "9999");
            this.nextScreen = "REMOTEFILEBROWSER";
            resultForm.setCommandListener(this);
            display.setCurrent(resultForm);
            requestPending = true;
            this.transferType = "COMM";
        }
        
        if (command == okCommand) {
            this.request = StorageClient.buildGetBucketRequest(this.username, this.token, folders[folderIndex][0], "0", "9999");
            this.nextScreen = "REMOTEFILEBROWSER";
            resultForm.setCommandListener(this);
            display.setCurrent(resultForm);
            requestPending = true;
            this.transferType = "COMM";
        }
        
        if (command == viewFolderCommand) {
            folderIndex = folderChoice.getSelectedIndex();
            this.request = StorageClient.buildGetBucketRequest(this.username, this.token, folders[folderIndex][0], "0", "9999");
            this.nextScreen = "REMOTEFILEBROWSER";
            resultForm.setCommandListener(this);
            display.setCurrent(resultForm);
            requestPending = true;
            this.transferType = "COMM";
        }
        
        if (command == createFolderCommand) {
            buildGUI_CreateBucket();
            this.display.setCurrent(bucketForm);
            this.bucketForm.setCommandListener(this);
            this.transferType = "COMM";
        }
        
        if (command == deleteFileOkCommand) {
            this.request = StorageClient.buildDeleteFileRequest(this.username, this.token, folders[folderIndex][0], folderFiles[fileIndex][2]);
            this.nextScreen = "DELETING";
            resultForm.deleteAll();
            resultForm.setCommandListener(this);
            display.setCurrent(resultForm);
            requestPending = true;
            this.transferType = "COMM";
        }
        
        if (command == createFolderOkCommand) {
            
            this.request = StorageClient.buildPutBucketRequest(this.username, this.token, "", folderNameField.getString().trim());
            this.nextScreen = "CREATEBUCKET";
            resultForm.setCommandListener(this);
            display.setCurrent(resultForm);
            requestPending = true;
            this.transferType = "COMM";
        }
        
        if (command == deleteFolderCommand) {
            //Get the folder
            folderIndex = folderChoice.getSelectedIndex();
            
            buildGUI_DeleteBucket();
            this.display.setCurrent(bucketForm);
            this.bucketForm.setCommandListener(this);
            this.transferType = "COMM";
        }
        
        if (command == deleteFolderOkCommand) {
            
            this.request = StorageClient.buildDeleteBucketRequest(this.username, this.token, folders[folderIndex][0]);
            this.nextScreen = "DELETEBUCKET";
            resultForm.setCommandListener(this);
            display.setCurrent(resultForm);
            requestPending = true;
            this.transferType = "COMM";
        }
        
        if (command == retryCommand) {
            resultForm.setCommandListener(this);
            display.setCurrent(resultForm);
            requestPending = true;
            transferType = "COMM";
        }
        
        if (command == backCommand ) {
            // backCommand appears on the file list, the folder forms and the upload browser, and
            // in each case it reloads the bucket list.
            nextScreen = "MYFILES_BUCKETLIST";
            request = StorageClient.buildGetBucketsRequest(this.username, this.token, "0", "9999");
            requestPending = true;
            this.transferType = "COMM";
        }
        
        if (command == logoutCommand) {
            this.buildGUI_Login();
            loginForm.setCommandListener(this);
            display.setCurrent(loginForm);
            display.setCurrentItem(usernameField);
            this.transferType = "COMM";
        }
        
        if (command == backLoginCommand) {
            this.buildGUI_Login();
            resultForm.removeCommand(backLoginCommand);
            display.setCurrent(loginForm);
            loginForm.setCommandListener(this);
            display.setCurrentItem(usernameField);
            this.transferType = "COMM";
        }
        
        if (command == exitCommand) {
            this.destroyApp(false);
            this.notifyDestroyed();
        }
        
        if (command == downloadSharedCommand) {
            this.sharedIndex = sharedFilesChoice.getSelectedIndex();
            this.nextScreen = "DownShared_ChoosePath";
            this.switchDisplay(nextScreen);
            this.transferType = "COMM";
        }
        
        if (command == downloadCommand) {
            transferInfo.username = this.username;
            transferInfo.token = this.token;
            transferInfo.fileUrl = this.sharedFiles[this.sharedIndex][0]; //file id
            transferInfo.bucket = this.sharedFiles[this.sharedIndex][1]; //bucket id
            transferInfo.fileName = this.sharedFiles[this.sharedIndex][2]; //file name
            transferInfo.size = this.sharedFiles[this.sharedIndex][3]; //file size
            transferInfo.saveDir = downloadDir; //save dir
            
            nextScreen = "DOWNLOADING";
            transferType = "DOWNLOADFILE";
            requestPending = true;
        }
        
        if (command == setDirCommand) {
            // downloadDir is assigned before the root check. On error it holds "/" until
            // errorBackCommand reopens the browser through "DownShared_ChoosePath", which resets
            // it.
            downloadDir = saveDirBrowser.currentPath;
            
            
            //Note that if downloadDir equals "/", then return ERROR: Cant save to root
            if (downloadDir.equals("/")) {
                errorAlert = new Alert("ERROR!", //Title
                                   "You cannot save to the root directory becaue it is not a real folder, Please choose a directory to save to", //Text
                                   null, //Image
                                   AlertType.ERROR); //Type
                
                errorAlert.setTimeout(Alert.FOREVER);
                errorBackCommand = new Command("Back", Command.BACK, 3);
                errorAlert.addCommand(errorBackCommand);
                
                display.setCurrent(errorAlert);
                errorAlert.setCommandListener(this);
            }
            else {
                nextScreen = "DownShared_PathSet";
                this.switchDisplay(nextScreen);
                this.transferType = "DOWNLOADFILE";
            }
            
        }
        if (command == errorBackCommand) {
            this.switchDisplay("DownShared_ChoosePath");
        }
        
        if (command == loginCommand) {
            // The credentials are used as typed, without trimming, and username is reused by every
            // later request.
            this.username = this.usernameField.getString();
            this.password = this.passwordField.getString();
            this.nextScreen = "LOGIN";
            
            try {
                request = StorageClient.buildLoginRequest(this.username, this.password);
            }
            catch (Exception e) {
                
            }
            
            resultForm.setCommandListener(this);
            display.setCurrent(resultForm);
            requestPending = true;
            
            this.transferType = "COMM";
        }
        
        if (command == homeCommand) {
            display.setCurrent(mainMenu);
            mainMenu.setCommandListener(this);
            this.transferType = "COMM";
        }
        
        if (command == changeTempCommand) {
            this.nextScreen = "CHANGETEMP";
            this.switchDisplay(this.nextScreen);
        }
        
        if (displayable == mainMenu && command == List.SELECT_COMMAND) {
            
            // The menu is dispatched by entry text, which has to match the strings appended in
            // buildGUI_MainMenu; the empty header entry returns at once.
            String selectedOption = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
            
            if (selectedOption != null) {
                
                if (selectedOption.equals("")) {
                    return;
                }
                
                else if (selectedOption.equals("Preferences")) {
                    buildGUI_PREFS();
                    prefsForm.setCommandListener(this);
                    display.setCurrent(prefsForm);
                }
                
                else if (selectedOption.equals("Send Files")) {
                    buildGUI_SendFile_InputNumber();
                    display.setCurrent(sendNumberForm);
                    sendNumberForm.setCommandListener(this);
                    display.setCurrentItem(sendNumberField);
                    this.transferType = "COMM";
                }
                
                else if (selectedOption.equals("Accept Files")) {
                    this.nextScreen = "GET_SHARED_LIST";
                    // The shared-file reply is parsed by buildGUI_AcceptFiles_ChooseFile once
                    // switchDisplay reaches "GET_SHARED_LIST".
                    this.request = StorageClient.buildGetShareFilesRequest(this.username, this.token, "0", "999");
                    requestPending = true;
                    this.transferType = "COMM";

                }
                
                else if (selectedOption.equals ("My Files")) {
                    this.nextScreen = "MYFILES_BUCKETLIST";
                    request = StorageClient.buildGetBucketsRequest(this.username, this.token, "0", "9999");
                    requestPending = true;
                    this.transferType = "COMM";
                }
                
                else if (selectedOption.equals("Logout")) {
                    this.buildGUI_Login();
                    display.setCurrent(loginForm);
                    loginForm.setCommandListener(this);
                    display.setCurrentItem(usernameField);
                    this.transferType = "COMM";
                    // Only this menu path clears loggedIn, which decides whether error screens
                    // offer Home or back-to-login.
                    loggedIn = false;
                }
                
            }

        }
    }
}
