package com.ibm.pvcws.jaxrpc.util;

import com.ibm.pvcws.jaxp.util.CharUtils;
import com.ibm.pvcws.jaxp.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static helpers for a blocking HTTP/1.x exchange. Header lines are returned as a Vector of
 * trimmed Strings, and null stands for "no header lines" throughout.
 */
public class HTTP
{
    // states for detecting the empty line that ends the header:
    private static final byte SAW_ANY = 0;  // whatever  (initial state)
    /**
     * The states only advance through LF, CR, LF. Any byte that fails CharUtils.isSpace drops back
     * to SAW_ANY.
     */
    private static final byte SAW_LF = 1;
    private static final byte SAW_LFCR = 2;
    private static final byte SAW_LFCRLF = 3;  // end of header detected

    private static final int TAB = (int)'\t';
    private static final int SP = (int)' ';
    public static final int OK = 200;
    public static final int CONTINUE = 100;

    public static final int INTERNAL_SERVER_ERROR = 500;
    public static final String SET_COOKIE = "Set-Cookie:";
    public static final String SET_COOKIE2 = "Set-Cookie2:";
    public static final int DEF_PORT = 80;


    public static void send(OutputStream outStream, byte[] reqLine, byte[] reqBody ) throws IOException {
        outStream.write(reqLine, 0, reqLine.length);
        outStream.write(reqBody, 0, reqBody.length);
        outStream.flush();
    }


    /** Detect end of header: a line break followed by an empty line (containing only
     * whitespace) terminated by CR LF.
     */
    private static byte emptyLineDetect(byte state, char currentChar )
    {
        switch( state ) {
            case SAW_ANY:
                if (currentChar == '\n') {
                    state = SAW_LF;
                }
                break;
            case SAW_LF:
                if (currentChar == '\r') {
                    state = SAW_LFCR;
                }
                // The whitespace test runs after the CR test, so the header end is only recognised
                // if isSpace accepts both CR and LF. Otherwise the state is reset again at once.
                if (!CharUtils.isSpace(currentChar)) {
                    state = SAW_ANY;
                }
                break;
            case SAW_LFCR:
                if (currentChar == '\n') {
                    state = SAW_LFCRLF;
                }
                if (!CharUtils.isSpace(currentChar)) {
                    state = SAW_ANY;
                }
                break;
        }
        return state;
    }

    /* return true if Vector is null or empty */
    private static boolean hdrIsEmpty(Vector header) {
        if (header == null) {
            return true;
        }
        if (header.size() == 0) {
            return true;
        }
        return false;
    }

    /** Read a HTTP header, and return the header lines within a Vector (or null if no lines). */
    public static Vector getHdr(InputStream inStream) throws IOException {

        Vector hdrLines = new Vector();
        int currentByte;
        char currentChar;
        byte state = SAW_ANY;
        while (true) {
            StringBuffer line = new StringBuffer();
            while ((currentByte = inStream.read()) != -1) {
                currentChar = (char)currentByte;
                // The state carries across lines. The LF that ends one line, followed by a line
                // holding only whitespace and CR LF, reaches SAW_LFCRLF.
                state = emptyLineDetect(state, currentChar);
                // Each byte maps to the char with the same value (0-255), as in ISO-8859-1. No
                // multi-byte decoding is done.
                line.append((char)(currentByte & 0xFF));  // CHAR(currentByte)
                if (currentByte == '\n')
                    break;
            }
            /* EOF ends the header as well */
            if (currentByte == -1) {
                // EOF ends the header even in mid-line. That partial line is logged but never
                // added, just like the terminating empty line.
                state = SAW_LFCRLF;
            }

            Logger.log(Logger.INFO, "header line: "+line.toString() );

            /* empty line (means end of header)? */
            if (state == SAW_LFCRLF) {
                // Callers get null, never an empty Vector, when no header line was collected.
                if (hdrIsEmpty(hdrLines))
                    hdrLines = null;
                return hdrLines;
            }

            /* Also need to check case in which header size seems abnormally large.
             * We give up after 10000.
             */
            if (line.length() > 10000) {
                // The limit applies to each line separately, since the buffer is fresh per line.
                // It is checked only once the line's LF or EOF has arrived.
                throw new IOException("HTTP header lines seems way to long: " + line.length());
            }


            /* allow for header line continuation, i.e. lines starting with sp or tab */
            String newLine = line.toString().trim();
            if (newLine.length() > 0) {  // skip completely empty lines
                if ((newLine.charAt(0) == ' ') || (newLine.charAt(0) == '\t')) {
                    int lastIndex = hdrLines.size() - 1;
                    String prevLine = (String)hdrLines.elementAt(lastIndex);
                    hdrLines.removeElementAt(lastIndex);
                    hdrLines.addElement(prevLine+newLine);
                } else {
                    hdrLines.addElement(newLine);
                }
            }
        }
    }




