/*
 * Dispatches /wsman requests, by path info, to a Frame page and writes its HTML. Each request
 * builds a fresh frame, gives it the bundle context and output stream, uses a Toolbar body as its
 * header, copies in all request parameters, and runs it. POST is handled exactly like GET. The
 * WSDL list and argument table come from the constructor and are handed to every Consume and Test
 * page, so they outlive individual requests.
 */
package com.ibm.wsosgi.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

public class Servlet extends HttpServlet {		 
	BundleContext context;
	Vector wsdlUriList = null;
	Hashtable argHash = null;
	
	public Servlet(BundleContext ctx, Hashtable argHash, Vector wsdlUriList) {
		this.context = ctx; 
		this.argHash = argHash;  
		this.wsdlUriList = wsdlUriList;   
	}
	   
	public void doPost(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException { 
			doGet(req, res);  
	}
	public void doGet(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException 
	{
		ServletOutputStream out = res.getOutputStream();
		res.setContentType("text/html");
	
		String path = req.getPathInfo();	
		// A request for the servlet root has no path info; treating it as "/" shows the index.
		if (path == null)
			path = "/";
		System.out.println("Requested URL: " + path);	
	
		Frame f = null;

		if (path.compareTo("/") == 0) {
			f = new Index();			
		}	
		else if (path.compareTo("/index") == 0) {
			f = new Index();			
		}  
		else if (path.compareTo("/consume") == 0) {
			f = new Consume(wsdlUriList);			
		}
		else if (path.compareTo("/test") == 0) {
			f = new Test(argHash);
		}
		else if (path.compareTo("/list") == 0) {
			f = new List();
		}
		else {
			// Any unmatched path gets this local page class, which shows only an error message.
			class ErrorPage extends Frame {
				public void content() {
					addContent("<b>Invalid Request</b>");						
				}
			}
			f = new ErrorPage();
			f.setTitle("WSOSGi: Invalid request.");
		}
		
		f.setContext(context);
		f.setOutputStream(out);

		Frame toolbar = new Toolbar();
		// Only the toolbar's body is needed as the header, so content() is called directly instead
		// of render().
		toolbar.content();
		f.setHeader(toolbar.body());

        Enumeration e = req.getParameterNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            f.setParam(name, req.getParameterValues(name));
        }
		f.run();
		
        out.close();
	}
}
