/*
 * Reads lines from a raw file stream and decodes the bytes itself, either one byte per character
 * or as little-endian two-byte units after skipping a two-byte byte order mark, which is the
 * layout the UnicodeLittle encoding produces. fill loads the shared buffer cb, whose unread range
 * runs from nextChar to nChars; readLine and skip consume that range and call fill again when it
 * runs out. A carriage return sets skipLF, so a line feed right after it is dropped on the next
 * read, even across a refill.
 */
package Main;

import java.io.FileInputStream;
import java.io.IOException;

public class TTBufferedReader
{

	private FileInputStream in;
	private boolean mUnicode;
	private boolean mFirstLine;

	private char cb[];
    private int nChars, nextChar;

    private static final int INVALIDATED = -2;
    private static final int UNMARKED = -1;
    private int markedChar = UNMARKED;
    private int readAheadLimit = 0;

    /** If the next character is a line feed, skip it */
    private boolean skipLF = false;

    private boolean markedSkipLF = false;

    private static int defaultExpectedLineLength = 80;
	

	public TTBufferedReader(FileInputStream fi, boolean Unicode)
	{
		in = fi;
		// Holds 1000 characters, which is what one fill can produce: 1000 bytes in single-byte
		// mode, or 2000 bytes halved in Unicode mode.
		cb = new char[1000];
		nChars = nextChar = 0;
        mUnicode = Unicode;
        mFirstLine = true;
	}

    /** Checks to make sure that the stream has not been closed */
    private void ensureOpen() throws IOException
    {
        if (in == null)
            throw new IOException("Stream closed");
    }
	
	/**
	 * Refills cb from index 0 and loops while read returns 0; at end of stream (-1) it leaves
	 * nextChar and nChars unchanged, so callers still see the buffer as empty.
	 */
	private void fill() throws IOException
	
    {
		byte bytes[];
		
		if (mUnicode)
			bytes = new byte[2000];
		else
			bytes = new byte[1000];
		int nr = 0;
		do
		{
			if (mFirstLine && mUnicode)
			{
				// skip the 2-byte byte order mark
				in.read();
				in.read();
				nr = in.read(bytes);
				mFirstLine = false;
			}
			else
				nr = in.read(bytes);
		}while(nr == 0);

		if (nr > 0)
		{
			nextChar = 0;
			if (mUnicode)
			{
				nChars = nr/2;
				for (int i = 0; i < nr/2; i++)
				{
					// Little-endian: the odd byte is the high half, so the bytes 0x41 0x00 give
					// 'A'.
					cb[i] = (char) ((UByte.ByteToShort(bytes[i*2+1]) << 8) | UByte.ByteToShort(bytes[i*2]));
				}
			}
			else
			{
				nChars = nr;
				for (int i = 0; i < nr; i++)
				{
					// Masking with 0xFF maps each byte to a character from 0 to 255 instead of
					// sign-extending it; byte -23 becomes char 233.
					cb[i] = (char) (bytes[i] & 0xFF);
				}
			}
			
		}
    }

    /**
     * Returns the next line without its terminator and treats \n, \r and \r\n as line ends; text
     * that spans several fills is gathered in tempstr. At end of stream it returns the gathered
     * text, or null when there is none. ignoreLF skips a leading \n as if the previous line had
     * ended in \r.
     */
    String readLine(boolean ignoreLF) throws IOException
    {
        char[] tempstr = null;
        int startChar;

        boolean omitLF = ignoreLF || skipLF;
        boolean fillDone = false;
        
        ensureOpen();
        while (true)
        {	
            if (nextChar >= nChars) {
            	fill();
            	if (nextChar >= nChars) { /* EOF */
            		if (tempstr != null && tempstr.length > 0)
            			return new String(tempstr);
            		else
            			return null;
            	}
            	fillDone = true;
            }
            boolean eol = false;
            char c = 0;
            int i;
            /* Skip a leftover '\n', if necessary */
            if (omitLF && (cb[nextChar] == '\n'))
                nextChar++;
            skipLF = false;
            omitLF = false;
            for (i = nextChar; i < nChars; i++)
            {
            	c = cb[i];
                if ((c == '\n') || (c == '\r'))
                {
                    eol = true;
                    break;
                }
            }

            startChar = nextChar;
            nextChar = i;
            if (eol)
            {
            	String str;
        		if (tempstr != null)
        		{
        			char[] tstr = new char[tempstr.length + (i - startChar)]; 
        			int teller = 0;
        			for (int j = 0; j < tempstr.length; j++) {
        				tstr[teller] = tempstr[j];
        				teller++;
        			}
            		for (int j = startChar; j < i - startChar; j++) {
        				tstr[teller] = cb[j];
        				teller++;
        			}
            		str = new String(tstr);
        		}
        		else
        		{
        			str = new String(cb, startChar, i - startChar);
        		}
        		// Steps past the \r or \n; after \r, skipLF makes the next call drop a following
        		// \n, so "ab\r\ncd" yields "ab" and then "cd".
        		nextChar++;
                if (c == '\r')
                {
                    skipLF = true;
                }
                return str;
            }
    		// This buffer holds no line end, so the rest is kept and the loop refills.
    		if (tempstr == null)
    		{
    			tempstr = new char[i - startChar]; 
        		int teller = 0;
        		for (int j = startChar; j < i; j++) {
    				tempstr[teller] = cb[j];
    				teller++;
    			}
    		}
    		else
    		{
    			char[] tstr = new char[tempstr.length + (i - startChar)];
    			System.arraycopy(tempstr, 0, tstr, 0, tempstr.length);
    			System.arraycopy(cb, startChar, tstr, tempstr.length, i - startChar);
    			tempstr = tstr;
    		}
        }
    }
    
    public String readLine() throws IOException
    {
        return readLine(false);
    }

    public int read(char cbuf[], int off, int len) throws IOException
    {
    	return 0;
    }
    
    
    /**
     * @param n the number of characters to skip
     * @return the number of characters actually skipped
     * @exception  IOException  If an I/O error occurs
     */
    public long skip(long n) throws IOException
    {
        if (n < 0L)
            throw new IllegalArgumentException("skip value is negative");
        ensureOpen();
        // r is what is left to skip; with n = 1500 and 1000 unread characters, the first pass
        // takes all 1000 and refills, and the second takes 500 and returns 1500, or less if the
        // stream ends first.
        long r = n;
        while (r > 0) {
            if (nextChar >= nChars)
                fill();
            if (nextChar >= nChars)	/* EOF */
                break;
            // A \n left over after a \r is dropped without counting toward n.
            if (skipLF) {
                skipLF = false;
                if (cb[nextChar] == '\n') {
                    nextChar++;
                }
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
     * reader output is always ready
     *
     * @return always true
     * @throws java.io.IOException
     */
     public boolean ready() throws IOException
     {
        return true; 
     }

    /**
     * mark is not supported by this class
     *
     * @return always false
     */
     public boolean markSupported()
     {
         return false; 
     }

    /**
     * closes the underlying stream
     *
     * @exception  IOException  If an I/O error occurs
     */
    public void close() throws IOException
    {
        // A second close returns here quietly; once in is null, ensureOpen rejects any later read.
        if (in == null)
            return;
        in.close();
        in = null;
        cb = null;
    }
     
 
}
