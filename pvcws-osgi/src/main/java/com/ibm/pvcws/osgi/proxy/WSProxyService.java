package com.ibm.pvcws.osgi.proxy;

import java.util.Dictionary;

/**
 * OSGi service that turns a WSDL document into a proxy bundle. The proxy bundle registers one
 * service per port of the WSDL, under the port's Java interface name. Proxies are named by the
 * URL of their WSDL.
 */
public interface WSProxyService {

	/**
	 * Creates, installs (or updates) and starts the proxy bundle for the WSDL at the URL name.
	 *
	 * @param name URL of the WSDL to create a proxy for
	 * @param context properties for the proxy (HTTP properties such as
	 *        javax.xml.rpc.security.auth.username, and "genclass")
	 * @return true on success
	 */
	public boolean register(String name, Dictionary context);

	/**
	 * Same as register(name, null).
	 */
	public boolean register(String name);

	/**
	 * @return the WSDL URLs of all proxy bundles
	 */
	public String[] list();

	/**
	 * Uninstalls the proxy bundle of the WSDL URL name.
	 */
	public void unregister(String name);

	/**
	 * Uninstalls every proxy bundle.
	 */
	public void unregisterAll();
}
