/*
 * Shows one open book file as wrapped lines on a canvas and moves through it one line at a time,
 * by key or by auto-scroll. The file, its handle and its length are static, so one book is open at
 * a time and Book reads them for the status. open resets the position and asks a TextBuffer to
 * load the page. displayText then stores the text and its line starts and clears busy, and paint
 * draws them. advance moves the position forward by the wrapped lines on screen, or backward by
 * rewrapping the text before it.
 */
import com.siemens.mp.io.File;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Reader extends Canvas {
	public static Reader instance;
	public static File file = new File();
	/**
	 * -1 while no book is open; close and a failed open reset it.
	 */
	public static int fileHandle = -1;
	public static int fileLength;

	// The bytes loaded for one screen, more than a screen can show.
	public static final int SCREEN_BYTES = 2048;

	public boolean running;
	public boolean busy;
	/**
	 * Byte offset in the file of the top line; lines holds starts within text, and advance adds
	 * one of them to this offset.
	 */
	public int position;
	public String text = "";
	public Vector lines = new Vector();
	public Font font = Font.getDefaultFont();

	public static int pageOf(int position) {
		return position / 128 + 1;
	}

	public static byte[] toBytes(String text) {
		// Keeps only the low byte of each char, the reverse of read's byte-to-char mapping for
		// chars up to 255.
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) text.charAt(i);
		return bytes;
	}

	public Reader() {
		instance = this;
		addCommand(new Command("Back", 2, 1));
		addCommand(new Command("Search", 1, 1));
		// A ReaderTickTask runs every 2 seconds, the first time after 2 seconds.
		new Timer().schedule(new ReaderTickTask(this), 2000L, 2000L);
	}

	public final boolean open(String name) {
		// Any earlier book is closed first. On a failed open, false is returned and the position
		// is left as it was.
		close();
		try {
			fileHandle = file.open(name);
			fileLength = file.length(fileHandle);
		} catch (Exception e) {
			fileHandle = -1;
			return false;
		}
		this.position = 0;
		repaintPage();
		return true;
	}

	public final void close() {
		// Auto-scroll stops even when no file is open; a failing close is ignored, and the handle
		// is cleared either way.
		this.running = false;
		if (fileHandle < 0)
			return;
		try {
			file.close(fileHandle);
		} catch (Exception e) {
		}
		fileHandle = -1;
	}

	public final String textAt(int position, int count) {
		return read(fileHandle, position, count);
	}

	public final String loadText(int handle, char end) {
		// Reads SCREEN_BYTES from the reading position and cuts the text before the first end
		// char, if there is one.
		String text = read(handle, this.position, SCREEN_BYTES);
		int i = text.indexOf(end);
		return i < 0 ? text : text.substring(0, i);
	}

	/**
	 * A read error leaves n at 0 and end of file gives -1; both give an empty string. Each byte
	 * becomes the char of the same value, 0 to 255. The lock keeps a seek and its read paired on
	 * this reader.
	 */
	private synchronized String read(int handle, int position, int count) {
		byte[] bytes = new byte[count];
		int n = 0;
		try {
			file.seek(handle, position);
			n = file.read(handle, bytes, 0, count);
		} catch (Exception e) {
		}
		char[] chars = new char[Math.max(n, 0)];
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (bytes[i] & 0xFF);
		return new String(chars);
	}

	public final synchronized void displayText(String text) {
		// Synchronized with paint, so text and lines change together between draws; clearing busy
		// lets advance move again.
		this.text = text;
		this.lines = wrap(text);
		this.busy = false;
		repaint();
	}

	public final void repaintPage() {
		new TextBuffer(fileHandle).startWith(this, fileHandle);
	}

	public final void refresh(boolean reload, boolean now) {
		if (reload)
			repaintPage();
		else
			repaint();
		if (now)
			serviceRepaints();
	}

	// The start of each screen line in the text: a line ends at a newline, or at the last space
	// (else the last char) that fits the screen's width.
	private Vector wrap(String text) {
		Vector starts = new Vector();
		int start = 0;
		int space = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				starts.addElement(new Integer(start));
				start = i + 1;
			} else if (c == ' ')
				space = i;
			else if ((i > start) && (this.font.substringWidth(text, start, i + 1 - start) > getWidth())) {
				starts.addElement(new Integer(start));
				start = space >= start ? space + 1 : i;
			}
		}
		// No start is kept at the very end of the text: "ab\ncd" gives starts 0 and 3, but "ab\n"
		// gives only 0, and an empty text gives none.
		if (start < text.length())
			starts.addElement(new Integer(start));
		return starts;
	}

	public final boolean advance(boolean forward) {
		if (this.busy)
			return false;
		if (forward) {
			if (this.lines.size() < 2) {
				// The last line of the book is on top: auto-scroll ends here.
				this.running = false;
				return false;
			}
			this.position += ((Integer) this.lines.elementAt(1)).intValue();
			return true;
		}
		if (this.position == 0)
			return false;
		// The previous line is the last one of its paragraph, wrapped from the paragraph's start.
		int from = Math.max(0, this.position - SCREEN_BYTES);
		// At most SCREEN_BYTES before the position are read.
		String before = textAt(from, this.position - from);
		int paragraph = before.lastIndexOf('\n', before.length() - 2) + 1;
		Vector starts = wrap(before.substring(paragraph));
		this.position = from + paragraph + ((Integer) starts.lastElement()).intValue();
		return true;
	}

	public final void onLightOff() {
		this.running = false;
		repaint();
	}

	protected final void hideNotify() {
		// The search reads the same file handle, so auto-scroll stops when the screen is left.
		this.running = false;
	}

	protected final void keyPressed(int keyCode) {
		LightTimeout.keepLightOn();
		// FIRE toggles auto-scroll; UP and DOWN reload the page only when advance moved. The
		// status is set after every key.
		int action = getGameAction(keyCode);
		if (action == FIRE)
			this.running = !this.running;
		else if (((action == DOWN) || (action == UP)) && (advance(action == DOWN)))
			repaintPage();
		Book.instance.updateStatus();
	}

	protected final synchronized void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.setFont(this.font);
		// The last row shows the status that Book.updateStatus sets as the title.
		int bottom = getHeight() - this.font.getHeight();
		g.drawString(getTitle(), getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
		int y = 0;
		// Rows are drawn from the top while a whole row fits above the status row.
		for (int i = 0; (i < this.lines.size()) && (y + this.font.getHeight() <= bottom); i++) {
			int start = ((Integer) this.lines.elementAt(i)).intValue();
			int end = i + 1 < this.lines.size() ? ((Integer) this.lines.elementAt(i + 1)).intValue()
					: this.text.length();
			// Trailing spaces, newlines and other chars up to ' ' are not drawn.
			while ((end > start) && (this.text.charAt(end - 1) <= ' '))
				end--;
			g.drawSubstring(this.text, start, end - start, 0, y, Graphics.TOP | Graphics.LEFT);
			y += this.font.getHeight();
		}
	}
}
