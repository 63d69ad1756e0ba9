/*
 * Front page offering links to the consume and list pages.
 */
package com.ibm.wsosgi.ui;

public class Index extends Frame
{
	public void content() { 
		String out = "";
		out +="<p><b>Welcome to Web Services for OSGi Manager</b></p>";
		out +="<br>";
		out +="<ul>";		
		out +="<li>" + hlink("/wsman/consume", "Consume a Web Service (Web Service -> OSGi Service)");
		out +="<li>" + hlink("/wsman/list", "List all proxy web services.");
		out +="</ul>";
		
		addContent(out);
	}	
}
