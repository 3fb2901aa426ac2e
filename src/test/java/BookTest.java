/*
 * Drives the reading app in the emulator through Phone. It covers the start form, opening and
 * paging a book, line wrapping both ways, a failed open, auto-scroll, the backlight timeout and
 * delete.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class BookTest {
	@Test
	public void startsOnTheStartScreen() {
		Book book = Phone.start();
		Form start = (Form) Phone.first;
		assertEquals("File", ((TextField) start.get(0)).getLabel());
	}

	@Test
	public void readsABookLineByLine() throws Exception {
		StringBuffer text = new StringBuffer();
		// Thirty 8-byte lines make 240 bytes, so the title reads page 1 of 240/128+1 = 2.
		for (int i = 10; i < 40; i++)
			text.append("line ").append(i).append('\n');
		Reader reader = Phone.open("read.txt", text.toString());
		assertTrue(reader.text.startsWith("line 10\nline 11\n"));
		assertEquals("1/2", reader.getTitle());

		Phone.key(Canvas.DOWN);
		assertEquals(8, reader.position);
		assertTrue(reader.text.startsWith("line 11\n"));
		Phone.key(Canvas.UP);
		assertEquals(0, reader.position);
		// UP at position 0 stays there.
		Phone.key(Canvas.UP);
		assertEquals(0, reader.position);

		Book book = Book.instance;
		Phone.command(reader, "Back");
		Phone.waitFor(() -> book.display.getCurrent() == book.start);
		// Back closes the book, so the static handle is -1 again.
		assertEquals(-1, Reader.fileHandle);
	}

	@Test
	public void aLongParagraphWrapsAtSpacesBothWays() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 100; i++)
			text.append("word").append(i).append(' ');
		Reader reader = Phone.open("wrap.txt", text.append('\n').toString());
		Phone.key(Canvas.DOWN);
		int second = reader.position;
		// The second line starts after a space, and the first line without that space fits the
		// width.
		assertEquals(' ', text.charAt(second - 1));
		assertTrue(reader.font.stringWidth(text.substring(0, second - 1)) <= reader.getWidth());
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.UP);
		// DOWN then UP must land on the same line start, so the backward rewrap agrees with the
		// forward wrap.
		assertEquals(second, reader.position);
	}

	@Test
	public void aNameThatCannotBeOpenedIsSaid() {
		Book book = Phone.start();
		book.fileName.setString("");
		Phone.command(book.start, "Open");
		// An empty name cannot be opened, and the message ends after its space.
		assertEquals("Cannot open ", Phone.alert(book.start));
	}

	@Test
	public void autoScrollStopsAtTheEnd() throws Exception {
		Reader reader = Phone.open("scroll.txt", "first\nsecond\n");
		Phone.key(Canvas.FIRE);
		assertTrue(reader.running);
		Phone.waitFor(() -> !reader.running);
		// Auto-scroll stops with "second" on top, at byte 6, where only one line is left.
		assertEquals(6, reader.position);
	}

	@Test
	public void theLightGoesOffAfterTheLastKeyAndStopsAutoScroll() throws Exception {
		Reader reader = Phone.open("light.txt", "first\nsecond\nthird\n");
		Phone.key(Canvas.FIRE);
		Timer first = LightTimeout.timer;
		// A run just after a key leaves auto-scroll on, and the first timer then refuses new
		// tasks.
		new LightTimeout().run();
		assertTrue("a recent key keeps the light on", reader.running);
		try {
			first.schedule(new LightTimeout(), 1000L);
			fail("the timer that ran the task is ended");
		} catch (IllegalStateException e) {
		}
		// Moving the last key 15 seconds into the past makes the next run stop auto-scroll.
		LightTimeout.lastActivity -= 15000L;
		new LightTimeout().run();
		assertFalse(reader.running);
	}

	@Test
	public void deleteRemovesTheBookAndSaysSo() throws Exception {
		Book book = Phone.start();
		Phone.write("gone.txt", "text");
		book.fileName.setString("gone.txt");
		Phone.command(book.start, "Delete");
		assertEquals("gone.txt deleted", Phone.alert(book.start));
		assertFalse(new File(Phone.CARD, "gone.txt").exists());
		// The second delete finds no file and says it cannot delete it.
		Phone.command(book.start, "Delete");
		assertEquals("Cannot delete gone.txt", Phone.alert(book.start));
	}
}
