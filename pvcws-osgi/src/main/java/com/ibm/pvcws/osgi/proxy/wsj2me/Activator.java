package com.ibm.pvcws.osgi.proxy.wsj2me;

import com.ibm.pvcws.osgi.proxy.WSProxyService;
import com.ibm.pvcws.proxy.wsj2me.WebSvcServer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator of the bundle: registers the WSProxyService, and serves the OSGi services that carry
 * a "com.ibm.pvcws.wsdl" property as web services at /ws/pid/&lt;pid&gt; and /ws/sid/&lt;id&gt;
 * on the port named by the framework property com.ibm.pvcws.osgi.port (default 8081).
 */
public class Activator implements BundleActivator {

	public static final String PORT_PROPERTY = "com.ibm.pvcws.osgi.port";

	public static final int DEFAULT_PORT = 8081;

	ServiceRegistration proxyService;

	WebSvrRegBridge bridge;

	WebSvcServer server;

	public void start(BundleContext bc) throws Exception {
		proxyService = bc.registerService(WSProxyService.class.getName(),
				new WSProxyServiceImpl(bc), null);

		bridge = new WebSvrRegBridge(bc);
		bc.addServiceListener(bridge);

		String port = bc.getProperty(PORT_PROPERTY);
		server = new WebSvcServer(port == null ? DEFAULT_PORT : Integer.parseInt(port.trim()),
				bridge);
	}

	public void stop(BundleContext bc) throws Exception {
		server.shutdown();
		bc.removeServiceListener(bridge);
		proxyService.unregister();
	}
}
