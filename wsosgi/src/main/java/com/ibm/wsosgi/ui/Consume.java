/*
 * Renders a page that turns a WSDL address into a registered OSGi proxy service. content() either
 * shows an input form or, when a WSDL is given, calls consume(). consume() looks up WSProxyService
 * through the bundle context, builds registration properties from the optional request parameters
 * and registers the WSDL. A successful registration adds the WSDL to the URL list, so it shows up
 * in the quick-selection dropdown on later requests, and redirects to the list page.
 */
package com.ibm.wsosgi.ui;

import com.ibm.pvcws.osgi.proxy.WSProxyService;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.ServiceReference;

public class Consume extends Frame
{
	/**
	 * The same Vector the servlet passes to every Consume page, so entries added by consume()
	 * persist across requests.
	 */
	Vector urls = null;	

	// constructor
	public Consume(Vector wsdlUriList) {
		urls = wsdlUriList;
	}	
	public void content() { 
		setTitle("Consume a Web Service.");

		// A typed URL takes precedence over the dropdown; getParam returns "" for absent
		// parameters, so equals never sees null.
		String wsdl = getParam("wsdl");
		if (wsdl.equals(""))
			wsdl = getParam("quickwsdl");

		if (!wsdl.equals(""))	{
			addContent(consume(wsdl));
			return;
		}

		String out = "";
		out += "<p><b>Consume a Web Service (Web Service -> OSGi Service)</b></p>";
		out += "<li>This takes a web services description (WSDL) and generates and registers an OSGi client service.<br><br>";

		String form = "<i>Required parameters</i><br>";
		form += "wsdlUrl: " + form_text("wsdl", "", 48, 256) + "<br>";
		form += " Quick Selection: " + form_dropdown("quickwsdl", (String[])urls.toArray(new String[0]), "None") + "<br>";
		form += form_submit("button", "Consume") + "<br><br>";
		
		form += "<i>Optional Parameters</i><br>";
		form += "username: " + form_text("username", "", 48, 256) + "<br>";
		form += "password: " + form_text("password", "", 48, 256) + "<br>";
		form += "endpoint: " + form_text("endpoint", "", 48, 256) + "<br>";
		form += "Generate class files in virtual bundle: " + "   " + form_dropdown("genclass", new String[]{"No", "Yes"}, "No") + "<br>";

		out += form("/wsman/consume", form);

		addContent(out);
	}


	public String consume(String wsdl) {
		ServiceReference ref = context.getServiceReference(WSProxyService.class.getName());
		if (ref == null) {
			System.out.println("Error: WSManService does not exist.");
			return error("WSManService does not exist.");
		}
		WSProxyService service = (WSProxyService)context.getService(ref);

		String username = getParam("username");
		String password = getParam("password");
		String endpoint = getParam("endpoint");
		String genclass = getParam("genclass");

		Hashtable props = new Hashtable();
		if (!username.equals(""))
			props.put("javax.xml.rpc.security.auth.username", username);
		if (!password.equals("")) 
			props.put("javax.xml.rpc.security.auth.password", password);
		if (!endpoint.equals(""))
			props.put("javax.xml.rpc.service.endpoint.address", endpoint);

		// Any genclass value other than exactly "No", including an empty one, yields "true".
		props.put("genclass", genclass.equals("No")? "false" : "true");
		
		boolean registered = service.register(wsdl, props);
		// Released before the result is checked, so both the success and the failure branch leave
		// the service ungotten.
		context.ungetService(ref);
		if (registered) {
			if (urls.contains(wsdl) == false) 
				urls.add(wsdl);

			// Once a redirect is set, render() outputs only the refresh page, so the empty return
			// adds nothing visible.
			redirect("/wsman/list");
			return "";
		}
		else {
			return error("Unable to consume wsdl.");
		}
	}
}
