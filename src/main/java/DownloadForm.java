/*
 * Downloads a URL over HTTP into a phone file while a form shows progress. The constructor opens
 * the target file, builds the form and starts a thread. run waits for Book.downloadReady, calls
 * download, then reports to Book.downloadDone with the cancelled flag and any error text. download
 * can send a Range request to resume at offset, limits the body to free space and streams blocks
 * into the file. It also writes a text header naming the URL and page when a resume starts or the
 * file ends short.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class DownloadForm extends Form implements Runnable, CommandListener {
	public String fileName;
	public String url;
	public StringItem status;
	public StringItem sizeLabel;
	public Gauge progressBar = null;

	public boolean cancelled;
	public File file;
	public int handle;
	public int offset;
	public int endOffset;

	public long startTime;
	public long lastUpdate;
	public long totalLength;
	public long downloaded;
	public boolean knownLength;
	public String error;
	public int scale;
	public boolean resumable;

	public static String nameFromUrl(String url) {
		int i = url.length();
		int j = url.indexOf('?');
		if (j > 0)
			i = j;
		j = url.lastIndexOf('/', i);
		if (j == i - 1) {
			i = j;
			j = url.lastIndexOf('/', j - 1);
		}
		return url.substring(j + 1, i);
	}

	public DownloadForm(String url, String fileName, int offset, int endOffset) {
		super("");
		this.handle = -1;
		this.scale = 100;

		this.offset = offset;
		this.endOffset = endOffset;
		this.url = url;
		if (fileName.length() == 0)
			this.fileName = nameFromUrl(url);
		else
			this.fileName = fileName;
		this.error = null;
		this.file = new File();

		this.cancelled = false;
		this.downloaded = 0L;
		// An existing non-empty file marks the download resumable. Any failure to open sets
		// cancelled, so run skips the transfer and reports at once.
		try {
			this.handle = this.file.open(this.fileName);

			this.totalLength = this.file.length(this.handle);
			this.resumable = (this.totalLength > 0L);
		} catch (Exception e) {
			this.cancelled = true;
		}
		setTitle("Downloading...");
		this.status = new StringItem(this.fileName, "   Connecting...");
		this.sizeLabel = new StringItem("", " ");
		this.progressBar = new Gauge("", false, 100, 0);

		append(this.status);
		append(this.progressBar);
		append(this.sizeLabel);

		addCommand(new Command("Cancel", 3, 1));
		setCommandListener(this);

		this.lastUpdate = System.currentTimeMillis();
		new Thread(this).start();
	}

	public final void commandAction(Command command, Displayable displayable) {
		this.cancelled = true;
	}

	/**
	 * Redraws at most once a second. The rate is 900 bytes/s until 4 s and 4000 bytes have passed,
	 * and after that it is the measured average with a floor of 100. For example, 20000 bytes in
	 * 10 s is 2000 bytes/s, so with totalLength 100000 the remaining 80000 show as "0:40". Without
	 * a length from the server the time shows "?".
	 */
	public final void updateProgress(int received) {
		long now = System.currentTimeMillis();
		if (now - this.lastUpdate < 1000L)
			return;
		this.lastUpdate = now;

		long rate = 900L;
		long elapsed = now - this.startTime;
		long left = this.totalLength - received;
		if ((elapsed > 4000L) && (received > 4000)) {
			rate = received / (elapsed / 1000L);
			if (rate < 100L)
				rate = 100L;
		}

		long secondsLeft = left / rate;
		long minutes = secondsLeft / 60L;
		long seconds = secondsLeft % 60L;
		String time = "?";
		if (this.knownLength) {
			if (seconds < 10L)
				time = new StringBuffer().append(minutes).append(":0")
						.append(seconds).toString();
			else
				time = new StringBuffer().append(minutes).append(":")
						.append(seconds).toString();
		}
		String text = new StringBuffer().append(" Remaining: ").append(time)
				.toString();

		this.status.setText(text);
		this.progressBar.setValue(received * 100 / this.scale);
		this.sizeLabel.setText(new StringBuffer().append("      ")
				.append(received / 1024).append("/")
				.append(this.totalLength / 1024L).append(" k").toString());
	}

	public final void run() {
		Book book = Book.instance;
		if (!this.cancelled) {
			while (!book.downloadReady) {
				Thread.yield();
			}
			download(this.url);
		}
		book.downloadDone(this, this.fileName, this.cancelled, this.error);
	}

	private final long download(String address) {
		HttpConnection connection = null;
		InputStream stream = null;
		byte[] buffer = new byte[512];
		long total = 0L;

		boolean started = false;
		boolean complete = true;
		this.knownLength = true;
		try {
			int space = com.siemens.mp.io.File.spaceAvailable() + (int) this.totalLength;
			connection = (HttpConnection) Connector.open(address);
			// Any nonzero offset or endOffset sends a Range header. With only an offset, the end
			// becomes offset plus free space, so offset 2048 with 100000 free asks for
			// bytes=2048-102048. An explicit end marks the file incomplete.
			if (this.offset + this.endOffset != 0) {
				if (this.endOffset == 0)
					this.endOffset = (this.offset + space);
				else
					complete = false;

				connection.setRequestProperty("Range", new StringBuffer()
						.append("bytes=").append(this.offset).append("-")
						.append(this.endOffset).toString());
			}
			if (connection == null) {
				this.error = "Connection failed";
			} else {
				stream = connection.openInputStream();
				if (stream == null)
					this.error = "No inputstream";
				else {
					int responseCode = connection.getResponseCode();
					if ((responseCode == 200) || (responseCode == 206)) {
						long length = connection.getLength();
						this.totalLength = length;

						// A body larger than free space is cut to space minus 4096, but at least
						// 1024, and marked incomplete. A missing length (0 or less) turns
						// knownLength off and reads until end of stream or until space minus 4096
						// bytes arrive.
						if (length > space) {
							this.error = new StringBuffer().append("Need ")
									.append(length / 1024L).append("k free")
									.toString();
							setTitle(this.error);

							this.totalLength = (space - 4096);
							this.totalLength = Math.max(1024L, this.totalLength);
							length = this.totalLength;
							complete = false;
						} else if (length <= 0L) {
							length = space - 4096;
							this.knownLength = false;
							this.totalLength = length;
						}

						if (this.totalLength > space) {
							this.error = "MMC is full!";
						} else {
							this.startTime = System.currentTimeMillis();

							this.scale = ((int) this.totalLength);
							// the estimated size is replaced by the received size only when the stream ends
							transfer: {
								while (true) {
									if (this.downloaded >= length)
										break transfer;
									if (this.cancelled) {
										if (this.downloaded == 0L)
											this.error = "Download cancelled";
										break transfer;
									}

									int count = (int) (length - this.downloaded);
									if (count > buffer.length)
										count = buffer.length;

									int sourceByte = 0;
									// With unknown length, bytes are read one at a time so a block
									// stops exactly at end of stream. sourceByte then holds -1,
									// which ends the outer loop after the partial block is
									// written.
									if (!this.knownLength) {
										int filled = 0;
										try {
											Thread.yield();
										} catch (Exception e) {
										}
										while ((sourceByte = stream.read()) >= 0) {
											buffer[filled++] = (byte) sourceByte;
											if (filled >= count)
												break;
										}
										count = filled;
									} else {
										count = stream.read(buffer, 0, count);
									}
									if (count > 0) {
										this.downloaded += count;
										// On the first data of a 206 answer to a request with an
										// offset, a resumable file is closed, deleted and reopened
										// empty. A header with the URL and the offset's page is
										// then written before the body.
										if (!started) {
											Book book = Book.instance;
											if ((this.offset > 0)
													&& (responseCode == 206)) {
												if (this.resumable) {
													try {
														this.file.close(this.handle);
														book.reader.close();
														book.deleteFile(
																this.fileName,
																false);
														this.handle = this.file
																.open(this.fileName);
													} catch (Exception e) {
													}
												}
												writeHeader("", 0L);
											}
											book.downloadStarted(this.fileName);
											started = true;
										}
										this.file.write(this.handle, buffer, 0, count);
									}
									if ((count < 0) || (sourceByte < 0))
										break;
									updateProgress((int) this.downloaded);
								}

								if (!this.knownLength)
									this.totalLength = this.downloaded;
							}
						}
					} else if (responseCode == 404)
						this.error = "Not found (404)";
					else
						this.error = new StringBuffer().append("Http error ")
								.append(responseCode).toString();
				}
			}
		} catch (IOException e) {
			this.error = "IO Error";
		} catch (IllegalArgumentException e) {
			this.error = "Cannot open";
		} catch (Exception e) {
			this.error = "Unknown error";
		}

		// An empty file is deleted. A file shorter than totalLength, or marked incomplete, gets a
		// closing "<aborted>>" header whose page uses downloaded minus 128. For example, 1000
		// bytes from offset 0 give 872/128 + 1 = page 7.
		try {
			int written = this.file.length(this.handle);
			if (written == 0) {
				this.file.close(this.handle);
				File.delete(this.fileName);
			} else {
				if ((written < this.totalLength) || (!complete)) {
					writeHeader("\r\n<aborted>>\r\n", this.downloaded - 128L);
				}
				this.file.close(this.handle);
			}
			connection.close();
			stream.close();
		} catch (Exception e) {
		}
		return this.downloaded;
	}

	/**
	 * Writes the prefix, the URL and a page line. Pages are 128-byte blocks numbered from 1, so
	 * position 0 with offset 1280 gives "Page 11".
	 */
	public final void writeHeader(String prefix, long position)
			throws IOException {
		byte[] bytes = new StringBuffer().append(prefix)
				.append(this.url).append("\r\nPage ")
				.append((position + this.offset) / 128L + 1L)
				.append("\r\n\r\n").toString().getBytes();

		this.file.write(this.handle, bytes, 0, bytes.length);
	}
}
