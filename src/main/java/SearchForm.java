/*
 * Searches the open book file for a phrase on a background thread, forward or backward from a byte
 * position, and shows a time estimate on a form. startSearch sets the direction and case mode,
 * reads the file length and starts the thread. run waits for Book.searchReady, calls search and
 * hands the found position, or -1, to Book.searchDone. search scans for the query's first word in
 * buffer-sized chunks using a one- or two-byte prefilter. matchAt then confirms the word and
 * checks the remaining words.
 */
import com.siemens.mp.io.File;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class SearchForm extends Form implements Runnable, CommandListener {
	public int handle;
	public String query;
	public StringItem status;
	public StringItem pageLabel;
	public Gauge progressBar;
	public boolean cancelled;
	public File file;
	public long startTime;
	public long lastUpdate;
	public int fileLength;
	public int startPos;
	public int scale;
	public boolean forward;
	public boolean exactCase;
	public Vector words;

	public SearchForm() {
		super("");

		this.handle = -1;
		this.scale = 100;

		this.file = Reader.file;
		this.status = new StringItem("", "");
		this.pageLabel = new StringItem("", "");
		this.progressBar = new Gauge("", false, 100, 0);
		append(this.status);
		append(this.progressBar);
		append(this.pageLabel);

		setCommandListener(this);
		addCommand(new Command("Cancel", 2, 1));
	}

	/**
	 * Matching ignores case unless option 6 is set or the text has no letters that change case. In
	 * that mode the query is lowercased so matchAt can compare it with folded data.
	 */
	public final void startSearch(String text, String extra,
			int from, boolean forward) {
		setTitle(new StringBuffer().append("Search ").append(text)
				.toString());

		this.query = text;
		this.startPos = from;
		this.forward = forward;
		this.cancelled = false;
		this.exactCase = Book.instance.options[6];
		if (!this.exactCase) {
			String upper = text.toUpperCase();
			String lower = text.toLowerCase();
			if (upper.equals(lower))
				this.exactCase = true;
			else
				this.query = lower;
		}
		try {
			this.handle = Reader.fileHandle;
			this.fileLength = this.file.length(this.handle);
		} catch (Exception e) {
			this.cancelled = true;
		}
		this.status.setText("  Please wait");
		this.pageLabel.setText(" ");
		this.progressBar.setValue(0);

		new Thread(this).start();
	}

	public final void commandAction(Command command, Displayable displayable) {
		this.cancelled = true;
	}

	/**
	 * Estimates the time left by scaling elapsed time by left/done bytes: 10000 bytes done in 5 s
	 * with 30000 left gives 15 s, shown as "0:15". done is forced to at least 1 so the division
	 * never fails, and the gauge shows done as a share of scale, the span set by search.
	 */
	public final void updateProgress(int pos) {
		long now = System.currentTimeMillis();
		if (now - this.lastUpdate < 1000L)
			return;
		this.lastUpdate = now;
		long elapsed = now - this.startTime;

		int left, done;
		if (this.forward) {
			left = this.fileLength - pos;
			done = pos - this.startPos;
		} else {
			left = pos;
			done = this.startPos - pos;
		}
		if (done == 0)
			done = 1;

		long totalSeconds = elapsed * left / done / 1000L;
		long minutes = totalSeconds / 60L;
		long seconds = totalSeconds % 60L;
		String text;
		if (seconds < 10L) {
			if (seconds < 0L)
				seconds = 0L;
			text = new StringBuffer().append(" Max time: ").append(minutes)
					.append(":0").append(seconds).toString();
		} else {
			text = new StringBuffer().append(" Max time: ").append(minutes)
					.append(":").append(seconds).toString();
		}

		this.status.setText(text);
		this.pageLabel.setText(new StringBuffer().append(" Page ")
				.append(Reader.pageOf(pos)).append("/")
				.append(Reader.fileLength / 128 + 1).toString());
		this.progressBar.setValue(done * 100 / this.scale);
	}

	public final void run() {
		Book book = Book.instance;
		while (!book.searchReady) {
			Thread.yield();
		}
		this.startPos = search(this.query, this.startPos);

		book.searchDone(this, this.query, this.startPos, this.cancelled);

		if (this.words != null)
			this.words.removeAllElements();
		this.words = null;
		this.query = null;
	}

	/**
	 * Compares the pattern from its last byte backwards at buffer offset searchPos. Without exact
	 * case, only ASCII A-Z in the data are folded to lowercase, and the pattern is already
	 * lowercased by startSearch.
	 */
	private final boolean matchAt(byte[] pattern, byte[] data, int searchPos, int filePos) {
		boolean ok = true;
		int l = pattern.length;
		if (this.exactCase) {
			for (int i = l - 1; i >= 0; i--) {
				if (pattern[i] != data[i + searchPos])
					return false;
			}
		} else {
			for (int i = l - 1; i >= 0; i--) {
				int j = data[i + searchPos];
				if ((j >= 65) && (j <= 90))
					j += 32;
				if (pattern[i] != j)
					return false;
			}
		}

		// the remaining words of the query must follow within the next 80 characters
		if (this.words.size() > 1) {
			String str = Reader.instance.textAt(filePos + searchPos, 80);
			if (!this.exactCase)
				str = str.toLowerCase();
			for (int i = 1; ok && (i < this.words.size()); i++)
				if (str.indexOf((String) this.words.elementAt(i)) < 0)
					ok = false;
		}

		return ok;
	}

	/**
	 * Returns the file position of the match's first byte. It returns -1 when pos is past the end,
	 * nothing matches, the search is cancelled or an exception occurs.
	 */
	private final int search(String text, int pos) {
		this.startTime = System.currentTimeMillis();
		this.lastUpdate = this.startTime;
		byte[] buffer = Book.buffer;
		int bufferLen = buffer.length;
		try {
			int fileLen = this.fileLength;
			if (pos > fileLen)
				return -1;
			// The query plus a trailing space is split on spaces. Element 0 becomes the scanned
			// pattern, and the later elements are only checked by matchAt.
			this.words = Book.split(
					new StringBuffer().append(text).append(" ")
							.toString(), ' ', 0);

			byte[] pattern = Reader.toBytes((String) this.words.elementAt(0));
			int patternLen = pattern.length;
			int firstChar = pattern[0];
			int firstCharLower = (byte) Character
					.toLowerCase((char) (firstChar & 0xFF));
			int firstCharUpper = (byte) Character
					.toUpperCase((char) (firstChar & 0xFF));

			int secondChar = 0;
			int secondCharLower = 0;
			int secondCharUpper = 0;

			if (patternLen >= 2) {
				secondChar = pattern[1];
				if (!this.exactCase) {
					secondCharLower = (byte) Character
							.toLowerCase((char) (secondChar & 0xFF));
					secondCharUpper = (byte) Character
							.toUpperCase((char) (secondChar & 0xFF));
				}
			}
			if (this.forward) {
				this.scale = (fileLen - pos);

				// The loop stops once fewer than patternLen bytes remain past pos.
				while ((pos + patternLen <= fileLen) && (!this.cancelled)) {
					this.file.seek(this.handle, pos);
					int chunk = bufferLen;
					if (chunk > fileLen - pos)
						chunk = fileLen - pos;

					// starts is the number of offsets at which a whole pattern fits in the bytes
					// read. Advancing pos by it re-reads the last patternLen-1 bytes, so a match
					// across a chunk edge is still found. With bufferLen 512 and a 5-byte pattern,
					// the chunk at 0 tests offsets 0..507 and the next read starts at 508.
					int starts = this.file.read(this.handle, buffer, 0, chunk) - patternLen + 1;

					// For patterns of two or more bytes, the first two bytes are tested before
					// matchAt, and either case is accepted when case is ignored.
					if (patternLen >= 2) {
						if (this.exactCase) {
							for (int k = 0; k < starts; k++)
								if ((firstChar == buffer[k])
										&& (secondChar == buffer[k + 1])
										&& (matchAt(pattern, buffer,
												k, pos)))
									return pos + k;
						} else {
							for (int k = 0; k < starts; k++) {
								int byteAt = buffer[k];
								if ((byteAt != firstCharUpper)
										&& (byteAt != firstCharLower))
									continue;
								int byteAt2 = buffer[k + 1];
								if (((byteAt2 != secondCharLower) && (byteAt2 != secondCharUpper))
										|| (!matchAt(pattern,
												buffer, k, pos)))
									continue;
								return pos + k;
							}
						}
					} else if (this.exactCase) {
						for (int k = 0; k < starts; k++)
							if ((firstChar == buffer[k])
									&& (matchAt(pattern, buffer, k,
											pos)))
								return pos + k;
					} else {
						for (int k = 0; k < starts; k++) {
							int byteAt = buffer[k];

							if ((firstCharLower != byteAt)
									&& (firstCharUpper != byteAt))
								continue;
							if (matchAt(pattern, buffer, k,
									pos))
								return pos + k;
						}
					}
					pos += starts;
					updateProgress(pos);
				}
			} else {
				this.scale = pos;

				// Backward windows end patternLen bytes past pos, so a match starting at pos is
				// tested, and each step moves back by bufferLen - patternLen, overlapping the
				// previous window by patternLen bytes. With pos 1000, bufferLen 512 and patternLen
				// 5, the first window starts at 493 and tests down from 1000. The next window
				// would start at -14, so it is clipped to 0 and shrunk to 498 bytes.
				int windowStart = pos - (bufferLen - patternLen);
				if (windowStart < 0) {
					bufferLen += windowStart;
					windowStart = 0;
				}
				while ((windowStart >= 0) && (!this.cancelled)) {
					this.file.seek(this.handle, windowStart);
					int chunk = bufferLen;
					if (chunk > fileLen - windowStart)
						chunk = fileLen - windowStart;

					int readLen = this.file.read(this.handle, buffer, 0, chunk);
					if (this.exactCase) {
						for (int k = readLen - patternLen; k >= 0; k--)
							if ((firstChar == buffer[k])
									&& (matchAt(pattern, buffer, k, windowStart)))
								return windowStart + k;
					} else {
						for (int k = readLen - patternLen; k >= 0; k--) {
							int byteAt = buffer[k];
							if ((byteAt != firstCharLower)
									&& (byteAt != firstCharUpper))
								continue;
							if (matchAt(pattern, buffer, k, windowStart))
								return windowStart + k;
						}
					}
					updateProgress(windowStart);
					// Window 0 is the last one; without this stop, the clip below would keep
					// bringing windowStart back to 0.
					if (windowStart == 0)
						break;
					windowStart -= bufferLen - patternLen;
					if (windowStart < 0) {
						bufferLen += windowStart;
						windowStart = 0;
					}
				}
			}
		} catch (Exception e) {
		}

		return -1;
	}
}
