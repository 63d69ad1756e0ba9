package org.example.calc.impl;

import org.example.calc.Calc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Registers the Calc service with the pid "example.calc" and its WSDL in the property
 * "com.ibm.pvcws.wsdl", so that the web service server serves it at /ws/pid/example.calc.
 */
public class CalcActivator implements BundleActivator {

	public static final String PID = "example.calc";

	public void start(BundleContext bc) throws Exception {
		InputStream in = bc.getBundle().getEntry("calc.wsdl").openStream();
		ByteArrayOutputStream wsdl = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) > 0) {
			wsdl.write(buf, 0, len);
		}
		in.close();

		Hashtable props = new Hashtable();
		props.put(Constants.SERVICE_PID, PID);
		props.put("com.ibm.pvcws.wsdl", wsdl.toString("UTF-8"));
		bc.registerService(Calc.class.getName(), new CalcImpl(), props);
	}

	public void stop(BundleContext bc) throws Exception {
	}
}
