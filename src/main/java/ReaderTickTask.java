/*
 * On each timer tick while the reader runs, advances it and repaints if needed, then updates the
 * book status and refreshes the display.
 */
import java.util.TimerTask;

public class ReaderTickTask extends TimerTask {
	public Reader reader;

	public ReaderTickTask(Reader reader) {
		this.reader = reader;
	}

	public final void run() {
		if (this.reader.running) {
			boolean needsRepaint = this.reader.advance(true);
			if (needsRepaint)
				this.reader.repaintPage();
			Book.instance.updateStatus();
			this.reader.refresh(false, false);
		}
	}
}
