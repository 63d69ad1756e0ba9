/*
 * Base class for every page. A subclass's content() fills a list of HTML components, and render()
 * calls it, then wraps the components in header, body and footer, or emits only a refresh meta tag
 * if content() asked for a redirect. Callers set the output stream, bundle context, header and
 * request parameters before run(), which writes the rendered page. Each render() call runs
 * content() again and appends its components anew.
 */
package com.ibm.wsosgi.ui;

import com.ibm.wsosgi.ui.util.HtmlGen;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

import org.osgi.framework.BundleContext;

public abstract class Frame extends HtmlGen
{
	private String title = "No Title";
	/**
	 * Maps each parameter name to all of its values, as taken from the request.
	 */
	private Hashtable params = new Hashtable();
	private Vector components = new Vector();
	private ServletOutputStream out;
	private String redirect = null;
	private String header = null;
	private String footer = null;
	
	protected BundleContext context;
	
	public boolean noBody = false;
	
	public void setOutputStream(ServletOutputStream outStream) {
		out = outStream;
	}  
	public void setContext(BundleContext context) {
		this.context = context;
	}  
	public void setTitle(String pTitle) {
		title = pTitle;
	}
	public void setParam(String aParam, String[] someValues) {
		params.put(aParam, someValues);
	}
	/**
	 * Returns the first value, or "" when the parameter is missing or has no values, so callers
	 * can compare without null checks.
	 */
	public String getParam(String aParam) {
		String[] sarray = (String[]) params.get(aParam);
		if (sarray == null || sarray.length == 0)
			return "";
		return sarray[0];
	}
	public String[] getParamArray(String aParam) {
		String[] sarray = (String[]) params.get(aParam);
		if (sarray == null) {
			sarray = new String[0];
		}
		return sarray;
	}
	public Enumeration getParamKeys()
	{
		return params.keys();
	}
	public void addContent(Object something) { 
		components.add(something); 
	}	
	public void setHeader(String value) {
		header = value;	
	}
	public String header() 
	{
		String out = "";
		if (header != null)
			out += header;
		out +="<html><title>" + title + "</title>";
		return out;
	}
	public void setFooter(String value) {
		footer = value;	
	}
	public String footer()
	{
		String out = "";
		if (footer != null)
			out += footer;
		out += "\n</html>\n";
		return out;
	}
	public String body() 
	{
		String out = "<body>";
		// Components are joined in the order content() added them, each via its toString().
		for(int a = 0; a < components.size(); a++) { 
			out += components.elementAt(a).toString();
		}   
		out += "</body>";
		return out;
	}    
	public boolean run() throws IOException
	{
		out.println(render());
		return true;
	}
	public String render()
	{
		String out = "";		
		
		content(); //fills in the components
		
		String page;
		if (redirect != null) {
			// A zero-second refresh to the given page; none of the collected components are output
			// in this case.
			String meta = "<meta http-equiv=\"refresh\" content=\"0,"+redirect+"\">";
			page = "<html><head>"+meta+"</head></html>";
		}
		else {	
			out += header() + body() + footer();
			page = out;
		}
		return page;		
	}
	public abstract void content();

	/** returns the html to represents this frame */	
	public String toString() {
		return render();
	}
	public void redirect(String page) {
		redirect = page;
	}
}
