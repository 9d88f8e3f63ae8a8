/*
 * Builds and sends one multipart/form-data POST over HttpURLConnection. The constructor opens the
 * connection and its output stream at once. Each addFormField and addFilePart call then writes its
 * part straight to that stream, in call order. finish must come last: it writes the closing
 * boundary, closes the output, checks the status and reads the whole body into memory before
 * disconnecting. All text, headers included, is encoded with the single encoding given to the
 * constructor, and since finish closes the stream an instance serves one request only.
 */
package com.example.am.network;

import com.example.am.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One multipart/form-data POST: fields and files are written as they are added, finish sends the
 * request and returns the body of a 200 in the given encoding. Any other status throws.
 */
public class RequestMulti {
    private static final String LINE = "\r\n";
    /**
     * The boundary comes from the clock in milliseconds, so two instances made in the same
     * millisecond share it; the boundary text must not occur inside any part's content.
     */
    private final String boundary = "----Am" + System.currentTimeMillis();
    private final String encoding;
    private final HttpURLConnection httpUrlConnection;
    private final OutputStream output;

    public RequestMulti(String url, String encoding) throws IOException {
        this.encoding = encoding;

        httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Asking for the output stream starts the request, so the method and headers above have to
        // be set before this line.
        output = httpUrlConnection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE);
        write("Content-Type: text/plain; charset=" + encoding + LINE + LINE);
        // The trailing CRLF ends the value so that the next boundary line starts on a line of its
        // own.
        write(value + LINE);
    }

    public void addFilePart(String name, InputStream inputStream, String fileName) throws Exception {
        write("--" + boundary + LINE);
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE);
        write("Content-Type: application/octet-stream" + LINE + LINE);
        // The whole stream is read into memory before it is written; the input stream is closed
        // only if that read and the write both succeed.
        output.write(Utility.toBytesInputStream(inputStream));
        inputStream.close();
        write(LINE);
    }

    public String finish() throws IOException {
        // The final boundary carries two extra dashes, which tell the server that no further part
        // follows.
        write("--" + boundary + "--" + LINE);
        output.close();

        int code = httpUrlConnection.getResponseCode();
        // Only exactly 200 counts as success, so any other code, a 201 or 204 included, throws
        // here before the body is read.
        if (code != 200) {
            throw new IOException("Server status " + code);
        }

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream stream = httpUrlConnection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int remaining;
            // read returns the number of bytes it put into the buffer, at most 8192, or -1 at the
            // end of the stream.
            while ((remaining = stream.read(buffer)) != -1) {
                content.write(buffer, 0, remaining);
            }
        } finally {
            httpUrlConnection.disconnect();
        }
        // Decoding the collected bytes once, at the end, keeps a multi-byte character that
        // straddles two reads in one piece.
        return new String(content.toByteArray(), encoding);
    }

    private void write(String text) throws IOException {
        output.write(text.getBytes(encoding));
    }
}
