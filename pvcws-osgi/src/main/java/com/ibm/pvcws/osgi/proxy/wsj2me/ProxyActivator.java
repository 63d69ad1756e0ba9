package com.ibm.pvcws.osgi.proxy.wsj2me;

import com.ibm.pvcws.proxy.Logger;
import com.ibm.pvcws.proxy.wsj2me.WSDLProxy;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator of a proxy bundle made by WSDLToBundle. Its class file is copied into every proxy
 * bundle, so it is loaded by the proxy bundle's class loader, which holds (or imports) the port
 * interfaces and bean classes of the WSDL.
 */
public class ProxyActivator implements BundleActivator {

	/** Bundle entry holding the WSDL document. */
	public static final String WSDL_ENTRY = "proxy.wsdl";

	/** Bundle entry holding the properties given to register. */
	public static final String PROPS_ENTRY = "proxy.properties";

	Vector registrations = new Vector();

	/**
	 * Builds the proxies of the stored WSDL with the stored properties and registers each one
	 * under its interface name.
	 */
	public void start(BundleContext bc) throws Exception {
		Properties props = new Properties();
		InputStream in = bc.getBundle().getEntry(PROPS_ENTRY).openStream();
		try {
			props.load(in);
		} finally {
			in.close();
		}

		WSDLProxy wsdlProxy;
		in = bc.getBundle().getEntry(WSDL_ENTRY).openStream();
		try {
			wsdlProxy = new WSDLProxy(getClass().getClassLoader(), in, props, new Logger());
		} finally {
			in.close();
		}

		Object[] proxies = wsdlProxy.getProxies();
		String[] names = wsdlProxy.getInterfaceNames();
		for (int i = 0; i < proxies.length; i++) {
			registrations.add(bc.registerService(names[i], proxies[i], null));
		}
	}

	public void stop(BundleContext bc) throws Exception {
		for (int i = 0; i < registrations.size(); i++) {
			((ServiceRegistration) registrations.elementAt(i)).unregister();
		}
		registrations.removeAllElements();
	}
}
