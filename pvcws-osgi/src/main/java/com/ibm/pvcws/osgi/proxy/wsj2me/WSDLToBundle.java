package com.ibm.pvcws.osgi.proxy.wsj2me;

import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.wsdlgleaner.QNameElement;
import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLGleaner;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;
import com.ibm.util.byteCodeMaker.BeanMaker;
import com.ibm.util.byteCodeMaker.ByteCodeMaker;
import com.ibm.util.byteCodeMaker.InterfaceMaker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.namespace.QName;

import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.xml.sax.SAXException;

/**
 * Makes the bytes of a proxy bundle for a WSDL document. The bundle holds the WSDL, the
 * properties given to register and the ProxyActivator class, which builds and registers the
 * proxies when the bundle starts. The port interfaces and bean classes named by the WSDL are
 * either made with InterfaceMaker and BeanMaker and put in the bundle, or imported from the
 * bundles that export their packages.
 */
public class WSDLToBundle {

	/** The packages ProxyActivator needs. */
	static final String PROXY_IMPORTS =
		"com.ibm.pvcws.proxy,com.ibm.pvcws.proxy.wsj2me,org.osgi.framework";

	/**
	 * Field descriptors keyed by XSD type: objDescs for nillable parts, primDescs for the rest,
	 * the same Java types that WebSvcServer and the runtime use.
	 */
	static Hashtable objDescs = new Hashtable(10), primDescs = new Hashtable(10);
	static {
		objDescs.put(PrimitiveSerializer.xsdBoolean, "Ljava/lang/Boolean;");
		objDescs.put(PrimitiveSerializer.xsdByte,    "Ljava/lang/Byte;");
		objDescs.put(PrimitiveSerializer.xsdDouble,  "Ljava/lang/Double;");
		objDescs.put(PrimitiveSerializer.xsdFloat,   "Ljava/lang/Float;");
		objDescs.put(PrimitiveSerializer.xsdInt,     "Ljava/lang/Integer;");
		objDescs.put(PrimitiveSerializer.xsdLong,    "Ljava/lang/Long;");
		objDescs.put(PrimitiveSerializer.xsdShort,   "Ljava/lang/Short;");
		objDescs.put(PrimitiveSerializer.xsdString,  "Ljava/lang/String;");
		objDescs.put(PrimitiveSerializer.xsdBase64Binary, "B");

		primDescs.put(PrimitiveSerializer.xsdBoolean, "Z");
		primDescs.put(PrimitiveSerializer.xsdByte,    "B");
		primDescs.put(PrimitiveSerializer.xsdDouble,  "D");
		primDescs.put(PrimitiveSerializer.xsdFloat,   "F");
		primDescs.put(PrimitiveSerializer.xsdInt,     "I");
		primDescs.put(PrimitiveSerializer.xsdLong,    "J");
		primDescs.put(PrimitiveSerializer.xsdShort,   "S");
		primDescs.put(PrimitiveSerializer.xsdString,  "Ljava/lang/String;");
		primDescs.put(PrimitiveSerializer.xsdBase64Binary, "B");
	}

	/**
	 * Returns the bytes of the proxy bundle for the WSDL at url.
	 *
	 * @param url URL of the WSDL
	 * @param props properties stored for the proxies (may be null); "genclass" = "true" asks for
	 *        generated classes
	 * @param genclass true to put generated interface and bean classes in the bundle
	 * @param pa tells which bundle exports the packages of those classes; when one of them is
	 *        exported by none, the classes are generated. May be null: then they are imported.
	 */
	public byte[] generateBundle(String url, Dictionary props, boolean genclass, PackageAdmin pa)
	  throws IOException, SAXException {

		byte[] wsdl = readAll(new URL(url).openStream());
		WSDLGleaner gleaner = new WSDLGleaner();
		gleaner.glean(new ByteArrayInputStream(wsdl));

		if (props != null && "true".equals(props.get("genclass"))) {
			genclass = true;
		}

		// Class name => WSDLPort (an interface) or QPart[] (a bean), as MarshalFactory and
		// WSProxy load them.
		Hashtable classes = new Hashtable();
		Enumeration e = gleaner.ports.elements();
		while (e.hasMoreElements()) {
			WSDLPort port = (WSDLPort) e.nextElement();
			classes.put(WSDLGleaner.getFullClassName(port.qname), port);
		}
		e = gleaner.types.keys();
		while (e.hasMoreElements()) {
			QName type = (QName) e.nextElement();
			Object parts = gleaner.types.get(type);
			if (!(type instanceof QNameElement) && parts instanceof QPart[]
					&& arrayItem(type, gleaner.types) == null) {
				classes.put(WSDLGleaner.getFullClassName(type), parts);
			}
		}

		StringBuffer imports = new StringBuffer(PROXY_IMPORTS);
		if (!genclass) {
			Vector packages = new Vector();
			e = classes.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				String pkg = name.substring(0, name.lastIndexOf('.'));
				if (packages.contains(pkg)) {
					continue;
				}
				packages.add(pkg);
				ExportedPackage ep = (pa == null) ? null : pa.getExportedPackage(pkg);
				if (pa != null && ep == null) {
					genclass = true;
					break;
				}
				imports.append(',').append(pkg);
				if (ep != null) {
					imports.append(";version=\"").append(ep.getVersion()).append('"');
				}
			}
		}
		if (genclass) {
			imports = new StringBuffer(PROXY_IMPORTS);
		}

