/*
 * Maps request paths of the form "/ws/pid/<pid>" or "/ws/sid/<id>" to OSGi service references, and
 * caches per path the rewritten WSDL, the service object and the invocable operations.
 * getOperations builds on getWSDL and getSvc, which both resolve the path through getService.
 * serviceChanged drops all three cache entries of an unregistering service under both of its
 * paths. getWSDL dereferences the server given to setWebSvcServer.
 */
package com.ibm.pvcws.osgi.proxy.wsj2me;

import com.ibm.pvcws.proxy.wsj2me.InvocableOperation;
import com.ibm.pvcws.proxy.wsj2me.MarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.WebSvcRegistry;
import com.ibm.pvcws.proxy.wsj2me.WebSvcServer;
import com.ibm.pvcws.wsdlgleaner.WSDLGleaner;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.xml.sax.SAXException;

public class WebSvrRegBridge implements WebSvcRegistry, ServiceListener {

	Hashtable wsdlCache=new Hashtable(10);

	Hashtable svcCache=new Hashtable(10);

	Hashtable iopsCache=new Hashtable(10);

	BundleContext bc;

	WebSvcServer svr;
	

	static final String prefix = "/ws/";
	static final int prefixLen = prefix.length();

	static final String pidPrefix = "pid/";
	/**
	 * Offset where the pid starts in a path: 4 for "/ws/" plus 4 for "pid/" gives 8, so
	 * "/ws/pid/abc" yields "abc".
	 */
	static final int pidPrefixLen = prefixLen + pidPrefix.length();

	static final String sidPrefix = "sid/";
	static final int sidPrefixLen = prefixLen + sidPrefix.length();

	WebSvrRegBridge(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * Service id 42 gives "/ws/sid/42", the same key getService parses back and serviceChanged
	 * removes.
	 */
	String constructURL(Long id) {
		return  new StringBuffer(prefix)
			.append(sidPrefix)
			.append(id.toString())
			.toString();
	}

	String constructURL(String pid) {
		return  new StringBuffer(prefix)
			.append(pidPrefix)
			.append(pid)
			.toString();
	}

	ServiceReference getService (String path) {

		if (!path.startsWith(prefix))
			return null;

		ServiceReference [] srs=null;

		try {
			// Checks for "pid/" directly after "/ws/"; a path with neither sub-prefix leaves srs
			// null.
			if (path.startsWith(pidPrefix, prefixLen)) {
				srs = bc.getServiceReferences(null,
						"(service.pid="
						+ escapeFilterValue(path.substring(pidPrefixLen))
						+ ")");
			} else if (path.startsWith(sidPrefix, prefixLen)) {
				srs = bc.getServiceReferences(null,
						"(service.id="
						+ escapeFilterValue(path.substring(sidPrefixLen))
						+ ")");
			}
		} catch (InvalidSyntaxException e) { }
		
		// Only the first matching reference is used; null comes back for an unknown prefix, a
		// filter syntax error, or no match, since getServiceReferences returns null rather than an
		// empty array.
		return (srs == null) ? null : srs[0];
		
	}

	/**
	 * Backslash-escapes the characters that are special in an LDAP filter value, so "a(b" becomes
	 * "a\(b" and a path cannot change the filter's structure.
	 */
	private static String escapeFilterValue(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public synchronized String getWSDL(String path) {

		String wsdl = (String) wsdlCache.get(path);

		if (wsdl==null) {
			ServiceReference sr= getService(path); 
			if (sr!=null) {
				wsdl=(String)sr.getProperty("com.ibm.pvcws.wsdl");
				if (wsdl!=null) {
					String fullURL = getFullURL(path);
					try {
						// The WSDL text from the service property is rewritten by the server
						// against this bridge's full URL; if that throws IOException, the
						// unrewritten text is cached instead.
						wsdl=svr.fixWSDL(new ByteArrayInputStream(wsdl.getBytes("UTF-8")), fullURL);
					} catch(IOException ioe) { ioe.printStackTrace(); }
					wsdlCache.put(path, wsdl);
				}
			}
		}
		return wsdl;
	}

	public synchronized Object getSvc(String path) {
		Object svc = svcCache.get(path);
		if (svc==null) {
			ServiceReference sr= getService(path); 
			if (sr!=null) {
				// The result stays cached until serviceChanged sees the service unregister.
				svc = bc.getService(sr);
				if (svc!=null) {
					svcCache.put(path, svc);
				}
			}
		}
		return svc;
	}		

	public synchronized InvocableOperation[] getOperations(String path) {
		InvocableOperation[] iops = (InvocableOperation []) iopsCache.get(path); 

	    if (iops==null) {
			try {
				String wstxt = getWSDL(path);
				// No service with a WSDL at this path: there are no operations.
				if (wstxt == null)
					return null;
				Object svc = getSvc(path);
				
				WSDLGleaner wsdlG = new WSDLGleaner();
				wsdlG.glean(new ByteArrayInputStream(wstxt.getBytes("UTF-8")));
				// Only the first port of the WSDL is used to build operations.
				WSDLPort port= (WSDLPort) wsdlG.ports.elements().nextElement();

				// Uses the service object's class loader, so marshalling resolves the types the
				// service itself sees.
				MarshalFactory mFact = new MarshalFactory(svc.getClass().getClassLoader(), port, wsdlG.types);
				iops = WebSvcServer.getOperations(svc, port.ops, mFact);
				iopsCache.put(path, iops);

			} catch (UnsupportedEncodingException uec) {
				uec.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (SAXException se) {
				se.printStackTrace();
			} catch (NoSuchFieldException nsfe) {
				nsfe.printStackTrace();
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace();
			} catch (SecurityException se) {
				se.printStackTrace();
			} catch (NoSuchMethodException nsme) {
				nsme.printStackTrace();
			}
		} 
		return iops;
	}

	public void serviceChanged(ServiceEvent se) {
		
		if (se.getType()==ServiceEvent.UNREGISTERING) {
			synchronized(this) {
				ServiceReference sr= se.getServiceReference();
				String pid;

				Long sID = (Long) sr.getProperty(Constants.SERVICE_ID);
				// A service may be cached under its pid path and its id path, so entries are
				// removed under both keys.
				if ((pid =(String) sr.getProperty(Constants.SERVICE_PID)) !=null) {
					String path = constructURL(pid);
					iopsCache.remove(path);
					wsdlCache.remove(path);
					svcCache.remove(path);
				}

				String path = constructURL(sID);
				iopsCache.remove(path);
				wsdlCache.remove(path);
				svcCache.remove(path);
			}
		}
	}

	
	private String getFullURL(String extendedPath) {

		StringBuffer addr = new StringBuffer();
		addr.append("http://");

		try {
			addr.append(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
		}

		addr.append(':');
		addr.append(svr.getPort());

		addr.append(extendedPath);
		
		return addr.toString();
	}

	public void setWebSvcServer(WebSvcServer svr) {
		this.svr = svr;
		
	}
}
