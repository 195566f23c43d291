package mShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real mFTP_GUI in MicroEmulator's headless host against the storage server
 * stand-in from stubs/, and works its screens as the host does.
 */
public abstract class MidletDriver {
    static final File HOME = new File(System.getProperty("user.home"));
    static final File ROOT = new File(HOME, ".microemulator/filesystem/root1");
    static File serverLog;
    static int accounts;
    mFTP_GUI midlet;

    @BeforeClass
    public static void startServer() throws Exception {
        if (serverLog != null) return;
        ROOT.mkdirs();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        serverLog = new File(HOME, "server.log");
        String java = System.getProperty("java.home") + "/bin/java";
        final Process server = new ProcessBuilder(java, "stubs/StorageServer.java", "" + port)
            .redirectErrorStream(true).redirectOutput(serverLog).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        until(() -> serverLog().contains("listening"));
    }

    static String serverLog() {
        try {
            return new String(Files.readAllBytes(serverLog.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the MIDlet as the host does and waits for its login form. */
    void start() {
        launch();
        await(() -> midlet.loginForm);
    }

    void launch() {
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem", "mShare.mFTP_GUI"});
        until(() -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = (mFTP_GUI) MIDletBridge.getCurrentMIDlet();
    }

    Displayable current() {
        return midlet.display == null ? null : midlet.display.getCurrent();
    }

    /** Waits until the MIDlet has no request running and shows the screen. */
    void await(Supplier<? extends Displayable> screen) {
        try {
            until(() -> !midlet.requestPending && current() != null && current() == screen.get());
        } catch (AssertionError e) {
            throw new AssertionError("timed out on " + (current() instanceof Form ? text(current()) : current()));
        }
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Presses a command of the current screen, failing if the screen does not offer it. */
    void press(Command command) throws Exception {
        Displayable screen = current();
        offers(command);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, screen);
    }

    /** Waits until the current screen offers the command, then presses it. */
    void pressWhenOffered(Command command) throws Exception {
        until(() -> {
            try {
                offers(command);
                return true;
            } catch (Throwable e) {
                return false;
            }
        });
        press(command);
    }

    void offers(Command... offered) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Command command : offered) {
            assertTrue(command.getLabel() + " not on " + current().getTitle(),
                ((java.util.Vector<?>) commands.invoke(current())).contains(command));
        }
    }

    /** Picks an entry of the current list (main menu or file browser). */
    void select(String entry) {
        List list = (List) current();
        int i = 0;
        while (!list.getString(i).equals(entry)) i++;
        list.setSelectedIndex(i, true);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
    }

    /** Walks the current file browser into a path like root1/a/ and selects the file, if one is named. */
    void browse(String path) {
        for (String part : path.split("(?<=/)")) select(part);
    }

    static void choose(ChoiceGroup choice, String entry) {
        int i = 0;
        while (!choice.getString(i).equals(entry)) i++;
        choice.setSelectedIndex(i, true);
    }

    /** What a form shows: labels, texts and choices. */
    static String text(Displayable screen) {
        StringBuilder text = new StringBuilder(screen.getTitle()).append('\n');
        Form form = (Form) screen;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            text.append(item.getLabel()).append(' ');
            if (item instanceof StringItem) text.append(((StringItem) item).getText());
            if (item instanceof ChoiceGroup) {
                for (int j = 0; j < ((ChoiceGroup) item).size(); j++) text.append(((ChoiceGroup) item).getString(j)).append('|');
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** A new account on the server: {username, password, mobile}. */
    static String[] account() throws Exception {
        String name = "user" + (++accounts) + "_" + System.nanoTime() % 100000;
        // MicroEmulator's NUMERIC text fields take no number past Integer.MAX_VALUE
        String mobile = "20" + (10000000 + Math.abs(name.hashCode()) % 90000000);
        String answer = post("<method>register</method><username>" + name + "</username><password>pw" + name
            + "</password><email>" + name + "@example.org</email><mobile>" + mobile + "</mobile><carrier>1</carrier>");
        assertTrue(answer, answer.startsWith("{\"token\""));
        return new String[] {name, "pw" + name, mobile};
    }

    /** Logs in through the login form and waits for the main menu. */
    void login(String[] account) throws Exception {
        midlet.usernameField.setString(account[0]);
        midlet.passwordField.setString(account[1]);
        press(midlet.loginCommand);
        await(() -> midlet.mainMenu);
    }

    /** Logs out through the main menu and logs in as another account. */
    void switchTo(String[] account) throws Exception {
        select("Logout");
        await(() -> midlet.loginForm);
        login(account);
    }

    /** A call to the server as the logged-in user, for setting up and checking what the MIDlet did. */
    String call(String method, String fields) throws Exception {
        return post("<method>" + method + "</method><username>" + midlet.username + "</username><token>" + midlet.token
            + "</token>" + fields);
    }

    /** Makes a folder on the server and returns its keyword. */
    String folder(String name) throws Exception {
        String answer = call("put_bucket", "<bucket>" + name + "</bucket>");
        return answer.substring(answer.indexOf("\"bucket\":\"") + 10, answer.length() - 2);
    }

    void putFile(String keyword, String name, byte[] data) throws Exception {
        call("put_file", "<bucket>" + keyword + "</bucket><filename>" + name + "</filename><contents>"
            + java.util.Base64.getEncoder().encodeToString(data) + "</contents>");
    }

    static byte[] serverFile(String keyword, String name) throws Exception {
        return http("http://mftp.northwind.example/files/" + keyword + "/" + name, null);
    }

    static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        new java.util.Random(size).nextBytes(data);
        return data;
    }

    static String post(String fields) throws Exception {
        byte[] answer = http("http://mftp.northwind.example/mobile.php",
            ("<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">" + fields + "</entry>").getBytes("UTF-8"));
        return new String(answer, StandardCharsets.UTF_8);
    }

    /** GET, or POST when a body is given, through the proxy to the stand-in. */
    static byte[] http(String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }
}
