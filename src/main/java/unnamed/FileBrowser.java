package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Browses the phone's file system (JSR-75). At the top, currentPath is "/" and the
 * roots are listed; below it, currentPath is like "root1/photos/". Selecting a folder
 * enters it, ".." leads back up, and selecting a file sets selectedDir to the file's
 * URL and hands selectCommand to listener. Other commands go to listener as they are.
 */
public class FileBrowser extends List implements CommandListener {
	public static final Command selectCommand = new Command("Select", Command.ITEM, 1);
	private static final String UP = "..";
	public CommandListener listener;
	public String currentPath = "/";
	public String selectedDir; //URL of the selected file
	private Display display;

	public FileBrowser(Display display) {
		super("/", Choice.IMPLICIT);
		this.display = display;
		super.setCommandListener(this);
		showFolder();
	}

	/**
	 * Commands of this browser go to l, after the browser has handled its own.
	 */
	public void setCommandListener(CommandListener l) {
		listener = l;
	}

	public void commandAction(Command c, Displayable d) {
		if (c != List.SELECT_COMMAND) {
			listener.commandAction(c, this);
			return;
		}
		String name = getString(getSelectedIndex());
		if (name.equals(UP)) {
			currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
			if (currentPath.length() == 0) currentPath = "/";
			showFolder();
		} else if (name.endsWith("/")) {
			currentPath = (currentPath.equals("/") ? "" : currentPath) + name;
			showFolder();
		} else {
			selectedDir = "file:///" + currentPath + name;
			listener.commandAction(selectCommand, this);
		}
	}

	private void showFolder() {
		deleteAll();
		Enumeration names;
		FileConnection fc = null;
		try {
			if (currentPath.equals("/")) {
				names = FileSystemRegistry.listRoots();
			} else {
				append(UP, null);
				fc = (FileConnection) Connector.open("file:///" + currentPath, Connector.READ);
				names = fc.list();
			}
			while (names.hasMoreElements()) {
				append((String) names.nextElement(), null);
			}
		} catch (IOException e) {
			display.setCurrent(new Alert("ERROR!", e.getMessage(), null, AlertType.ERROR), this);
		} finally {
			try {
				if (fc != null) fc.close();
			} catch (IOException e) {
				//nothing more to free
			}
		}
	}
}
