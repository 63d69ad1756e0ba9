package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.proxy.Logger;
import com.ibm.pvcws.wsdlgleaner.WSDLGleaner;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;

import org.xml.sax.SAXException;

/**
 * Provides a proxy for a WSDL file.
 */
public class WSDLProxy
{
  /** Returns an instance that implements serviceInterface, or null if
   *  there is any problem talking to the WSDL service.
   *
   *  @param   serviceInterface  The java interface that describes
   *                             the service.
   *
   *  @param   wsdlURL  The URL for getting the WSDL describing the service.
   *
   *  @param   logger   Logger for trace and logging messages.
   * 
   *  @return  an instance that implements serviceInterface, or null if
   *           there is any problem talking to the WSDL service.
   */
  public static Object getProxy(Class serviceInterface,
                                String wsdlURL,
                                Dictionary httpProperties,
                                Logger logger)
  {
    // Every exception from reading the WSDL or building the port proxies is swallowed here, so
    // callers only ever see null on failure.
    try {
      if (logger == null) {
        // A default Logger is substituted so the port proxies still get a logger when the caller
        // passes null.
        logger = new Logger();
      }
      return (new WSDLProxy(serviceInterface.getClassLoader(),
                            wsdlURL,
                            httpProperties,
                            logger)).getInterface(serviceInterface);
    }
    catch (Exception e) {
    }
    return null;
  }

  WSDLGleaner gleaner;

  // Saved information for the proxy objects.
  Object   [] proxies        = null;
  String   [] interfaceNames = null;
  String   [] locations      = null;

  ClassLoader loader;

  /** Constructs a WSDLProxy, reading from the WSDL found at the
   *  given URL.
   */
  public
  WSDLProxy(ClassLoader loader,
            String      wsdlURL,
            Dictionary  httpProperties,
            Logger      logger) 
    throws SAXException, IOException, NoSuchFieldException, ClassNotFoundException
  {
    this.loader = loader;
    gleaner = new WSDLGleaner();
    // Parsing must finish before connect, because connect reads gleaner.ports. A parse failure
    // leaves the constructor by exception.
    gleaner.glean(wsdlURL);
    connect(httpProperties, logger);
  }

  /** Constructs a WSDLProxy, reading from the WSDL found in the given
   *  input stream.
   */
  public
  WSDLProxy(ClassLoader  loader,
            InputStream  wsdlData,
            Dictionary   httpProperties,
            Logger       logger) 
    throws IOException, SAXException, NoSuchFieldException, ClassNotFoundException
  {
    this.loader = loader;
    gleaner = new WSDLGleaner();
    gleaner.glean(wsdlData);
    connect(httpProperties, logger);
  }

  /** Sets up the proxies, interfaceNames and locations
   *  instance members.
   */
  void
  connect(Dictionary httpProperties,
          Logger     logger)
    throws NoSuchFieldException, ClassNotFoundException
  {
    // There may be multiple ports, therefore multiple bindings,
    // therefore multiple services. (like one service on HTTP and the
    // other on JMS)  So, we return an array of instances of
    // serviceInterface, implementing those ports.
    int numPorts = gleaner.ports.size();
    // These three arrays are parallel. Index i in each describes the same port, and getInterface
    // relies on that pairing.
    proxies        = new Object [numPorts];
    interfaceNames = new String [numPorts];
    locations      = new String [numPorts];
    Enumeration portNames = gleaner.ports.keys();
    int portnum = 0;
    // The count and the key enumeration both come from gleaner.ports. Array order follows that
    // enumeration, not the order of ports in the WSDL.
    while (portnum < numPorts) {
      WSDLPort wsdlPort =
        (WSDLPort) gleaner.ports.get(portNames.nextElement());
      // This derived name is what getInterface compares against Class.getName().
      interfaceNames[portnum] = WSDLGleaner.getFullClassName(wsdlPort.qname);
      proxies[portnum] = new JSR172Proxy(loader,
                                         wsdlPort,
                                         httpProperties,
                                         logger).getProxyObject();
      locations[portnum] = wsdlPort.location;
      portnum++;
    }
  }

  public Object[]
  getProxies()
  {
    // This is the field itself, not a copy. Entry i pairs with getInterfaceNames()[i] and
    // getLocations()[i].
    return proxies;
  }

  /** @return  an array of the names of the Java interfaces each matching
   *           a proxy
   */
  public String[]
  getInterfaceNames()
  {
    return interfaceNames;
  }

  /** @return  the locations of the web services at the end of the HTTP proxies
   */
  public String[]
  getLocations()
  {
    return locations;
  }

  /** Returns the proxy corresponding to the given interface, or null
   *  if there is none.
   */
  public Object
  getInterface(Class interfaceClass)
  {
    String interfaceName = interfaceClass.getName();
    // When several ports derive the same interface name, the first in array order wins. With no
    // ports the result is null.
    for (int ii = 0; ii < interfaceNames.length; ii++) {
      if (interfaceName.equals(interfaceNames[ii])) {
        return proxies[ii];
      }
    }
    return null;
  }
}