    /* check if header line starts with field name (return value as string) */
    public static String getHdrField(Vector hdrLines, String field) {
        // A null header list yields null, as if the field were absent.
        if (hdrLines == null)
            return null;

        int fieldLen = field.length();
        Enumeration e = hdrLines.elements();
        String line;
        while (e.hasMoreElements()) {
            line = (String)e.nextElement();
            // This is a case-insensitive prefix match, and the first matching line wins. The field
            // should include its colon, or "Content" would also match "Content-Type" lines.
            // Example: "Content-Length: 42" with "content-length:" gives "42".
            if (line.regionMatches(true, 0, field, 0, fieldLen)) {
                return line.substring(fieldLen).trim();
            }
        }
        return null;
    }



    /** Retrieve Content-Length (from message header). */
    // 'getContentLength', contrary to its name, does NOT make reference to
    // the actual length of the message body (as received by this agent).
    // It returns '-1' in the absence of an explicit 'Content-Length' header;
    // thus, when it returns '0', it is in response to a literal, explicit
    // 'Content-Length: 0' header.

    public static int getContentLength(Vector hdrLines) {
        if (hdrLines == null)
            return -1;

        String value = getHdrField(hdrLines, "content-length:");
        if (value == null)
            return -1;
        // A non-numeric value throws NumberFormatException, not IOException.
        return Integer.parseInt(value);

    }

    public static String getContentType(Vector hdrLines) {
        return getHdrField(hdrLines, "content-type:");
    }

    /** get Set-Cookie header value, either in 'Set-Cookie:' or 'Set-Cookie2:' form */
    public static String getSetCookie(Vector hdrLines)
    {
        // "Set-Cookie:" does not match "Set-Cookie2:" lines, so the plain form is preferred. Only
        // the first matching line of either form is returned.
        String cookieVal = getHdrField(hdrLines, SET_COOKIE);
        if (cookieVal == null) {   // if not in Set-Cookie form, try Set-Cookie2:
            cookieVal = getHdrField(hdrLines, SET_COOKIE2);
        }
        return cookieVal;
    }



    /** get entity (message body) -- a 'Content-Length' header need not be present;
     * chunked transfer encoding is handled as well.
     */
    public static byte[] getBody(InputStream inStream, Vector hdrLines) throws IOException
    {
        int contentLength = getContentLength(hdrLines);

        /* handle /chunked/ Transfer-Encoding (for now, the only non-trivial case):) */
        boolean xferEncChunked = false;
        if (hdrLines != null) {
            String xferEnc = getHdrField(hdrLines, "Transfer-Encoding");
            // Any value containing "chunked" selects chunked decoding, which takes precedence over
            // Content-Length.
            if ((xferEnc != null) && (xferEnc.indexOf("chunked") > -1)) {
                xferEncChunked = true;
            }
        }

        byte[] body = null;
        if (xferEncChunked) {
            // 'transfer encoding' variant (e.g., chunked coding)
            body = getChunkedBody(inStream, hdrLines);
        } else {    /* direct encoding */
            // An explicit "Content-Length: 0" also lands here, so whatever is already buffered in
            // the stream is read as body.
            if (contentLength < 0 && hdrLines != null && ((String)hdrLines.elementAt(0)).startsWith("HTTP/")) {
                // a reply without Content-Length ends when the server closes the connection
                body = readToEOF(inStream);
            } else if (contentLength <= 0) {
                // no usable Content-Length: read whatever is available
                body = readAll(inStream);
            } else {
                // This blocks until exactly contentLength bytes have arrived; an earlier EOF
                // throws.
                body = readAll(inStream, 0, contentLength);
            }
        }
        // new String(body) decodes with the platform default charset and is used only for the log
        // text.
        Logger.log(Logger.INFO, "HTTP Body:\r\n" + new String(body));
        return body;
    }


