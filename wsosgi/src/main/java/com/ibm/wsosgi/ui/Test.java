/*
 * Serves the test page of a proxy web service in steps carried by request parameters: "choose" (or
 * no step) lists the tests, "input" shows a form for one test, and "run" calls it and shows the
 * result. The proxy is the service registered under the class name in __test whose bundle location
 * starts with "ws:". The tests come from a WSProxyTestService registered with a matching proxy
 * property, or else from a DynamicTest built from the proxy's WSDL port. A run's arguments are
 * kept in argHash so the next input form shows them, and each path that obtained the proxy ends in
 * release().
 */
package com.ibm.wsosgi.ui;

import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;
import com.ibm.wsosgi.proxy.test.DynamicTest;
import com.ibm.wsosgi.proxy.test.WSProxyTestService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class Test extends Frame
{
	/**
	 * Maps "proxyClassName.testName" to the Properties of that test's last run; the run step
	 * writes it, the input step reads it to fill the form, and the caller who passed it in shares
	 * it.
	 */
	Hashtable argHash;
	private ServiceReference proxyRef, testRef; // the services this request takes, released after it
	public Test(Hashtable argHash) {
		this.argHash = argHash;
	}

	private WSProxyTestService findTestService(String proxyClassName) {
		try {
			String serviceClassName = WSProxyTestService.class.getName();
			// The value is escaped for the filter syntax, so a class name a(b) gives the filter
			// (proxy=a\(b\)).
			String filter = "(proxy=" + filterValue(proxyClassName) + ")";
			ServiceReference[] ref = context.getServiceReferences(serviceClassName, filter);
			
			// With no registered test service the caller falls back to a DynamicTest.
			if (ref == null || ref.length == 0)
				return null;

			// Only the first reference is used; it is kept so release() can unget it.
			testRef = ref[0];
			return (WSProxyTestService)context.getService(testRef);
		}
		catch (Exception e) {
			e.printStackTrace();	
			return null;	
		}
	}
	
	private static String filterValue(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '*' || c == '(' || c == ')')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Makes a value fit for an HTML attribute, e.g. a"b<c becomes a&quot;b&lt;c; it is used for
	 * values written back into links and hidden fields.
	 */
	private static String escapeHtml(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private Object findProxy(String serviceClassName) {
		ServiceReference ref = null;
		try {
			// A local service under the same interface may rank first: take the proxy bundle's ("ws:").
			ServiceReference[] refs = context.getServiceReferences(serviceClassName, null);
			// When several services come from "ws:" bundles, the last one in the array is taken.
			for (int i = 0; refs != null && i < refs.length; i++)
				if (refs[i].getBundle().getLocation().startsWith("ws:"))
					ref = refs[i];
		} catch (InvalidSyntaxException e) { }
		if (ref == null)
			return null;

		proxyRef = ref;
		return context.getService(ref);
	}	
	
	/**
	 * The proxy must be a java.lang.reflect.Proxy whose handler is a WSProxy, else
	 * getInvocationHandler or the cast throws. Each WSDL operation maps to the local names of its
	 * parameters, e.g. add(a, b) gives "add" -> {"a", "b"}; an operation name seen twice keeps the
	 * later entry.
	 */
	private DynamicTest createDynamicTest(Object proxy) {
		InvocationHandler handler = Proxy.getInvocationHandler(proxy);
		
		com.ibm.pvcws.proxy.WSProxy wsProxy = (com.ibm.pvcws.proxy.WSProxy)handler;
	
		WSDLPort p = wsProxy.getPort();

		Hashtable h = new Hashtable();
		for(int a = 0; a < p.ops.length; a++) {
			WSDLOperation o = p.ops[a];
			String[] args = new String[o.signature.length];

			for(int b = 0; b<args.length; b++) {
				args[b] = o.signature[b].getLocalPart();	
			}
			
			h.put(o.name, args);
		}

		return new DynamicTest(h);
	}
	
	public void content() { 
		String forceDynamicTest = "" + getParam("__forceDynamicTest");
		String proxyName = "" + getParam("__test");
		String step = "" + getParam("__step");
		String testName = "" + getParam("__testName");

		String out = "";

		// Every step needs the proxy; when it is missing nothing was taken, so there is nothing to
		// release.
		Object proxy = findProxy(proxyName);
		if (proxy == null) {
			System.out.println("Error: Unable to find the proxy web service.");	
			addContent(Frame.error("Unable to find the proxy web service."));
			return;
		}
		
		WSProxyTestService testService = findTestService(proxyName);
		if (testService == null) {
			out += "<p><b>Note: Unable to find testService, using Dynamic Mode</b></p><br>";
			out += "<hr>";
			testService = createDynamicTest(proxy);			
		}
		else {
			// Any non-empty __forceDynamicTest replaces a registered test service, whose reference
			// is still released at the end.
			if (!forceDynamicTest.equals("")) {			
				out += "<p><b>Dynamic Test Mode</b></p><br>";
				out += "<hr>";
				
				testService = createDynamicTest(proxy);
			}
		}

		if (step.equals("") || step.equals("choose")) {
			WSProxyTestService.Test[] tests = testService.getTests(proxy);

			if (tests == null || tests.length == 0) {
				System.out.println("Error: No tests returned.");	
				addContent(Frame.error("No tests returned."));
				release();
				return;						
			}

			// With exactly one test the list is skipped: the step falls through to input for that
			// test, and the request parameters are set to match.
			if (tests.length != 1) {
				for(int a = 0; a < tests.length; a++) {
					String link = 	hlink("/wsman/test?" + 
							"__forceDynamicTest=" + escapeHtml(forceDynamicTest) + "&" + 
							"__test=" + escapeHtml(proxyName) + "&" + 
							"__testName=" + tests[a].name + "&" + 
							"__step=input", tests[a].name);
					out += "<li>" + link + " " + tests[a].htmlDescription + "</li>\n";
				}
			}
			else {
				testName = tests[0].name;
				step = "input";
				
				setParam("__testName", new String[]{testName});
				setParam("__step", new String[]{step});
			}		
		}
		
		if (step.equals("input")) {
			// Fills the form with the arguments of this test's last run, if there was one.
			Properties testProps = (Properties)argHash.get(proxyName + "." + testName);
			if (testProps == null)
				testProps = new Properties();

			String html = testService.getTestInput(proxy, testName, testProps);
			if (html.equals("")) {
				out += "Test does not take any arguments.";
			}

			// Notes gathered so far end up at the top of the form.
			String form = out;

			form += Frame.form_hidden("__forceDynamicTest", escapeHtml(forceDynamicTest));
			form += Frame.form_hidden("__test", escapeHtml(proxyName));
			// The hidden fields carry the state to the submit, which then takes the run step.
			form += Frame.form_hidden("__step", "run");
			form += Frame.form_hidden("__testName", escapeHtml(testName));			
			form += "<br>" + Frame.form_submit("__button", "Test") + "<br>";
			form += html;
						
			out = Frame.form("/wsman/test", form);
		}
		else if (step.equals("run")) {
			// Every parameter not starting with "__" is an argument field of the form, e.g.
			// add.arg0.a=40.
			Properties testProps = new Properties();
			Enumeration e = getParamKeys();
			while (e.hasMoreElements()) {
				String s = (String)e.nextElement();
                if (s.startsWith("__"))  
                    continue; //ignore special keys.  
				testProps.put(s, getParam(s));					
			}
			// Stored before the call, so the arguments are offered again even when the run fails.
			argHash.put(proxyName + "." + testName, testProps);

			WSProxyTestService.TestResult result = testService.runTest(proxy, testName, testProps);
			
			out += "<p><b>Test Result: </b><i>";
			out += (result.success? "Success" : "Failure") + "</i></p><br>";
			out += "<hr>"; //between the test and the result.
			out += result.htmlResult;
		}
				
		addContent(out);
		release();
	}

	/**
	 * Reached only after findProxy succeeded, so proxyRef is set; testRef is set only when a
	 * registered test service was found.
	 */
	private void release() {
		context.ungetService(proxyRef);
		if (testRef != null)
			context.ungetService(testRef);
	}
}
