/**
 * Holds a block of text as a char array and can load it on a background thread: startWith marks
 * the reader busy and starts run, which has the reader load text for the handle and display it.
 * The array is null until setText or setChars is called, so the length and line methods need one
 * of them first.
 */
public class TextBuffer implements Runnable {
	public int handle;
	public Reader owner;
	public int length;
	public int limit;
	public char[] chars;

	public TextBuffer(int handle) {
		this.handle = handle;
		this.length = 0;
		this.limit = (handle + 1);
		this.chars = null;
	}

	public final void setText(String text) {
		this.length = text.length();
		this.chars = new char[this.length];
		text.getChars(0, this.length, this.chars, 0);
	}

	public final String getText() {
		return new String(this.chars);
	}

	public final char[] getChars() {
		return this.chars;
	}

	public final void setChars(char[] source, int count) {
		this.chars = new char[count];
		System.arraycopy(source, 0, this.chars, 0, count);
	}

	public final int getLength() {
		return this.chars.length;
	}

	public final void startWith(Reader reader, int handle) {
		this.handle = handle;
		this.owner = reader;
		reader.busy = true;
		new Thread(this).start();
	}

	public final int size() {
		return getLength();
	}

	public final int countLines() {
		int i = 1;
		for (int j = this.chars.length - 1; j >= 0; j--)
			if (this.chars[j] == '\n')
				i++;
		return i;
	}

	public final void run() {
		this.owner.displayText(this.owner.loadText(this.handle, '\000'));
	}
}
