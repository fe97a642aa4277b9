package com.LanvoTor.LaguDJButuhKasihSayang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * A blocking HTTP download into a file, run on the caller's thread.
 */
public final class DownloadTask {

	public interface DownloadListener {
		void setTotalBytes(long total);

		int getUpdateThreshold();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long downloadedBytes);
	}

	/**
	 * Asks for fromUri with acceptHeader. An answer other than 2xx, or one whose MIME type is in
	 * unacceptableMimeTypes, throws an IOException before anything is written. The listener gets
	 * the total size (-1 when unknown), then the byte count each time another threshold of bytes
	 * has arrived. A stop or a failure while writing deletes the partial file, so a later request
	 * never takes it for a finished download.
	 */
	public static void downloadFile(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Only the type before any parameters counts, in lower case: "Audio/MPEG;
				// charset=x" is checked as "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			listener.setTotalBytes(connection.getContentLength());

			InputStream in = connection.getInputStream();
			OutputStream out = null;
			boolean complete = false;
			try {
				out = new FileOutputStream(dest);
				byte[] buffer = new byte[8192];
				long downloaded = 0;
				// The first report comes once the threshold is reached, and each later one comes a
				// threshold after the last report. With a threshold of 100000 and full 8192-byte
				// reads, the first report is at 106496 bytes.
				long nextUpdate = listener.getUpdateThreshold();
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					downloaded += count;
					if (downloaded >= nextUpdate) {
						if (listener.onProgress(downloaded)) {
							// A stop returns with complete still false, so the finally block below
							// deletes the partial file.
							return;
						}
						nextUpdate = downloaded + listener.getUpdateThreshold();
					}
				}
				complete = true;
			} finally {
				// Both streams are closed before the delete, so the file is not held open while it
				// is removed.
				in.close();
				if (out != null) {
					out.close();
				}
				if (!complete) {
					dest.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
