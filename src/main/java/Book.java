/*
 * Runs the reading app: a start form takes a file name to open, download or delete, a download
 * form takes a URL, a file name and a byte range, and a search form takes a query and a match-case
 * choice. commandAction routes each command by the screen it came from and by its label. It hands
 * the work to the Reader canvas, a DownloadForm or a SearchForm. Those forms report back through
 * downloadStarted, downloadDone and searchDone, which pick the next screen or an Alert. The static
 * instance lets other classes reach this MIDlet and its one Reader.
 */
import com.siemens.mp.io.File;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Book extends MIDlet implements CommandListener {
	/**
	 * Set on each startApp; Reader.keyPressed reaches updateStatus through it.
	 */
	public static Book instance;
	// The chunk that a search reads the book in.
	public static byte[] buffer = new byte[1024];

	public Reader reader;
	// options[6]: a search matches case.
	public boolean[] options = new boolean[7];
	/**
	 * False from just before a DownloadForm is built until it has been made current, then true;
	 * searchReady does the same around a SearchForm.
	 */
	public boolean downloadReady;
	public boolean searchReady;

	public Display display;
	public Form start;
	public TextField fileName;
	public Form download;
	public TextField url;
	public TextField downloadName;
	public TextField fromByte;
	public TextField toByte;
	public Form search;
	public TextField searchText;
	public ChoiceGroup matchCase;

	// The pieces of the text from the index given, each ending at the char; a trailing piece with
	// no char after it is left out. For example, "a b " split at ' ' gives "a" and "b".
	public static Vector split(String text, char c, int from) {
		Vector pieces = new Vector();
		for (int i = text.indexOf(c, from); i >= 0; i = text.indexOf(c, from)) {
			pieces.addElement(text.substring(from, i));
			from = i + 1;
		}
		return pieces;
	}

	protected void startApp() {
		instance = this;
		// startApp runs again when the MIDlet resumes; an existing Reader means the screens are
		// already built, so they are kept with their state.
		if (this.reader != null)
			return;
		this.display = Display.getDisplay(this);
		this.reader = new Reader();
		this.reader.setCommandListener(this);

		this.start = new Form("Book");
		this.fileName = new TextField("File", "", 256, 0);
		this.start.append(this.fileName);
		// Type 4 is OK and type 7 is EXIT; Download and Delete are SCREEN commands ordered by
		// priority.
		this.start.addCommand(new Command("Open", 4, 1));
		this.start.addCommand(new Command("Download", 1, 2));
		this.start.addCommand(new Command("Delete", 1, 3));
		this.start.addCommand(new Command("Exit", 7, 4));
		this.start.setCommandListener(this);

		this.download = new Form("Download");
		// Constraint 4 is URL and constraint 2 below is NUMERIC; the ChoiceGroup type 2 is
		// MULTIPLE, so Match case is a check box.
		this.url = new TextField("URL", "http://", 256, 4);
		this.downloadName = new TextField("File", "", 256, 0);
		this.fromByte = new TextField("From byte", "0", 10, 2);
		this.toByte = new TextField("To byte", "0", 10, 2);
		this.download.append(this.url);
		this.download.append(this.downloadName);
		this.download.append(this.fromByte);
		this.download.append(this.toByte);
		this.download.addCommand(new Command("OK", 4, 1));
		this.download.addCommand(new Command("Back", 2, 1));
		this.download.setCommandListener(this);

		this.search = new Form("Search");
		this.searchText = new TextField("Text", "", 80, 0);
		this.matchCase = new ChoiceGroup("", 2, new String[] { "Match case" }, null);
		this.search.append(this.searchText);
		this.search.append(this.matchCase);
		this.search.addCommand(new Command("Next", 1, 1));
		this.search.addCommand(new Command("Previous", 1, 2));
		this.search.addCommand(new Command("Back", 2, 1));
		this.search.setCommandListener(this);

		this.display.setCurrent(this.start);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		LightTimeout.cancelLightOff();
	}

	public void commandAction(Command command, Displayable displayable) {
		String label = command.getLabel();
		if (displayable == this.start) {
			String name = this.fileName.getString();
			// Any label other than these three, that is Exit, ends the MIDlet.
			if (label.equals("Open"))
				openBook(name);
			else if (label.equals("Download"))
				this.display.setCurrent(this.download);
			else if (label.equals("Delete"))
				deleteFile(name, true);
			else {
				destroyApp(true);
				notifyDestroyed();
			}
		} else if (displayable == this.reader) {
			// Any reader command but Search is Back: it closes the file before the start form
			// returns.
			if (label.equals("Search"))
				this.display.setCurrent(this.search);
			else {
				this.reader.close();
				this.display.setCurrent(this.start);
			}
		} else if (label.equals("Back"))
			this.display.setCurrent(displayable == this.search ? (Displayable) this.reader : this.start);
		else if (displayable == this.download) {
			// Back from search returns to the reader and Back from download returns to the start
			// form; any other command on the download form is OK and starts the transfer.
			this.downloadReady = false;
			DownloadForm form = new DownloadForm(this.url.getString(), this.downloadName.getString(),
					number(this.fromByte), number(this.toByte));
			this.display.setCurrent(form);
			this.downloadReady = true;
		} else {
			this.options[6] = this.matchCase.isSelected(0);
			// Any label other than Next searches backward. The search starts one byte away from
			// the reading position, so the current top line is skipped: from position 8, Next
			// starts at 9 and Previous at 7.
			boolean forward = label.equals("Next");
			this.searchReady = false;
			SearchForm form = new SearchForm();
			form.startSearch(this.searchText.getString(), "",
					forward ? this.reader.position + 1 : this.reader.position - 1, forward);
			this.display.setCurrent(form);
			this.searchReady = true;
		}
	}

	/**
	 * An empty field reads as 0; the fields' NUMERIC constraint limits what else can be typed.
	 */
	private static int number(TextField field) {
		String text = field.getString();
		return text.length() == 0 ? 0 : Integer.parseInt(text);
	}

	public void alert(String text, Displayable next) {
		// Both go through the display's queue, after any screen shown before: the Alert goes back
		// to next.
		this.display.setCurrent(next);
		this.display.setCurrent(new Alert("Book", text, null, null));
	}

	/**
	 * On success the title gets its page count before the reader becomes current; on failure the
	 * alert returns to the start form.
	 */
	public void openBook(String name) {
		if (this.reader.open(name)) {
			updateStatus();
			this.display.setCurrent(this.reader);
		} else
			alert("Cannot open " + name, this.start);
	}

	/**
	 * Pages count 128-byte blocks from 1: a 240-byte book at position 8 shows 8/128+1 = 1 over
	 * 240/128+1 = 2, so "1/2". The repaint keeps the loaded text.
	 */
	public void updateStatus() {
		this.reader.setTitle(new StringBuffer().append(Reader.pageOf(this.reader.position))
				.append("/").append(Reader.fileLength / 128 + 1).toString());
		this.reader.refresh(false, false);
	}

	/**
	 * tell chooses whether the outcome is shown; with tell false, a failure is silent.
	 */
	public void deleteFile(String name, boolean tell) {
		try {
			File.delete(name);
			if (tell)
				alert(name + " deleted", this.start);
		} catch (Exception e) {
			if (tell)
				alert("Cannot delete " + name, this.start);
		}
	}

	/**
	 * Puts the name the download writes into the start form's File field, so Open and Delete act
	 * on that file later.
	 */
	public void downloadStarted(String name) {
		this.fileName.setString(name);
	}

	/**
	 * An error goes back to the start form even if the download was cancelled; a finished download
	 * is opened at once.
	 */
	public void downloadDone(DownloadForm form, String name, boolean cancelled, String error) {
		if (error != null)
			alert(error, this.start);
		else if (!cancelled)
			openBook(name);
		else
			this.display.setCurrent(this.start);
	}

	/**
	 * A negative position means no match, and the Alert returns to the reader with its place kept.
	 * A hit moves the reading position there, reloads the page from it and updates the page count.
	 */
	public void searchDone(SearchForm form, String query, int position, boolean cancelled) {
		if (cancelled)
			this.display.setCurrent(this.reader);
		else if (position < 0)
			alert("Not found", this.reader);
		else {
			this.reader.position = position;
			this.reader.refresh(true, false);
			updateStatus();
			this.display.setCurrent(this.reader);
		}
	}
}
