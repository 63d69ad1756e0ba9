package com.ibm.pvcws.osgi.proxy.wsj2me;

import com.ibm.pvcws.osgi.proxy.WSProxyService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.xml.sax.SAXException;

/**
 * Manages web service proxy bundles. Each proxy is a bundle installed at location "ws:" plus the
 * WSDL URL, and list, unregister and unregisterAll find proxies only by that prefix.
 */
public class WSProxyServiceImpl implements WSProxyService {
	
	BundleContext bc;

	public WSProxyServiceImpl(BundleContext context) {
		bc = context;
	}
	/**
	 * Creates a proxy bundle for the WSDL document pointed to by the URL name,
	 * installs it (or updates an existing one) at location "ws:" + name and starts it.
	 * 
	 * @param name URL of WSDL to create proxy for
	 * @param context properties for the generated proxy
	 * @return true on success
	 */

	public boolean register(String name, Dictionary context) {
		
		try {
			ServiceReference sr = bc.getServiceReference("org.osgi.service.packageadmin.PackageAdmin");
		
			if (sr == null) {
				return false;
			}
		
			PackageAdmin pa = (PackageAdmin)bc.getService(sr);
	
			byte[] bundleBytes;
			try {
				bundleBytes = createVirtualBundle(name, context,pa);
			} finally {
				// The PackageAdmin is needed only while the bundle bytes are generated, so it is
				// released before install or update, also when generating fails.
				bc.ungetService(sr);
			}
		
			Bundle proxyBundle = null;
			// This location is the only link between a proxy and its WSDL URL. It must keep the
			// "ws:" prefix that list and unregister test for.
			String location = "ws:"+name;
			ByteArrayInputStream bais = new ByteArrayInputStream(bundleBytes);
	
			// if the bundle is already there then we simply update it with the new stuff
			// et voila, the proxy definition has been updated
			Bundle[] allBundles = bc.getBundles();
			// An existing bundle is updated in place. installBundle on a location already in use
			// returns that bundle without reading the new bytes.
			for (int i = 0; i < allBundles.length; i++)
				if (allBundles[i].getLocation().equals(location)) {
					proxyBundle = allBundles[i];
					break;
				}
	
			if (proxyBundle != null)
				proxyBundle.update(bais);
			else
				proxyBundle = bc.installBundle(location, bais);
		
			if (proxyBundle == null) {
				return false;
			}

			// start the bundle!
			proxyBundle.start();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	    }
		
	static String activatorPath;
	static {
		// A resource path such as "com/ibm/pvcws/osgi/proxy/wsj2me/ProxyActivator.class".
		activatorPath = ProxyActivator.class.getName();
		activatorPath = activatorPath.replace('.', '/');
		activatorPath += ".class"; 
	}


	public static byte[] createVirtualBundle(String name, Dictionary context)
	  throws IOException, SAXException {

		return createVirtualBundle(name, context, null);
	}

	public static byte[] createVirtualBundle(String name, Dictionary context, PackageAdmin pa)
	  throws IOException, SAXException {

		// create the basic logic for the proxy

		return new WSDLToBundle().generateBundle(name, context, false, pa);
	}
    
    
    public boolean register(String serviceURL) {
	return this.register(serviceURL, null);
    }
    
    public String[] list() {
		Bundle[] allBundles = bc.getBundles();
		int len = allBundles.length;
		
		Vector serviceNames = new Vector();
		for (int i=0;i<len;i++) {
			String loc = allBundles[i].getLocation();
			if (loc.startsWith("ws:")) {
				// Drops the three characters "ws:" so the names match what register and unregister
				// take.
				loc = loc.substring(3);
				serviceNames.add(loc);
			}
		}

		int size = serviceNames.size();
		
		// Returns an empty array when no proxy bundles exist.
		String[] names = (String[]) serviceNames.toArray(new String[size]);
		
		return names;
    }
    
    public void unregister(String serviceName) {
		Bundle[] allBundles = bc.getBundles();
		int len = allBundles.length;
		
		String location = "ws:"+serviceName;
		// Uninstalls every bundle at this location, not just the first. A failed uninstall is
		// printed and the loop goes on.
		for (int i=0;i<len;i++) {
			if (allBundles[i].getLocation().equals(location)) {
				try {
					allBundles[i].uninstall();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    public void unregisterAll() {
		Bundle[] allBundles = bc.getBundles();
		int len = allBundles.length;
		
		for (int i=0;i<len;i++) {
			if (allBundles[i].getLocation().startsWith("ws:")) {
				try {
					allBundles[i].uninstall();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }


    
}
