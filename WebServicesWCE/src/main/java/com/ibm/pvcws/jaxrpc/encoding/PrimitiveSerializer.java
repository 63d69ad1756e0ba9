/*
 * Converts XML Schema simple values between message element trees and Java values, and writes
 * SOAP-encoded XML text. Deserializers all go through getTextValue, which insists on at most one
 * Text child and then parse or return that text. Serializers build output in a caller-supplied
 * StringBuffer through serializeStr, startTag, appendText and endTag. Base64 and hex binary are
 * converted by hand-written coders. The QName constants are built once in the static initializer,
 * so other classes can compare incoming type names against them.
 */
package com.ibm.pvcws.jaxrpc.encoding;

import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Text;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.namespace.QName;

public class PrimitiveSerializer {
    public static QName xsdString = null;
    public static QName xsdInteger = null;
    public static QName xsdInt = null;
    public static QName xsdLong = null;
    public static QName xsdShort = null;
    public static QName xsdFloat = null;
    public static QName xsdDouble = null;
    public static QName xsdBoolean = null;
    public static QName xsdByte = null;
    public static QName xsdQName = null;
    public static QName xsdBase64Binary = null;
    public static QName xsdHexBinary = null;
    public static QName xsiTypeName = null;
    public static QName xsiNil = null;
    public static QName voidTypeName = null;
    public static QName arrayTypeName = null;
    public static QName arrayName = null;
    public static QName xsdObject = null;

    /**
     * These strings are passed as the typeName argument to startTag by the serialize methods;
     * while one is null, startTag writes no xsi:type attribute for that type.
     */
    public static String _xsdString = null;
    public static String _xsdInteger = null;
    public static String _xsdInt = null;
    public static String _xsdLong = null;
    public static String _xsdShort = null;
    public static String _xsdBoolean = null;
    public static String _xsdQName = null;
    public static String _xsdByte = null;
    public static String _xsdDouble = null;
    public static String _xsdFloat = null;

    static
    {
	xsdString = new QName("http://www.w3.org/2001/XMLSchema", "string");
	xsdInteger = new QName("http://www.w3.org/2001/XMLSchema", "integer");
	xsdInt = new QName("http://www.w3.org/2001/XMLSchema", "int");
	xsdLong = new QName("http://www.w3.org/2001/XMLSchema", "long");
	xsdShort = new QName("http://www.w3.org/2001/XMLSchema", "short");
	xsdFloat = new QName("http://www.w3.org/2001/XMLSchema", "float");
	xsdDouble = new QName("http://www.w3.org/2001/XMLSchema", "double");
	xsdBoolean = new QName("http://www.w3.org/2001/XMLSchema", "boolean");
	xsdByte = new QName("http://www.w3.org/2001/XMLSchema", "byte");
	xsdQName = new QName("http://www.w3.org/2001/XMLSchema", "QName");
	xsdBase64Binary = new QName("http://www.w3.org/2001/XMLSchema", "base64Binary");
	xsdHexBinary = new QName("http://www.w3.org/2001/XMLSchema", "hexBinary");
	xsdObject = new QName("http://www.w3.org/2001/XMLSchema", "object");
	xsiTypeName = new QName("http://www.w3.org/2001/XMLSchema-instance","type");
	xsiNil = new QName("http://www.w3.org/2001/XMLSchema-instance","nil");
	arrayTypeName = new QName("http://schemas.xmlsoap.org/soap/encoding/","arrayType");
	arrayName = new QName("http://schemas.xmlsoap.org/soap/encoding/","Array");
	voidTypeName = new QName("http://www.w3.org/2001/XMLSchema", "void");
    }

    /**
     * Given an element, extract its text value. This may involve an extraction of a String. If allowEmpty is true, then the
     * element value can be really empty 
     */