    /** parse HTTP [status line] and return its Status-Code. */
    public static int getStatus(String statLine) throws IOException
    {
        int status = 0;
        if ((statLine == null) || ((statLine.length() == 0))) {
            throw new IOException("no HTTP status line");
        }

        /* parse HTTP/1.1 header (Status-Code) */
        int len = statLine.length();
        if (statLine.startsWith("HTTP/1.1", 0)|| statLine.startsWith("HTTP/1.0", 0)) {
            StringBuffer statBuf = new StringBuffer();
            // Index 8 is just past "HTTP/1.1" or "HTTP/1.0". Example: "HTTP/1.1 200 OK" skips the
            // space, collects "200" and returns 200; the reason phrase is ignored.
            int i = 8;
            while ((i < len) && (CharUtils.isSpace(statLine.charAt(i)))) ++i;
            while(i < len) {
                char c = statLine.charAt(i);
                if (CharUtils.isSpace(c)) break;
                ++i;
                statBuf.append( c );
            }
            try {
		        status = Integer.parseInt(statBuf.toString());
    	    } catch (NumberFormatException nfe) {
		        throw new IOException("no HTTP status: "+ statLine);
    	    }
        } else {
            // Any other prefix, including lowercase "http/1.1", is rejected with the whole line as
            // the message.
            throw new IOException(statLine);
        }

        return status;
    }


