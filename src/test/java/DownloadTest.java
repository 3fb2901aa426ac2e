/*
 * Downloads from a local HTTP server through the download form, then checks the file written to
 * the card and the book that is opened. The server answers one path with a fixed 100-line book.
 * For a Range header it sends only the bytes asked for, with status 206; other paths get the
 * server's 404.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadTest {
	static final StringBuffer BOOK = new StringBuffer();
	static HttpServer server;
	static String url;

	@BeforeClass
	public static void serve() throws Exception {
		for (int i = 0; i < 100; i++)
			BOOK.append("Line ").append(i).append(" of the book\n");
		// Port 0 takes any free port, and url is built from the port the server got.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/book.txt", exchange -> {
			byte[] body = BOOK.toString().getBytes("ISO-8859-1");
			int from = 0, to = body.length - 1, status = 200;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null) {
				// substring(6) drops "bytes=", leaving "from-to"; to is clipped to the last byte
				// of the book.
				String[] bytes = range.substring(6).split("-");
				from = Integer.parseInt(bytes[0]);
				to = Math.min(to, Integer.parseInt(bytes[1]));
				status = 206;
			}
			exchange.sendResponseHeaders(status, to + 1 - from);
			exchange.getResponseBody().write(body, from, to + 1 - from);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/book.txt";
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	static Book download(String url, String name, int from, int to) {
		Book book = Phone.start();
		Phone.show(book.download);
		book.url.setString(url);
		book.downloadName.setString(name);
		book.fromByte.setString("" + from);
		book.toByte.setString("" + to);
		Phone.command(book.download, "OK");
		return book;
	}

	static void opened(Book book, String name) {
		// downloadStarted must have put the name into the start form's File field.
		Phone.waitFor(() -> book.display.getCurrent() == book.reader && !book.reader.busy);
		assertEquals(name, book.fileName.getString());
	}

	@Test
	public void aWholeBookIsDownloadedAndOpened() throws Exception {
		new File(Phone.CARD, "book.txt").delete();
		// An empty name and a 0 to 0 range ask for the whole book, and the file is named book.txt.
		Book book = download(url, "", 0, 0);
		opened(book, "book.txt");
		assertEquals(BOOK.toString(), Phone.read("book.txt"));
		assertTrue(book.reader.text.startsWith("Line 0 of the book\n"));
	}

	@Test
	public void aRangeReplacesAnOlderFileAndStartsWithItsPage() throws Exception {
		Phone.write("part.txt", "an older partial download");
		opened(download(url, "part.txt", 500, 0), "part.txt");
		// Starting at byte 500, the file begins with the URL and "Page 4", as 500/128+1 = 4,
		// before the text from byte 500.
		assertEquals(url + "\r\nPage 4\r\n\r\n" + BOOK.substring(500), Phone.read("part.txt"));
	}

	@Test
	public void aDownloadCutShortIsMarkedAborted() throws Exception {
		opened(download(url, "short.txt", 0, 99), "short.txt");
		// Bytes 0 to 99 are written, then an aborted marker, the URL and "Page 1".
		assertEquals(BOOK.substring(0, 100) + "\r\n<aborted>>\r\n" + url + "\r\nPage 1\r\n\r\n",
				Phone.read("short.txt"));
	}

	@Test
	public void aMissingPageIsAnErrorAndLeavesNoFile() {
		Book book = download(url.replace("book.txt", "missing.txt"), "", 0, 0);
		// The 404 becomes an "IO Error" alert, and no file is left.
		assertEquals("IO Error", Phone.alert(book.start));
		assertFalse(new File(Phone.CARD, "missing.txt").exists());
	}
}