		Manifest mf = new Manifest();
		Attributes attrs = mf.getMainAttributes();
		attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attrs.putValue("Bundle-ManifestVersion", "2");
		attrs.putValue("Bundle-SymbolicName", "ws." + url.replaceAll("[^A-Za-z0-9_.-]", "_"));
		attrs.putValue("Bundle-Name", url);
		attrs.putValue("Bundle-Version", "1.0.0");
		attrs.putValue("Bundle-Activator", ProxyActivator.class.getName());
		attrs.putValue("Import-Package", imports.toString());

		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(bundle, mf);

		InputStream in = WSDLToBundle.class.getClassLoader()
			.getResourceAsStream(WSProxyServiceImpl.activatorPath);
		if (in == null) {
			throw new IOException("No " + WSProxyServiceImpl.activatorPath);
		}
		addEntry(jar, WSProxyServiceImpl.activatorPath, readAll(in));
		addEntry(jar, ProxyActivator.WSDL_ENTRY, wsdl);

		Properties stored = new Properties();
		if (props != null) {
			e = props.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				stored.put(key.toString(), props.get(key).toString());
			}
		}
		ByteArrayOutputStream propBytes = new ByteArrayOutputStream();
		stored.store(propBytes, url);
		addEntry(jar, ProxyActivator.PROPS_ENTRY, propBytes.toByteArray());

		if (genclass) {
			e = classes.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				Object what = classes.get(name);
				ByteCodeMaker maker = (what instanceof WSDLPort)
					? makeInterface(name, (WSDLPort) what, gleaner.types)
					: makeBean(name, (QPart[]) what, gleaner.types);
				addEntry(jar, name.replace('.', '/') + ".class", maker.generateClass());
			}
		}
		jar.close();
		return bundle.toByteArray();
	}

	/**
	 * The port interface: one method per operation, taking the parts in signature order (as
	 * JSR172Proxy reads its arguments) and returning the result part, or void.
	 */
	static ByteCodeMaker makeInterface(String name, WSDLPort port, Hashtable types) {
		InterfaceMaker maker = new InterfaceMaker(name);
		for (int i = 0; i < port.ops.length; i++) {
			WSDLOperation op = port.ops[i];
			StringBuffer sig = new StringBuffer("(");
			for (int j = 0; j < op.signature.length; j++) {
				sig.append(descriptor(op.sigInPos[j] >= 0 ? op.in[op.sigInPos[j]] : op.out[op.sigOutPos[j]], types));
			}
			sig.append(')');
			sig.append(op.result == null ? "V" : descriptor(op.out[op.resultPos], types));
			maker.addMethod(op.name, sig.toString());
		}
		return maker;
	}

	/**
	 * A bean with a field, getter and setter per part, named by the part's local name as
	 * ClassMaker looks them up.
	 */
	static ByteCodeMaker makeBean(String name, QPart[] parts, Hashtable types) {
		BeanMaker maker = new BeanMaker(name);
		for (int i = 0; i < parts.length; i++) {
			maker.addField(parts[i].name.getLocalPart(), descriptor(parts[i], types));
		}
		return maker;
	}

	/**
	 * The field descriptor of a part: a primitive or wrapper for XSD types, an array of the item
	 * type for a SOAP-encoded array type, otherwise the class named by the type's QName.
	 */
	static String descriptor(QPart part, Hashtable types) {
		String desc = (String) (part.isNillable ? objDescs : primDescs).get(part.qType);
		if (desc == null) {
			QPart item = arrayItem(part.qType, types);
			desc = (item != null)
				? descriptor(item, types)
				: "L" + WSDLGleaner.getFullClassName(part.qType).replace('.', '/') + ';';
		}
		return part.isArray ? "[" + desc : desc;
	}

	/**
	 * The item part when type is an array wrapper (one part bounded like a SOAP-encoded array,
	 * the types MarshalFactory handles without a class), else null.
	 */
	static QPart arrayItem(QName type, Hashtable types) {
		Object parts = types.get(type);
		if (parts instanceof QPart[] && ((QPart[]) parts).length == 1
				&& ((QPart[]) parts)[0].maxOccurs == QPart.BOGUS_ARRAY) {
			return ((QPart[]) parts)[0];
		}
		return null;
	}

	static void addEntry(JarOutputStream jar, String name, byte[] data) throws IOException {
		jar.putNextEntry(new JarEntry(name));
		jar.write(data);
		jar.closeEntry();
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