    /* get data after HTTP header; allow for CHUNKED transfer encoding */
    static byte[] getChunkedBody(InputStream instr, Vector hdrLines) throws IOException
    {

        /* check if "HTTP header Transfer-Coding: chunked" to see if it applies */
        String xferEnc = getHdrField(hdrLines, "Transfer-Encoding");
        if( xferEnc.indexOf( "chunked" ) == -1 )  {
            throw new IOException( "Transfer-Encoding: chunked expected." );
        }

        /* read chunks until zero length (last) chunk detected */
        byte[][] chunks = new byte[100][];
        int chunksCount = 0;
        while (true) {
            int currentByte;
            /* convert hex CHUNKSIZE (HEXDIGIT HEXDIGIT ...) at begin of chunk to number: */
            int chunkLen = 0;
            while (true) {
                currentByte = instr.read();
                if( currentByte == -1 ) {
                    throw new IOException("unexpeted EOF");
                }
                // Extensions are skipped up to the CR, which then ends the size line below.
                if( currentByte == ';' ) {
                    /* skip over chunk extensions (and ignore their presence) up to the CR */
                    while( currentByte != '\r' ) {
                        currentByte = instr.read();
                        if( currentByte == -1 ) {
                            throw new IOException("unexpeted EOF");
                        }
                    }
                }

                /* CR ends the chunk size line */
                if( currentByte == '\r' ) {
                    // The byte after the CR is consumed without checking that it is LF.
                    instr.read();  // discard the following \n
                  break;  // leave loop
                }

                // Blanks inside the size line are ignored, so "1 a" parses like "1a".
                if( currentByte == SP || currentByte == TAB ) {
                    continue;
                }

                int digit = Character.digit( (char)currentByte, 16 );
                if( digit < 0 ) {
                    throw new IOException("invalid chunk size");
                }
                // Overflow guard: chunkLen*16 + digit stays within Integer.MAX_VALUE exactly when
                // chunkLen <= (MAX_VALUE - digit)/16. Example: "1a" gives 1*16 + 10 = 26.
                if( chunkLen > (Integer.MAX_VALUE - digit) / 16 ) {
                    throw new IOException("chunk size too large");
                }
                chunkLen = chunkLen*16 + digit;
            }

            /* when reached chunk len of 0, end of data has been signaled */
            if( chunkLen == 0 ) {
                // Nothing after the zero-size line is read, so trailer fields and the final CR LF
                // stay in the stream.
                int totalLen = 0;
                for( int i = 0; i < chunksCount; i++ ) {
                    // The lengths are summed with the same kind of overflow guard before the
                    // joined array is allocated.
                    if( totalLen > Integer.MAX_VALUE - chunks[i].length ) {
                        throw new IOException("chunked body too large");
                    }
                    totalLen += chunks[i].length;
                }
                byte[] chunkData = new byte[ totalLen ];
                int chunkPos = 0;
                for( int c = 0; c < chunksCount; c++ ) {
                    for( int i = 0; i < chunks[c].length; i++ )
                      chunkData[ chunkPos++ ] = chunks[c][i];
                }
                return chunkData;
            }

            /* make room for more chunks if needed */
            if( chunksCount == chunks.length ) {
                // The table starts at 100 slots and doubles when full; only the first chunksCount
                // slots hold data.
                byte[][] grown = new byte[ chunks.length * 2 ][];
                System.arraycopy( chunks, 0, grown, 0, chunksCount );
                chunks = grown;
            }

            /* read regular chunk data */
            chunks[ chunksCount++ ] =  readAll(instr, 0, chunkLen);

            /* skip over end-of-line terminators */
            instr.read();  // skip \r
            // Exactly two bytes after the chunk data are consumed, unchecked, as its CR LF.
            instr.read();  // skip \n
}
    }



    /* utility method that reads until the desired byte count has arrived */
    static byte[] readAll(InputStream instr, int index, int size) throws IOException
    {
        if (size < 0) {
            throw new IOException("invalid length: " + size);
        }
        // The buffer starts at 8192 bytes at most and grows only as data arrives, so a large
        // declared length alone does not allocate it all. Growth is capped at index+size: for size
        // 20000 the buffer goes 8192, 16384, 20000, and the returned array is exactly that long.
        byte[] buf = new byte[Math.min(size, 8192)];
        while (size > 0) {
            if (index >= buf.length) {
                // The long arithmetic keeps the doubling from overflowing int.
                byte[] grown = new byte[(int)Math.min((long)buf.length * 2, (long)index + size)];
                System.arraycopy(buf, 0, grown, 0, Math.min(index, buf.length));
                buf = grown;
            }
            int available = instr.read(buf, index, Math.min(size, buf.length - index));
            // A read returning 0 bytes is treated like EOF.
            if (available <= 0) {
                throw new IOException("unexpeted EOF");
            }
            index += available;
            size -= available;
        }
        return buf;
    }


    /* utility method that reads until the peer closes the connection */
    static byte[] readToEOF(InputStream instr) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int number;
        while ((number = instr.read(buf)) != -1)
            baos.write(buf, 0, number);
        return baos.toByteArray();
    }


    static byte[] readAll(InputStream instr) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only what available() reports is read, without blocking, and reading stops at the first
        // 0. Bytes that arrive later are not waited for, and the result may be empty.
        int available = instr.available();
        while (available > 0) {
            byte[] buf = new byte[available];
            int number = instr.read(buf);
            if (number <= 0) {
                throw new IOException("unexpeted EOF");
            }
            baos.write(buf, 0, number);
            available = instr.available();
        }
        return baos.toByteArray();
    }

}
