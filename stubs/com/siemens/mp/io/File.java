/*
 * Stand-in for the Siemens phone's memory card API (com.siemens.mp.io.File), which no registry
 * serves. The card is one folder of this machine: the system property mmc.dir names it (default
 * "mmc" in the working folder). mmc.size may set a smaller card size in bytes.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {
	private static final Hashtable open = new Hashtable();
	private static int lastHandle = 0;

	private static java.io.File card(String name) {
		// The emulator's MIDlet class loader serves only the one-argument getProperty.
		String folder = System.getProperty("mmc.dir");
		java.io.File dir = new java.io.File(folder == null ? "mmc" : folder);
		dir.mkdirs();
		return name == null ? dir : new java.io.File(dir, name);
	}

	private static RandomAccessFile get(int handle) throws IOException {
		RandomAccessFile file = (RandomAccessFile) open.get(new Integer(handle));
		if (file == null)
			throw new IOException("Bad handle " + handle);
		return file;
	}

	/** Opens the file for reading and writing at position 0, creating it if it is not there. */
	public int open(String name) throws IOException {
		RandomAccessFile file = new RandomAccessFile(card(name), "rw");
		synchronized (open) {
			open.put(new Integer(++lastHandle), file);
			return lastHandle;
		}
	}

	public int length(int handle) throws IOException {
		return (int) get(handle).length();
	}

	public void write(int handle, byte[] data, int offset, int count) throws IOException {
		get(handle).write(data, offset, count);
	}

	public int read(int handle, byte[] data, int offset, int count) throws IOException {
		return get(handle).read(data, offset, count);
	}

	public void seek(int handle, int position) throws IOException {
		get(handle).seek(position);
	}

	public void close(int handle) throws IOException {
		get(handle).close();
		open.remove(new Integer(handle));
	}

	public static void delete(String name) throws IOException {
		java.io.File file = card(name);
		if (!file.isFile() || !file.delete())
			throw new IOException("Cannot delete " + name);
	}

	/** Free bytes on the card, at most 1 GB so that the callers' int sums cannot overflow. */
	public static int spaceAvailable() {
		// The 1 GB cap and mmc.size exist only in this stub; the phone gives its card's free
		// space.
		long free = Math.min(card(null).getUsableSpace(), 1L << 30);
		String size = System.getProperty("mmc.size");
		if (size != null) {
			long used = 0;
			java.io.File[] files = card(null).listFiles();
			for (int i = 0; i < files.length; i++)
				used += files[i].length();
			free = Math.min(free, Long.parseLong(size) - used);
		}
		return (int) Math.max(free, 0);
	}
}
