package net.mivorio.dev715649.app1006548;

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
 * Fetches a URL into a file with an HTTP GET, reporting progress to a {@link Listener}.
 */
public class FileDownloadManager {

    public interface Listener {
        /** Bytes between two progress reports. */
        int getBufferSize();

        /** The length the server announced, or 0 if it gave none. */
        void setTotalBytes(long totalBytes);

        /** Bytes written so far; returning true stops the download. */
        boolean onProgress(long bytes);
    }

    /**
     * Downloads url to the file. A response whose Content-Type is one of unacceptableMimeTypes
     * throws before anything is written; a failed or stopped download leaves no file.
     */
    public static void download(String url, File to, String accept, Collection<String> unacceptableMimeTypes,
                                Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            InputStream in = connection.getInputStream();
            try {
                String contentType = connection.getContentType();
                if (contentType != null && unacceptableMimeTypes != null) {
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    if (unacceptableMimeTypes.contains(mimeType))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
                String length = connection.getHeaderField("Content-Length");
                listener.setTotalBytes(length != null ? Long.parseLong(length.trim()) : 0);
                if (copy(in, to, listener))
                    to.delete();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Returns true when the listener stopped the copy. */
    private static boolean copy(InputStream in, File to, Listener listener) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            int bufferSize = listener.getBufferSize();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes - reported >= bufferSize) {
                    reported = bytes;
                    if (listener.onProgress(bytes))
                        return true;
                }
            }
            return reported != bytes && listener.onProgress(bytes);
        } catch (IOException e) {
            out.close();
            to.delete();
            throw e;
        } finally {
            out.close();
        }
    }
}
