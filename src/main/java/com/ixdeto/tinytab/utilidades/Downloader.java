package com.ixdeto.tinytab.utilidades;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * <p>
 * Class for handling file download over HTTP.
 * </p>
 * 
 */
public class Downloader {

	/**
	 * Buffer size for the network stream. The copy itself moves 1024-byte chunks.
	 */
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	private File dest;
	private String url;
	private long llevamos;
	private boolean error;
	private volatile boolean cancel;
	private Caller caller;

	public boolean isCancel() {
		return cancel;
	}

	public boolean isError() {
		return error;
	}

	/**
	 * Creates a new downloader
	 * 
	 * @param url
	 *            the address to download from
	 * @param dest
	 *            the file to write to
	 */
	public Downloader(String url, File dest) {
		this.url = url;
		this.dest = dest;
	}

	/**
	 * Start downloading the file following the given URL
	 */
	public void startDownload() {
		// Blocks the calling thread. Failures only set error, so check isError() afterwards. The
		// caller is cleared at the end, so call setCaller again before reusing the object.
		InputStream in = null;
		OutputStream out = null;
		llevamos = 0;// Por si se reutiliza el objeto
		cancel = false;
		try {
			out = new FileOutputStream(dest);
			in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);
			copyFromAssets(in, out);

		} catch (Throwable ex) {
			Log.e("oruxmaps-->", "error descargando guia");
			this.error = true;
		} finally {
			closeStream(in);
			closeStream(out);
		}
		// The counter reset and the cleared caller apply after success, failure or cancel alike.
		llevamos = 0;
		caller = null;
	}

	/**
	 * Set the caller of this downloading process
	 * 
	 * @param caller
	 *            the caller
	 */
	public void setCaller(Caller caller) {
		this.caller = caller;
	}

	/**
	 * Download the stream to the output file
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private void copyFromAssets(InputStream in, OutputStream out)
			throws IOException {
		byte[] b = new byte[1024];
		// cancel() stops the loop at the next chunk, and the part already written stays in dest.
		while (!cancel) {
			// copy
			int read = in.read(b);
			if (read <= 0)
				break;
			out.write(b, 0, read);
			// The caller gets the running total of bytes, not the chunk size.
			llevamos += read;
			if (caller != null)
				caller.notifica(llevamos);

		}
		out.close();
		in.close();
	}

	/**
	 * Close a {@link Closeable}, without throwing any exception
	 * 
	 * @param stream
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable t) {

			}
		}
	}

	public void cancel() {
		cancel = true;
	}

	public void setError(boolean b) {
		error = b;
	}

	/**
	 * Interface for receiving download progress callbacks
	 */
	public interface Caller {
		/**
		 * 
		 * @param date
		 *            number of bytes downloaded so far
		 */
		public void notifica(long date);
	}
}
