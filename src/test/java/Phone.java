/*
 * Runs the MIDlet headless in MicroEmulator and gives the tests helpers to start it once, wait for
 * a condition, send commands and keys, open a book, catch alerts and read or write files on the
 * card. The card is the folder named by mmc.dir, "mmc" by default, the same folder that
 * com.siemens.mp.io.File uses, so files written here are the ones the MIDlet reads.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator, as the phone would, and drives it. */
public class Phone {
	static final File CARD = new File(System.getProperty("mmc.dir", "mmc"));

	/** The first screen that the MIDlet showed. */
	static Displayable first;

	static synchronized Book start() {
		if (first == null) {
			// The emulator runs on its own thread; with the system class loader, the Book.instance
			// the MIDlet sets is the one read here.
			new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "Book" })).start();
			waitFor(() -> Book.instance != null && Book.instance.display != null
					&& Book.instance.display.getCurrent() != null);
			first = Book.instance.display.getCurrent();
		}
		return Book.instance;
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Polls every 10 ms and fails with "timed out" after 20 seconds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void command(Displayable screen, String label) {
		// Book dispatches only on label and screen, so a new Command of any type stands for the
		// one on screen.
		Book.instance.commandAction(new Command(label, 1, 1), screen);
	}

	static void key(int gameAction) {
		Reader reader = Book.instance.reader;
		// Calls keyPressed on this thread, then waits until any page load clears busy.
		reader.keyPressed(reader.getKeyCode(gameAction));
		waitFor(() -> !reader.busy);
	}

	/** Opens the book through the start screen, and waits for its first screen. */
	static Reader open(String name, String text) throws Exception {
		Book book = start();
		write(name, text);
		book.fileName.setString(name);
		command(book.start, "Open");
		waitFor(() -> book.display.getCurrent() == book.reader && !book.reader.busy);
		return book.reader;
	}

	/** Waits for an Alert, dismisses it to the screen given, and returns its text. */
	static String alert(Displayable next) {
		Book book = Book.instance;
		waitFor(() -> book.display.getCurrent() instanceof Alert);
		String text = ((Alert) book.display.getCurrent()).getString();
		show(next);
		return text;
	}

	static void show(Displayable screen) {
		Book.instance.display.setCurrent(screen);
		waitFor(() -> Book.instance.display.getCurrent() == screen);
	}

	static void write(String name, String text) throws Exception {
		CARD.mkdirs();
		// ISO-8859-1 maps each char to one byte, which Reader reads back as the same char.
		Files.write(new File(CARD, name).toPath(), text.getBytes("ISO-8859-1"));
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(CARD, name).toPath()), "ISO-8859-1");
	}
}