    private static String getTextValue(Elem elem, boolean allowEmpty) throws IOException {
	String value;
	// The child count picks the case: zero children yields "" or an error, one child must be Text,
	// and more than one is always an error.
	switch (elem.getNbrChildren()) {
	case 0:
	    if (!allowEmpty) {
		throw new IOException("null not allowed");
            }
            return "";
	case 1:
	    Elem child = elem.getChild(0);
	    if (child instanceof Text) {
		value = ((Text) child).getValue();
		// A Text child with a null or zero-length value is handled like the zero-child case, so
		// allowEmpty decides the outcome in both.
		if ((value == null) || (value.length() == 0)) {
		    if (allowEmpty) {
			return "";
                    }
		    else {
			throw new IOException("unexpected empty Text element");
                    }
                }
            }
	    else {
		throw new IOException("expected Text as only child element");
            }
	    break;
	default:
	    throw new IOException("expected only up to 1 child element");
        }
	// Reached only from case 1 with non-empty text, because every other path returns or throws
	// before this point.
	return value;
    }
    /**
     * The check is case-sensitive for "1" and "0" but case-insensitive for the words, so "TRUE"
     * and "False" are accepted while an empty element throws from getTextValue.
     */
    public static boolean deserializeBoolean(Elem elem) throws IOException {
	String value = getTextValue(elem, false);
	if (value.compareTo("1") == 0) {
	    return true;
        }
	if (value.compareTo("0") == 0) {
	    return false;
        }
	value = value.toLowerCase();
	if (value.compareTo("true") == 0) {
	    return true;
        }
	if (value.compareTo("false") == 0) {
	    return false;
        }
	throw new IOException("illegal xsd:boolean: " + value);
    }
    /**
     * Integer.parseInt throws the unchecked NumberFormatException for text such as "abc", " 5"
     * (surrounding whitespace is not trimmed) or anything beyond int range, rather than an
     * IOException.
     */
    public static int deserializeInt(Elem elem) throws IOException {
	return Integer.parseInt(getTextValue(elem, false));
    }
    /**
     * The text is returned as-is, with no parsing or range check; the float and double readers
     * below do the same.
     */
    public static String deserializeInteger(Elem elem) throws IOException {
	return getTextValue(elem, false);
    }
    /**
     * Only the string reader passes allowEmpty as true, so an empty element becomes "" here but
     * throws in the numeric and boolean readers.
     */
    public static String deserializeString(Elem elem) throws IOException {
	return getTextValue(elem, true);
    }
    public static short deserializeShort(Elem elem) throws IOException {
	return Short.parseShort(getTextValue(elem, false));
    }
    public static long deserializeLong(Elem elem) throws IOException {
	return Long.parseLong(getTextValue(elem, false));
    }
    public static String deserializeFloat(Elem elem) throws IOException {
	return getTextValue(elem, false);
    }
    public static String deserializeDouble(Elem elem) throws IOException {
	return getTextValue(elem, false);
    }
    public static byte deserializeByte(Elem elem) throws IOException {
	return Byte.parseByte(getTextValue(elem, false));
    }
    /*
     * Deserialize the base64 binary - this method creates a byte array
     * 
     * @param elem Element
     * @return byte[] The decoded byte array
     * @throws IOException 
     */

    public static byte[] deserializeBase64Binary(Elem elem) throws IOException {
	// An empty element makes this return null rather than an empty array; the text is turned into
	// bytes with the platform default charset before decoding.
	String value = getTextValue(elem, true);
	if ((value != null) && (value.length() != 0)) {
	    return decode_base64(value.getBytes());
        }
	else {
	    return null;
        }
    }

    /*
     * Helper method to convert a hex char to an int
     * 
     * @param htoi Hex Character
     * @return returns int value of hex character
     * @throws IOException
     */

    public static int hex2Int(char htoi) throws IOException{
	// Accepts either letter case, so 'c' and 'C' both give 12, and '7' gives 7; any other
	// character throws.
	if ((htoi >= 'a') && (htoi <= 'f')) {
	    return (byte)(htoi - 'a' + 10);
        }
	else 
	    if ((htoi >= 'A') && (htoi <= 'F')) {
		return (byte)(htoi - 'A' + 10);
	    }
	    else if ((htoi >= '0') && (htoi <= '9')) {
		return (byte)(htoi - '0');
            }
	    else {
		throw new IOException("illegal hex digit");
            }
    }
    /* 
     * Helper method to convert an int to a hex char. Used to convert the binary hex type to string.
     * 
     * @param itoh value from 0 to 15
     * @return the hex digit
     * @throws IOException if the value is out of range
     */
    public static char int2Hex(int itoh) throws IOException{
	// Upper-case letters are produced, so 10 gives 'A' and 15 gives 'F'; values outside 0..15
	// throw.
	if ((itoh < 0) || (itoh > 15)) {
	    throw new IOException("hex value out of range");
        }
	else 
	    if (itoh < 10) {
		return (char)(itoh + '0');
            }
	    else {
		return (char)(itoh - 10 + 'A');
            }
    }
    /**
     * Deserialize the hex binary(charactered) to a byte array to be associated with the byte[].
     * 
     * @param elem Elem
     * @return byte[]
     * @throws IOException
     */

