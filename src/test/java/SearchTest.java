/*
 * Searches a built book with "hello" across the 1024-byte chunk edge at lower, "Hello world" at
 * upper and "omega" at the very end. It checks Next, Previous, match case, multi-word queries and
 * misses. Each search reopens the file, sets the reading position and waits for the reader to move
 * or for an Alert.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest {
	static String text;
	static int lower, upper, end;

	@BeforeClass
	public static void book() throws Exception {
		StringBuffer book = new StringBuffer();
		for (int i = 0; i < 1022; i++)
			book.append(i % 40 == 39 ? '\n' : '.');
		// 1022 chars of dots, with a newline as every 40th char, put "hello" at offsets 1022 to
		// 1026.
		lower = book.length();
		// "hello" straddles the search's 1024 byte chunks, and "world" is more than 80 chars on.
		book.append("hello........................................................................................world..");
		upper = book.length();
		book.append("Hello world");
		for (int i = 0; i < 1000; i++)
			book.append(i % 40 == 39 ? '\n' : '.');
		end = book.length();
		text = book.append("omega").toString();
	}

	/** Searches the open book from the reading position, and gives where the reader went, or -1. */
	static int find(int from, String query, boolean matchCase, boolean next) throws Exception {
		Reader reader = Phone.open("search.txt", text);
		Book book = Book.instance;
		reader.position = from;
		Phone.show(book.search);
		book.searchText.setString(query);
		book.matchCase.setSelectedIndex(0, matchCase);
		Phone.command(book.search, next ? "Next" : "Previous");
		// A hit moves the position; a miss leaves it where it was and shows "Not found".
		Phone.waitFor(() -> reader.position != from || book.display.getCurrent() instanceof javax.microedition.lcdui.Alert);
		if (reader.position != from)
			return reader.position;
		assertEquals("Not found", Phone.alert(reader));
		return -1;
	}

	@Test
	public void nextAndPreviousFindTheNearestPlace() throws Exception {
		assertEquals(lower, find(0, "hello", false, true));
		// Next starts one past the position, so from lower the first hello is skipped and Hello at
		// upper is found.
		assertEquals(upper, find(lower, "hello", false, true));
		assertEquals(upper, find(end, "hello", false, false));
		assertEquals(lower, find(upper, "hello", false, false));
	}

	@Test
	public void matchCaseTellsUpperFromLowerCase() throws Exception {
		assertEquals(lower, find(0, "Hello", false, true));
		// With case matched, the lowercase hello at lower no longer counts.
		assertEquals(upper, find(0, "Hello", true, true));
	}

	@Test
	public void furtherWordsMustStandWithin80Chars() throws Exception {
		// At lower, "world" is too far from "hello", so the match is at upper.
		assertEquals(upper, find(0, "hello world", false, true));
	}

	@Test
	public void aWordAtTheVeryEndIsFound() throws Exception {
		// Next from end-1 starts at end, the first char of omega.
		assertEquals(end, find(end - 1, "omega", false, true));
	}

	@Test
	public void anEmptyOrMissingTextIsNotFound() throws Exception {
		assertEquals(-1, find(0, "", false, true));
		assertEquals(-1, find(0, "missing", false, true));
		// Previous from lower starts before the first hello, so nothing is found.
		assertEquals(-1, find(lower, "hello", false, false));
	}
}
