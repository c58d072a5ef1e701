/*
 * Buffered writer that ends every line with CR LF and, in Unicode mode, writes U+FEFF first.
 * writeData turns an array into one semicolon-terminated record line.
 */
package be.jalrovan;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class TTBufferedWriter extends BufferedWriter {
    /**
     * Shared by every writeData call and cleared at the start of each one.
     */
    StringBuilder mBuilder = new StringBuilder();

    public TTBufferedWriter(OutputStreamWriter out, boolean uniCode) {
        super(out);

        if (uniCode)
            writeUnicodeStart();
    }

    public void writeLine(String text) throws IOException {
        write(text);
        newLine();
    }

    /**
     * Every element is followed by ';', the last one included. For example, {"a", 1} writes "a;1;"
     * and then CR LF. A null element appears as "null".
     */
    public void writeData(Object[] objects) throws IOException {
        mBuilder.setLength(0);

        for (int i = 0; i < objects.length; i++) {
            mBuilder.append(objects[i]).append(';');
        }

        writeLine(mBuilder.toString());
    }

    @Override
    public void write(String string) throws IOException {
        write(string, 0, string.length());
    }

    @Override
    public void newLine() throws IOException {
        // always CR LF
        write(13);
        write(10);
    }

    /**
     * Written as a single char, whose bytes depend on the encoding of the wrapped
     * OutputStreamWriter. A failure is only logged.
     */
    private void writeUnicodeStart() {
        try {
            write(65279); // byte order mark U+FEFF
        } catch (IOException e) {
            TDSMain.cu.log.error("Failed to initialize buffered writer");
        }
    }
}