    public static byte[] deserializeHexBinary(Elem elem) throws IOException {
	// Empty content returns null; otherwise each pair of characters forms one byte, high digit
	// first, so "1F" gives 1*16+15 = 31.
	String value = getTextValue(elem, true);
	byte ret[] = null;
	if ((value != null) && (value.length() != 0)) {
	    int vlen = value.length();
	    if ((vlen % 2) != 0) {
		throw new IOException("hex binary string must have even length");
            }
	    ret = new byte[vlen/2];
	    int k = 0;
	    int j = 0;
	    while (k < vlen) {
		char hi = value.charAt(k++);
		char lo = value.charAt(k++);
		byte b = (byte)((hex2Int(hi) * 16) + hex2Int(lo));
		ret[j++] = b;
            }
        }
	return ret;
    }
    /**
     * Reads exactly l decimal digits starting at start; for example scanInt("ab123", 2, 3) returns
     * 123. A null or empty string returns 0, while a short string or a non-digit throws.
     */
    private static int scanInt(String str, int start, int l) throws IOException {
	int value = 0;
	int len;
	int i;
	if ((str == null) || ((len=str.length()) == 0)) {
	    return 0;
        }
	for (i = 0; i < l; i++) {
	    if ((start + i) >= len) {
		throw new IOException("illegal format");
            }
	    char c = str.charAt(start + i);
	    if ((c < '0') || (c > '9')) {
		throw new IOException("illegal format");
            }
	    value = (value*10) + (c - '0');
        }
	return value;
    }
    /**
     * For example, startTag("n", "xsd:int", buf, false) appends <n xsi:type="xsd:int">. The name
     * and type are written without escaping.
     */
    public static void startTag(String name, String typeName, StringBuffer buf, boolean newLine) {
	buf.append("<" + name);
	if (typeName != null) {
	    buf.append(" xsi:type=\"" + typeName + "\"");
        }
	buf.append(">");
	if (newLine) {
	    buf.append('\n');
        }
	return;
    }
    public static void endTag(String name, StringBuffer buf) {
	// Each closing tag ends with CR LF, so every serialized element finishes on its own line.
	buf.append("</" + name + ">\r\n");
	return;
    }
    /*
     * Serialization routines required by well defined JAX-RPC types. 
     */

    private static void serializeStr(String val, String qname, String typeName, StringBuffer buf) {
	startTag(qname, typeName, buf, false);
	// A null or empty value still produces an element, just with no content between the tags.
	if ((val != null) && (val.length() > 0)) {
	    appendText(val, buf);
        }
	endTag(qname, buf);
	return;
    }

    /**
     * Escapes &, < and > as entities; every other character, quotes included, is copied unchanged.
     */
    private static void appendText(String val, StringBuffer buf) {
	for (int i = 0; i < val.length(); i++) {
	    char c = val.charAt(i);
	    switch (c) {
	    case '&': buf.append("&amp;"); break;
	    case '<': buf.append("&lt;"); break;
	    case '>': buf.append("&gt;"); break;
	    default: buf.append(c);
            }
        }
    }

    public static void serializeString(String val, String qname, StringBuffer buf) {
	serializeStr(val, qname, _xsdString, buf);
    }
    public static void serializeBoolean(boolean val, String qname, StringBuffer buf) {
	serializeStr((val ? "true" : "false"), qname, _xsdBoolean, buf);
    }
    public static void serializeInt(int val, String qname, StringBuffer buf) {
	serializeStr(Integer.toString(val), qname, _xsdInt, buf);
    }
    public static void serializeByte(byte val, String qname, StringBuffer buf) {
	serializeStr(Integer.toString(val), qname, _xsdByte, buf);
    }
    public static void serializeShort(short val, String qname, StringBuffer buf) {
	serializeStr(Integer.toString(val), qname, _xsdShort, buf);
    }
    public static void serializeLong(long val, String qname, StringBuffer buf) {
	serializeStr(Long.toString(val), qname, _xsdLong, buf);
    }
    public static void serializeFloat(String val, String qname, StringBuffer buf) {
	serializeStr(val, qname, _xsdFloat, buf);
    }
    public static void serializeDouble(String val, String qname, StringBuffer buf) {
	serializeStr(val, qname, _xsdDouble, buf);
    }
    /**
     * Calendar months count from 0, so 0 maps to "01" and 11 to "12"; any other input gives "00".
     */
    private static String month2str(int month) {
	switch (month) {
	case  0: return "01";
        case  1: return "02";
        case  2: return "03";
        case  3: return "04";
        case  4: return "05";
        case  5: return "06";
        case  6: return "07";
        case  7: return "08";
        case  8: return "09";
        case  9: return "10";
        case 10: return "11";
        case 11: return "12";
        default: return "00";
        }
    }
    /**
     * Pads only 0..9 to two digits, so 7 becomes "07", while 12 and negative numbers are written
     * as Integer.toString gives them.
     */
    private static String int2str(int value) {
	StringBuffer sbuf = new StringBuffer();
	if ((value >= 0) && (value <= 9)) {
	    sbuf.append('0');
        }
	sbuf.append(Integer.toString(value));
	return sbuf.toString();
    }

