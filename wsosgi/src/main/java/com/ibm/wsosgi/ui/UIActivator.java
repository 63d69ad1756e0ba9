/*
 * Serves a web UI through the OSGi HTTP service while the bundle runs, and keeps its state across
 * restarts. On start it reads the servlet path from wsman.properties in the bundle's data area,
 * falling back to "/wsman". It restores an argument table and a WSDL URI list from wsman.state
 * with Java serialization and fills in whatever is missing. It then registers a servlet that is
 * handed those same Hashtable and Vector objects. On stop it serializes those objects back, so
 * whatever the servlet left in them is what gets saved, and then it unregisters the path.
 */
package com.ibm.wsosgi.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

public class UIActivator implements BundleActivator
{
    /**
     * Set by readProperties before registerUI runs, and reused by unregisterUI, so the same alias
     * is registered and unregistered.
     */
    private String baseURL;
    /**
     * Stays non-null only after a registration attempt did not fail, so it also serves as the
     * "registered" flag.
     */
    private HttpService http;
    private UIState state;

    /**
     * Holds the two persisted collections; either field may be null after readState, and start
     * replaces a null with a fresh collection.
     */
    class UIState
    {
        public Hashtable argHash;
        public Vector wsdlUriList;
    }
    
    public void start(BundleContext context)
    {
        readProperties(context);
        state = readState(context);
        if(state == null)
            state = new UIState();
        if(state.argHash == null)
            state.argHash = new Hashtable();
        // Defaults are added only when no list was restored, so a saved list is kept as it is,
        // even when it is empty.
        if(state.wsdlUriList == null)
        {
            state.wsdlUriList = new Vector();
            state.wsdlUriList.add("None");
            
            // Hard-coded example:
            state.wsdlUriList.add("http://wsdl-host.example:6080/StockQuoteDoc/services/StockQuoteDoc?wsdl");
            state.wsdlUriList.add("http://wsdl-host.example:6080/DistanceDoc/services/DistanceDoc?wsdl");
        }
        registerUI(context, state);
    }
        
    private void registerUI(BundleContext context, final UIState state)
    {
        // Only start calls this method, so if the HTTP service is absent at start the UI stays
        // unregistered until the bundle restarts.
        if(http != null)
            return;  // Already registered.
        ServiceReference ref = context.getServiceReference(HttpService.class.getName());
        if(ref == null)
            return; // Don't have the HTTP service.  
        http = (HttpService) context.getService(ref);
        // A null MIME type leaves the choice to the HTTP service, and resources resolve through
        // this anonymous class's own class lookup.
        HttpContext httpContext = new HttpContext() {
            public String getMimeType(String name)
            {
                return null;
            }
            public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp) throws IOException
            {
                return true;
            }

            public URL getResource(String name)
            {
                return this.getClass().getResource(name);
            }
        };
        
        try
        {
            http.registerServlet(baseURL, new Servlet(context, state.argHash, state.wsdlUriList), null, httpContext);
        }
        catch(Exception e)
        {
            System.out.println("Error: Unable to register the servlet at " + baseURL + ".");
            e.printStackTrace();
            // Cleared so that unregisterUI does not try to remove an alias that was never
            // registered.
            http = null;
        }
    }

    private void unregisterUI()
    {
        if(http == null)
            return;
        http.unregister(baseURL);
    }

    public void stop(BundleContext context)
    {
        // State is written whether or not the UI was registered, so restored or default lists are
        // still saved.
        writeState(context, state);
        unregisterUI();
    }

    private void writeState(BundleContext context, UIState state)
    {
        String idir = context.getDataFile("").getAbsolutePath();
        File idirFile = new File(idir + File.separatorChar + "wsman.state");
        try
        {
            FileOutputStream fileOut = new FileOutputStream(idirFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // The write order must match readState, which reads argHash first and then
            // wsdlUriList.
            out.writeObject(state.argHash);
            out.writeObject(state.wsdlUriList);
            out.close();
            fileOut.close();
        }
        catch(IOException e)
        {
            System.out.println("Warning: Unable to write state file.");
            e.printStackTrace();
        }
    }

    private UIState readState(BundleContext context)
    {
        String idir = context.getDataFile("").getAbsolutePath();
        File idirFile = new File(idir + File.separatorChar + "wsman.state");
        try
        {
            FileInputStream fileIn = new FileInputStream(idirFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            UIState state = new UIState();
            state.argHash = (Hashtable)in.readObject();
            state.wsdlUriList = (Vector)in.readObject();
            in.close();
            fileIn.close();
            return state;
        }
        catch(IOException e)
        {
            // No state file.
        }
        catch(ClassNotFoundException e)
        {
            System.out.println("Error: Unable to find class for state data.");
            e.printStackTrace();
        }
        // Reached on any IOException, including a missing or corrupt file, or on an unknown class;
        // start then builds fresh default state.
        return null;
    }
    
    private void readProperties(BundleContext context)
    {
        Properties p = new Properties();
        String idir = context.getDataFile("").getAbsolutePath();
        baseURL = "/wsman";
        try
        {
            File f = new File(idir + File.separatorChar + "wsman.properties");
            FileInputStream fileIn = new FileInputStream(f);
            p.load(fileIn);
            fileIn.close();
            // Any key other than baseURL is ignored, and the default stays when the key or the
            // file is absent.
            baseURL = p.getProperty("baseURL", baseURL);
        }
        catch(IOException e)
        {
            // Use the defaults.
        }
    }
}
