/*
 * Parses a WSDL document with a namespace-aware SAX parser and sends its events to a WSDLHandler
 * that is built with this gleaner. The dump methods then read the public ports and types tables.
 * Static helpers turn a namespace URI into a Java package name by reversing its host labels, split
 * a dotted class name into a QName, and map XSD type QNames to Java type names for the
 * class-skeleton printer. main parses the one URL it is given and prints a summary through
 * dumpGlean.
 */
package com.ibm.pvcws.wsdlgleaner;

import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WSDLGleaner {
    public Hashtable elements = new Hashtable(12);

    /**
     * Its values are WSDLPort objects, which both dump methods walk.
     */
    public Hashtable ports    = new Hashtable(5);

    /** QName => QPart[] or QName */
    public Hashtable types    = new Hashtable(12);

    public Hashtable messages = new Hashtable(12);

	/**
	 * Built once in the static block and shared by every glean call; namespace awareness gives the
	 * handler namespace URIs and local names.
	 */
	private static SAXParserFactory saxFac = null;

	static {
		try {
			saxFac = SAXParserFactory.newInstance();
			saxFac.setNamespaceAware(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Turns off external general and parameter entities so the parser does not load content
		// those entities reference; a parser that rejects either feature throws, and the catch
		// below ignores it.
		try {
			saxFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
			// parser does not support these features; continue with its defaults
		}
	}

    /**
     * The finally block closes the stream even when parsing throws.
     */
    public void glean(String wsdlurl) throws IOException, SAXException {
		InputStream in = new URL(wsdlurl).openStream();
		try {
			glean(in);
		} finally {
			in.close();
		}
    }

	/**
	 * Each call gets a new parser from the shared factory; a configuration failure is rethrown as
	 * a SAXException, so callers deal only with IOException and SAXException.
	 */
	public void glean(InputStream in) throws IOException, SAXException {
		SAXParser parser;
		try {
			parser = saxFac.newSAXParser();
		} catch (ParserConfigurationException pca) {
			throw new SAXException(pca.toString());
		}

		InputSource inputSource = new InputSource(in);
		// Sets UTF-8 as the input source's encoding instead of leaving the parser to detect it.
		inputSource.setEncoding("UTF-8");
		// Parsing runs to completion before this returns, so the handler has seen every event by
		// then.
		parser.parse(inputSource, new WSDLHandler(this));
   }

	public static void main(String args[]) {
        WSDLGleaner gleaner = null;
		try {
			// A wrong argument count ends with exit status 2; any other failure prints a stack
			// trace and main returns normally.
			if (args.length != 1) {
                System.err.println("USAGE:  WSDLGleaner WSDL_URL");
                System.exit(2);
            }
            gleaner = new WSDLGleaner();
            gleaner.glean(args[0]);
            dumpGlean(gleaner);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Finds the part whose name equals ref, searching parts before parts2, so a name found in both
     * resolves to the one in parts. It then returns that part's Java type name.
     */
    private static String getType(QPart parts[], QPart parts2[], QName ref) {
        QPart part = null;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].name.equals(ref)) {
                part = parts[i];
                break;
            }
        }
        if (part == null && parts2 != null) {
            for (int i = 0; i < parts2.length; i++) {
                if (parts2[i].name.equals(ref)) {
                    part = parts2[i];
                    break;
                }
            }
        }
        return getTypeFromPart(part);
    }

    /**
     * objTypes gives wrapper class names and primTypes gives primitive names for the same eight
     * XSD types; string maps to String in both.
     */
    static Hashtable objTypes = new Hashtable(10), primTypes = new Hashtable(10);
    static {
        objTypes.put(PrimitiveSerializer.xsdBoolean, "Boolean");
        objTypes.put(PrimitiveSerializer.xsdByte,    "Byte");
        objTypes.put(PrimitiveSerializer.xsdDouble,  "Double");
        objTypes.put(PrimitiveSerializer.xsdFloat,   "Float");
        objTypes.put(PrimitiveSerializer.xsdInt,     "Integer");
        objTypes.put(PrimitiveSerializer.xsdLong,    "Long");
        objTypes.put(PrimitiveSerializer.xsdShort,   "Short");
        objTypes.put(PrimitiveSerializer.xsdString,  "String");

        primTypes.put(PrimitiveSerializer.xsdBoolean, "boolean");
        primTypes.put(PrimitiveSerializer.xsdByte,    "byte");
        primTypes.put(PrimitiveSerializer.xsdDouble,  "double");
        primTypes.put(PrimitiveSerializer.xsdFloat,   "float");
        primTypes.put(PrimitiveSerializer.xsdInt,     "int");
        primTypes.put(PrimitiveSerializer.xsdLong,    "long");
        primTypes.put(PrimitiveSerializer.xsdShort,   "short");
        primTypes.put(PrimitiveSerializer.xsdString,  "String");
    }

    /**
     * Nillable parts take the wrapper name because a primitive cannot hold null: a nillable
     * xsd:int gives "Integer" and a non-nillable one gives "int". Other types become package plus
     * local part, e.g. {urn:svc.demo}Order gives "demo.svc.Order".
     */
    private static String getTypeFromPart(QPart part) {
        String s = null;
        if (part.isNillable) {
            s = (String) objTypes.get(part.qType);
        } else {
            s = (String) primTypes.get(part.qType);
        }
        if (s == null) {
            s = getPackage(part.qType.getNamespaceURI()) + '.' + part.qType.getLocalPart();
        }
        return s;
    }

    /**
     * Prints Java source skeletons: one class per port with a method line for each operation, then
     * a class with public fields and accessors for each entry in the types table.
     */
    private static void dumpClasses(WSDLGleaner g) {
        Enumeration pe = g.ports.elements();
        while (pe.hasMoreElements()) {
            WSDLPort port = (WSDLPort) pe.nextElement();
            System.out.println("package " + getPackage(port.qname.getNamespaceURI()) + ';');
            System.out.println("class " + port.qname.getLocalPart() + " {");
            WSDLOperation ops[] = port.ops;
            for (int i = 0; i < ops.length; i++) {
                System.out.print("   ");
                // The return type is found by looking up the result name among the out parts only.
                if (ops[i].result != null) {
                    System.out.print(getType(ops[i].out, null, ops[i].result) + ' ');
                } else {
                    System.out.print("void");
                }
                System.out.print(' ' + getPackage(ops[i].qname.getNamespaceURI()) + '.' + ops[i].qname.getLocalPart() + '(');

                if (ops[i].signature != null) {
                    for (int j = 0; j < ops[i].signature.length; j++) {
                        // Parameter types are looked up in the in parts first and then in the out
                        // parts.
                        System.out.print(getType(ops[i].in, ops[i].out, ops[i].signature[j]) + ' ' +
                                         ops[i].signature[j].getLocalPart());
                        if (j != ops[i].signature.length-1) {
                            System.out.print(", ");
                        }
                    }
                }
                System.out.println(");");
            }
            System.out.println("}");

            // This block sits inside the port loop, so the whole types table is printed again for
            // each port.
            if (g.types.size() > 0) {
                Enumeration e = g.types.keys();
                while (e.hasMoreElements()) {
                    System.out.println();
                    QName name = (QName) e.nextElement();
                    // QNameElement keys are skipped; a value that is a single QName is printed as
                    // is instead of as a class.
                    if (name instanceof QNameElement)
                        continue;
                    Object tmp = g.types.get(name);
                    if (tmp instanceof QName) {
                        System.out.println(tmp);
                        continue;
                    }
                    System.out.println("package " + getPackage(name.getNamespaceURI()) + ';');
                    System.out.println("class " + name.getLocalPart() + " {");
                    QPart parts[] = (QPart[]) tmp;
                    for (int i = 0; i < parts.length; i++) {
                        System.out.print("    public ");
                        String type = getTypeFromPart(parts[i]);
                        System.out.print(type);
                        String localPart = parts[i].name.getLocalPart();
                        System.out.println(' ' + localPart + ';');

                        // Only the first letter is upper-cased for the bean accessors, e.g. field
                        // orderId gives getOrderId and setOrderId; an empty local part would make
                        // charAt throw.
                        String Cap = Character.toUpperCase(localPart.charAt(0)) + localPart.substring(1);
                        System.out.println("    public " + type + " get" + Cap + "() { return " + localPart + ";}");
                        System.out.println("    public void set" + Cap + "(" + type + " _arg) { this." + localPart + " = _arg; }");
                    }
                    System.out.println("}");
                }
            }
        }
    }

    /**
     * Prints each port's QName and endpoint location, then each operation's result, name and
     * signature and the types of its in and out parts, then the types table once per port.
     */
    private static void dumpGlean(WSDLGleaner g) {
        Enumeration pe = g.ports.elements();
        while (pe.hasMoreElements()) {
            WSDLPort port = (WSDLPort) pe.nextElement();
            System.out.println("class " + port.qname + " {");
            System.out.println("  @" + port.location);
            WSDLOperation ops[] = port.ops;

            for (int i = 0; i < ops.length; i++) {
                System.out.print("   ");
                if (ops[i].result != null) {
                    System.out.print(ops[i].result);
                } else {
                    System.out.print("void");
                }
                System.out.print(' ' + ops[i].qname.toString()+ '(');

                if (ops[i].signature != null) {
                    for (int j = 0; j < ops[i].signature.length; j++) {
                        System.out.print(ops[i].signature[j]);
                        if (j != ops[i].signature.length-1) {
                            System.out.print(", ");
                        }
                    }
                }
                System.out.println(')');

                System.out.print("    In message parts: ");
                int j;
                for (j = 0; j < ops[i].in.length; j++) {
                    System.out.print(ops[i].in[j].qType.toString() + ' ');
                }
                System.out.println();
                System.out.print("    Out message parts: ");
                for (j = 0; j < ops[i].out.length; j++) {
                    System.out.print(ops[i].out[j].qType.toString() + ' ');
                }
                System.out.println();
            }
            System.out.println("}");

            if (g.types.size() > 0) {
                System.out.println("Types:");
                Enumeration e = g.types.keys();
                while (e.hasMoreElements()) {
                    QName name = (QName) e.nextElement();
                    System.out.print(name.toString() + ':');
                    Object tmp = g.types.get(name);
                    // A table value is printed on one line when it is a single QPart or a QName;
                    // otherwise it is taken as a QPart array and printed one part per line.
                    if (tmp instanceof QPart || tmp instanceof QName) {
                        System.out.println(tmp);
                        continue;
                    }
                    System.out.println();
                    QPart o[] = (QPart[]) tmp;
                    for (int i = 0; i < o.length; i++) {
                        System.out.println("    " + o[i]);
                    }
                }
            }
        }
    }

    /**
     *  Take a namespace URI and generate java package name
     */
    public static String getPackage(String ns) {
        // Takes the text after the first ':' and any slashes that follow, up to the next '/', and
        // emits its dot-separated labels from last to first. For example "urn:svc.demo" gives
        // "demo.svc", and a string with no ':' gives "". Any path after the host is dropped.
        int start = ns.indexOf(':');
        if (start == -1) {
            return "";
        }
        start++;
        /*  Strip leading slashes.  */
        while (start < ns.length() && ns.charAt(start) == '/') start++;

        int end = ns.indexOf('/', start);
        if (end == -1) {
            end = ns.length();
        }
        StringBuffer sb = new StringBuffer();
        int dot;
        // Each pass appends the label after the last dot before end, then moves end to that dot;
        // the condition dot > start stops at the start boundary, and the text left from start to
        // end is appended as the last label.
        while ((dot = ns.lastIndexOf('.', end-1)) != -1 && dot > start) {
            sb.append(ns.substring(dot+1, end));
            sb.append('.');
            end = dot;
        }
        sb.append(ns.substring(start, end));
        return sb.toString();
    }

    /**
     * Splits at the last dot: the text after it is the local part, and the labels before it, in
     * reverse order, form the namespace. "demo.svc.Port" gives namespace "svc.demo" and local part
     * Port, while a name with no dot gives a QName holding only the local part.
     */
    public static QName getClassQName(String clazz) {
        int i = clazz.lastIndexOf('.');
        if (i == -1) {
            return new QName(clazz);
        } else {
            String localname = clazz.substring(i+1);
            StringBuffer sb = new StringBuffer();
            int j;
            int last = i;
            // The test is > 0 rather than >= 0, so a dot at index 0 is not used as a separator and
            // stays in the last label.
            while ((j = clazz.lastIndexOf('.', last-1)) > 0) {
                sb.append(clazz.substring(j+1, last));
                sb.append('.');
                last = j;
            }
            sb.append(clazz.substring(0, last));
            return new QName(sb.toString(), localname);
        }
    }

    /**
     * A namespace with no ':' gives an empty package, so the result then starts with a dot, e.g.
     * ".Port".
     */
    public static String getFullClassName(QName qname) {
        String ns = qname.getNamespaceURI();
        String localname = qname.getLocalPart();
        return getPackage(ns) + '.' + localname;
    }
}