    /**
     * The offset is in milliseconds. For example, -18000000 gives total 18000 seconds, hrs 5 and
     * mins 0, so the result is "-05:00"; 19800000 gives hrs 5 and mins 30, so "+05:30".
     */
    static String tzOffset2Str(int offset) {
	int total = (offset < 0 ? -offset : offset) / 1000;
	int hrs = total / 3600;
	int rest = total - (hrs * 3600);
	int mins = rest / 60;
	int secs = rest - (rest * 60);
	StringBuffer sbuf = new StringBuffer();
	sbuf.append(offset < 0 ? '-' : '+');
	sbuf.append(int2str(hrs) + ":" + int2str(mins));
	if (secs > 0) {
	    sbuf.append(":" + Integer.toString(secs));
        }
	return sbuf.toString();
    }
    public static String date2Str(Date date) {
	// Calendar.getInstance uses the default time zone and locale, so the fields below and the
	// offset suffix describe the date in that zone. Milliseconds are not written.
	Calendar cal = Calendar.getInstance();
	cal.setTime(date);
	StringBuffer sbuf = new StringBuffer();
	sbuf.append(Integer.toString(cal.get(cal.YEAR)));
	sbuf.append('-');
	sbuf.append(month2str(cal.get(cal.MONTH)));
	sbuf.append('-');
	sbuf.append(int2str(cal.get(cal.DAY_OF_MONTH)));
	sbuf.append('T');
	sbuf.append(int2str(cal.get(cal.HOUR_OF_DAY)));
	sbuf.append(':');
	sbuf.append(int2str(cal.get(cal.MINUTE)));
	sbuf.append(':');
	sbuf.append(int2str(cal.get(cal.SECOND)));
	// The zone offset plus the daylight saving offset in effect, so the suffix matches the fields
	// above in summer time as well.
	sbuf.append(tzOffset2Str(cal.get(cal.ZONE_OFFSET) + cal.get(cal.DST_OFFSET)));
	return sbuf.toString();
    }
    /**
     * Serialize  base64 binary from a byte array
     * 
     * @param in in
     * @return byte[]
     * @throws IOException
     */

