/*
 * Lists the proxy web services registered through WSProxyService, optionally unregistering one
 * first. content() reads the remove parameter and unregisters that location if it is given.
 * showList() then asks the service for its locations, and bundleHtml() finds the bundle whose
 * location is "ws:" plus each entry. That bundle is rendered with an unregister link and with test
 * links for each service it registers.
 */
package com.ibm.wsosgi.ui;

import com.ibm.pvcws.osgi.proxy.WSProxyService;
import com.ibm.wsosgi.ui.util.HtmlGen;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public class List extends Frame
{
	public void content() { 
		String remove = "";
		remove += getParam("remove");

		System.out.println("In list content, remove=" + remove);

		//remove the bundle
		ServiceReference ref = context.getServiceReference(WSProxyService.class.getName());
		if (ref == null) {
			System.out.println("Error: WSManService does not exist.");
			// Without the proxy service, no content is added and the page body stays empty.
			return;
		}
		WSProxyService service = (WSProxyService)context.getService(ref);
		
		// Unregistering before listing keeps the removed entry out of the list shown on this same
		// response.
		if (remove.compareTo("") != 0) {
			service.unregister(remove);
		}	
		
		showList(service);
		context.ungetService(ref);
	}
	
	public String bundleHtml(String location)
	{
		String out = "";
		
		Bundle b = null;
		Bundle[] allbundles = context.getBundles();
		for(int a = 0; a < allbundles.length; a++) {
			// For example, list entry "a.wsdl" matches the bundle installed at location
			// "ws:a.wsdl".
			if (allbundles[a].getLocation().equals("ws:" + location)) {
				b = allbundles[a];
				break;
			}
		}		
		
		if (b==null) {
			return "Bundle not found!";
		}

		out += "<li>" + attr(b.getLocation());		
		// The location is URL-encoded so characters such as & or ? stay inside the single remove
		// parameter value.
		out += HtmlGen.space(2) + HtmlGen.hlink("/wsman/list?remove=" + URLEncoder.encode(location, StandardCharsets.UTF_8), "[unregister]");
		
		ServiceReference[] servs = b.getRegisteredServices();
		if (servs == null || servs.length <= 0)
		{
			return out;
		}
		else {
			out += "<ul>";
			for(int a = 0; a < servs.length; a++) {
				String[] oclasses = (String[])servs[a].getProperty("objectClass");
				// Only the first interface name of each registered service is shown and used for
				// the test links.
				String objectClass = oclasses[0];

				out += "<li>";
				out += "<b>" + objectClass + "</b>";
				out += HtmlGen.space(2) + HtmlGen.hlink("/wsman/test?__test=" + objectClass, "[test]");
				out += HtmlGen.space(2) + HtmlGen.hlink("/wsman/test?__forceDynamicTest=true&__test=" + objectClass, "[dynamic test]");
			}
			out += "</ul>";
		}

		return out;
	}	
	
	public void showList(WSProxyService service) {
		String out = "";
		out +="<p><b>OSGi Web Services List</b></p>";
		out +="<br>";
		out +="<ul>";
		
		String[] list = service.list();

		if (list.length == 0) {
			out +="<i>-- No Proxy Web Services Registered --</i>" + "<br>";
		}
		
		for(int a = 0; a < list.length; a++) {
			out +=bundleHtml(list[a]);
		}
		out +="</ul>";
		
		addContent(out);
	}	
}
