package be.jalrovan;

import be.jalrovan.javahelperclasses.UByte;

import java.io.IOException;
import java.io.InputStream;

/**
 * Line reader over a raw byte stream, in single-byte or little-endian UTF-16 mode.
 */
public class TTBufferedReader {



    private InputStream in;
    private boolean mUnicode;
    private boolean mFirstLine;

    /** Buffer for character data */
    private char cb[];

    /** Number of characters actually in the buffer */
    private int nChars;

    /** Next character to be read */
    private int nextChar;

    private static final int INVALIDATED = -2;
    private static final int UNMARKED = -1;

    private int markedChar = UNMARKED;

    private int readAheadLimit = 0;

    /** If the next character is a line feed, skip it */
    private boolean skipLF = false;

    private boolean markedSkipLF = false;

    private static int defaultExpectedLineLength = 80;


    /* Reads lines from the given stream; in Unicode mode the stream holds
     * little-endian UTF-16 and its first two bytes are skipped.
     */
    public TTBufferedReader(InputStream inputstream,boolean Unicode)
    {
        in=inputstream;
        // 1000 chars is enough for one fill: 1000 bytes in byte mode, or 2000 bytes giving 1000
        // chars in Unicode mode.
        cb=new char[1000];
        nChars=0;
        nextChar=0;
        mUnicode = Unicode;
        mFirstLine = true;
    }

    /**
     * Checks to make sure that the stream has not been closed
     */
    private void ensureOpen() throws IOException {
        if (in == null)
            throw new IOException("Stream closed");
    }


    /**
     * Fills the input buffer.
     */
    private void fill() throws IOException
    {
        int n;
        byte[] b;
        if (mUnicode == true)
            b=new byte[2000];
        else
            b=new byte[1000];

        // Retries while read returns 0. At end of stream (-1), nChars and nextChar are left
        // unchanged, and the caller sees that no data arrived.
        do {
            // Only the first fill in Unicode mode discards two bytes, the byte order mark, before
            // reading. The return values of these two reads are ignored.
            if (mFirstLine == true && mUnicode == true) {
                in.read();
                in.read();
                n = in.read(b);
                mFirstLine = false;
            } else {
                n = in.read(b);
            }
        } while (n == 0);
        if (n> 0) {
            nextChar = 0;
            if (mUnicode == true) {
                // An odd byte count reads one more byte to complete the last pair; only at end of
                // stream is the last byte dropped: 7 bytes then give 3 chars.
                if ((n & 1) != 0) {
                    int extra = in.read();
                    if (extra >= 0) {
                        b[n] = (byte) extra;
                        n++;
                    }
                }
                nChars = n / 2;

                for (int c=0;c<n / 2;c++)
                {
                    // Little-endian: the second byte is the high one, so 0x41 0x00 gives 'A'.
                    cb[c] = (char)((UByte.ByteToShort(b[c*2+1]) << 8) | (UByte.ByteToShort(b[c*2])));
                }
            } else {
                nChars = n;
                for (int c=0;c<n;c++)
                    cb[c]=(char)(b[c] & 0xFF);
            }
        }
    }

    /**
     * Returns a line without its terminator. Either '\r' or '\n' ends a line, and "\r\n" counts
     * once. At end of stream, returns any pending text, or null if there is none.
     */
    String readLine(boolean ignoreLF) throws IOException {
        char[] tempstr = null;
        // A '\r' at the end of the previous line leaves skipLF set, so a leading '\n' here is
        // dropped.
        boolean omitLF = ignoreLF || skipLF;
        boolean fillDone = false;

        ensureOpen();
        while (true) {

            if (nextChar >= nChars) {
                fill();
                if (nextChar >= nChars) {
                    if (tempstr != null && tempstr.length > 0)
                        return new String(tempstr);
                    else
                        return null;
                }
                fillDone = true;
            }
            boolean eol = false;
            char c = 0;

            // Skip a leftover '\n', if necessary
            if (omitLF && (cb[nextChar] == '\n'))
                nextChar++;
            skipLF = false;
            omitLF = false;

            int i=0;
            i=nextChar;

            while (i < nChars )
            {
                c = cb[i];
                if ((c == '\n') || (c == '\r')) {
                    eol = true;
                    break;
                }
                i++;
            }

            int startChar = nextChar;
            nextChar = i;

            if (eol) {
                String str;
                if (tempstr == null)
                {
                    str = new String(cb, startChar, i-startChar);
                } else {
                    char[] tstr=new char[tempstr.length+(i-startChar)];
                    int teller=0;
                    for (int j=0;j<tempstr.length;j++)
                    {
                        tstr[teller]=tempstr[j];
                        teller++;
                    }
                    for (int j=startChar;j<i;j++)
                    {
                        tstr[teller]=cb[j];
                        teller++;
                    }
                    str = new String(tstr);
                }

                // Steps past the terminator. After '\r', the next '\n' is skipped even if it only
                // arrives with the next fill.
                nextChar++;
                if (c == '\r') {
                    skipLF = true;
                }
                return str;
            }

            // Saves the text read so far when the buffer ends before any line terminator. It is
            // prefixed to the line once a terminator is found.
            {
                char[] prev = (tempstr == null) ? new char[0] : tempstr;
                tempstr = new char[prev.length+(i-startChar)];
                int teller=0;
                for (int j=0;j<prev.length;j++)
                {
                    tempstr[teller]=prev[j];
                    teller++;
                }
                for (int j=startChar;j<i;j++)
                {
                    tempstr[teller]=cb[j];
                    teller++;
                }
            }

        }
    }

    public String readLine() throws IOException {
        return readLine(false);
    }

    /**
     * Skips characters.  This method will block until some characters are
     * available, an I/O error occurs, or the end of the stream is reached.
     *
     * @param  n  The number of characters to skip
     *
     * @return    The number of characters actually skipped
     *
     * @throws  IllegalArgumentException
     *          If <code>n</code> is negative.
     * @throws  IOException
     *			If an I/O error occurs
     */
    public long skip(long n) throws IOException
    {
        // A '\n' dropped because of a pending '\r' is not counted toward n.
        if (n < 0L)
            throw new IllegalArgumentException("skip value is negative");
        ensureOpen();
        long r = n;
        while (r > 0) {
            if (nextChar >= nChars)
                fill();
            if (nextChar >= nChars)	/* EOF */
                break;
            if (skipLF) {
                skipLF = false;
                if (cb[nextChar] == '\n')
                    nextChar++;
            }
            long d = nChars - nextChar;
            if (r <= d) {
                nextChar += r;
                r = 0;
                break;
            }
            else {
                r -= d;
                nextChar = nChars;
            }
        }
        return n - r;
    }

    /**
     * Always reports the stream as ready.
     *
     * @return <code>true</code> always.
     */
    public boolean ready() throws IOException {
        return true;

    }

    /**
     * Mark and reset are not supported.
     *
     * @return <code>false</code> always.
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Closes the stream and releases the buffer.
     * Closing a previously-closed stream has no effect.
     *
     * @throws  IOException  If an I/O error occurs
     */
    public void close() throws IOException {
        if (in == null)
            return;
        in.close();
        in = null;
        cb = null;
    }

    public int read(char[] cbuf,int off,int len)  throws IOException
    {
        return 0;
    }

}