    public static byte[] encode_base64(byte[] in) throws IOException {
	// The input length is rounded up to a multiple of 3, and each 3 bytes become 4 output
	// characters; a 4-byte input therefore rounds to 6 and gives an 8-byte output.
	int ilen = in.length;
	if ((ilen % 3) != 0) {
	    ilen += (3 - (ilen % 3));
        }
	if ((ilen % 3) != 0) {
	    throw new IOException();
        }
	byte[] out = new byte[(ilen*8)/6];
	int ii = 0;
	int oo = 0;
	while (ii < in.length) {
	    byte o1=0,o2=0,o3=0,o4=0;
	    // Masking with 0xFC happens after the byte is promoted to int, so sign extension does not
	    // leak into the shift. For example, 0x4D gives o1 = 19 ('T') and o2 = 16 ('Q').
	    o1  = (byte)((in[ii] & 0xFC) >> 2);
	    o2 = (byte)((in[ii] & 0x03) << 4);
	    ii++;
	    if (ii < in.length) {
		o2 |= (byte)((in[ii] & 0xF0) >> 4);
		o3 = (byte)((in[ii] & 0x0F) << 2);
		ii++;
		if (ii < in.length) {
		    o3 |= (byte)((in[ii] & 0xC0) >> 6);
		    o4 = (byte)(in[ii] & 0x3F);
		    ii++;
                }
		else {
		    o4 = PAD_IDX;
                }
            }
	    else {
		// A lone trailing byte fills both remaining slots with the pad index, so {0x4D} encodes to
		// "TQ==".
		o4 = PAD_IDX;
		o3 = PAD_IDX;
            }
       
	    if ((o1 > PAD_IDX) || (o2 > PAD_IDX) || (o3 > PAD_IDX) || (o4 > PAD_IDX)) {
		throw new IOException();
            }
	    out[oo++] = trans_table[o1];
	    out[oo++] = trans_table[o2];
	    out[oo++] = trans_table[o3];
	    out[oo++] = trans_table[o4];
        }
	return out;
    }
    /**
     * Index 0..63 is the base64 alphabet, and index 64 (PAD_IDX) is the '=' pad written for
     * missing input bytes.
     */
    private static final byte[] trans_table = new byte[] {
	(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D',
        (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
        (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
        (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',
        (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
        (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
        (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
        (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
        (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
        (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
        (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r',
        (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
        (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
        (byte) '0', (byte) '1', (byte) '2', (byte) '3',
        (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) '+', (byte) '/', (byte) '='
    };
    private static final byte PAD_IDX  = 64;
    /**
     * This is the ASCII code of '=', the same byte as trans_table[PAD_IDX], and it is compared
     * against input bytes to find padding.
     */
    private static final byte PAD_CHAR = 61;
    /**
     * Inverts the alphabet to 0..63; '=' throws here, so callers must test for padding before
     * calling.
     */
    private static byte decode_char (byte b) throws IOException {
	if ((b >= (byte)'A') && (b <= (byte)'Z')) {
	    return (byte)(0 + (b - (byte)'A'));
        }
	if ((b >= (byte)'a') && (b <= (byte)'z')) {
	    return (byte)(26 + (b - (byte)'a'));
        }
	if ((b >= (byte)'0') && (b <= (byte)'9')) {
	    return (byte)(52 + (b - (byte)'0'));
        }
	if (b == (byte)'+') {
	    return (byte)62;
        }
	if (b == (byte)'/') {
	    return (byte)63;
        }
	throw new IOException();
    }
    /**
     * decode the base64 chars using java code that does not use Base64Binary or any other library.
     * 
     * @param in in
     * @return byte[] - The decode chars
     * @throws IOException - IOException
     */

    public static  byte[] decode_base64(byte[] in) throws IOException{
	byte i1, i2, i3;
	int ilen = in.length;
	// Input must come in complete 4-character groups. The output holds 3 bytes per group, minus
	// one byte for each trailing '='.
	if ((ilen % 4) != 0) {
	    throw new IOException();
        }
	byte[] out = new byte[(ilen*6)/8];
	// With "TQ==" both checks fire, so the 3-byte buffer shrinks to 1.
	if (in[in.length-1] == PAD_CHAR) {
	    out = new byte[out.length-1];
        }
	if (in[in.length-2] == PAD_CHAR) {
	    out = new byte[out.length-1];
        }
	int ii = 0;
	int oo = 0;
	while (ii < in.length) {
	    byte b1=in[ii++];
	    byte b2=in[ii++];
	    byte b3=in[ii++];
	    byte b4=in[ii++];
	    // Padding is only valid in the third and fourth positions of a group; '=' in the first two
	    // throws.
	    if ((b1 == PAD_CHAR) || (b2 == PAD_CHAR)) {
		throw new IOException();
            }
	    i1 = decode_char(b1);
	    // For "TQ", 'T' is 19 and 19<<2 is 76; 'Q' is 16 and contributes (16 & 0x30)>>4 = 1,
	    // giving 77, which is 0x4D.
	    byte o1 = (byte) (i1 << 2);
	    i2 = decode_char(b2);
	    o1 |= (byte) ((i2 & 0x30) >> 4);
	    out[oo++] = o1;
	    byte o2 = (byte) ((i2 & 0xF) << 4);
	    // A pad in the third position ends the group after one byte, and a pad only in the fourth
	    // ends it after two, which matches the sizes reserved above.
	    if (b3 != PAD_CHAR) {
		i3 = decode_char(b3);
		o2 |= (byte) ((i3 & 0x3C) >> 2);
		out[oo++] = o2;
		byte o3 = (byte) ((i3 & 0x03) << 6);
		if (b4 != PAD_CHAR) {
		    o3 |= (byte)(decode_char(b4) & 0x3F);
		    out[oo++] = o3;
                }
            }
        }
	return out;
    }
}
