/*
 * Finds the OS generation once, at construction, from /etc/os-release. G3 is chosen if the text
 * contains "G3" anywhere. Otherwise, or when the file is missing or unreadable, the result stays
 * G2, and get() keeps returning that stored value.
 */
package be.jalrovan;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TTOSVersion {
    public static enum Version {G2, G3};

    Version version;

    public TTOSVersion() {
        read();
    }

    public Version get() {
        return version;
    }

    private void read() {
        // Set first so that any IOException leaves G2 in place.
        version = Version.G2;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream("/etc/os-release");
            String content = read(fis);
            // A plain substring test, so any occurrence of "G3" counts, including inside a longer
            // token.
            if (content.contains("G3")) {
                version = Version.G3;
            }
        } catch (IOException e) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Joins the lines with "\n". try-with-resources closes the reader and with it the stream, so
     * the close in the caller's finally runs on a stream that is already closed.
     */
    private String read(InputStream inputStream) throws IOException {
        StringBuilder contentBuilder = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                contentBuilder.append(line).append("\n");
            }
        }

        return contentBuilder.toString();
    }
}
