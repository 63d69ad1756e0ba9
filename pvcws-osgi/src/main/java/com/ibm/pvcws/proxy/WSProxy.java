package com.ibm.pvcws.proxy;

import com.ibm.pvcws.wsdlgleaner.WSDLGleaner;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Dictionary;

/**
 * Routes every call on the generated proxy to doOperation, which subclasses implement, using the
 * matching WSDL operation.
 */
public abstract class WSProxy implements InvocationHandler {
	protected WSDLPort port = null;
	protected Object proxyObject = null;
	protected Dictionary properties = null;
	Logger log;
	protected ClassLoader cl;

	/**
	 * Constructor for managing the proxy object. To set up a proxy object,
	 * first instanciate the interface class specified by the WSDLPort object,
	 * then create an WSProxy object to trap the incoming calls.
	 * 
	 * @param cl class loader used to load the interface class
	 * @param port WSDL port specifying operations and target endpoint
	 * @param properties properties associated with the proxy endpoint
	 * @param log logger for debug and error messages
	 * @throws ClassNotFoundException
	 */
	public WSProxy(ClassLoader cl, WSDLPort port, Dictionary properties, Logger log)
		throws ClassNotFoundException
	{
		this.cl = cl;
		this.port = port;
		this.properties = properties;
		this.log = log;

		// The interface name comes from the port's qname and must be loadable through cl.
		String className = WSDLGleaner.getFullClassName(port.qname);
	
		log.log(Logger.LOG_DEBUG,"Proxying class: "+className);
		
		Class c = (cl.loadClass(className));
		// This handler also receives toString, hashCode and equals. Those throw RemoteException
		// unless the WSDL has an operation by that name.
		proxyObject = Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, this);

	}


	/**
	 * Returns the WSDLPort used to initiate the proxy object
	 * 
	 * @return WSDLPort object containing operation definition 
	 */
	public WSDLPort getPort()
	{
		return port;
	}

	/**
	 * Returns the proxied object as a object.
	 * You need to cast this object to the appropriate class (e.g. StockService)
	 * 
	 * @return proxied object
	 */
	public Object getProxyObject()
	{
		return proxyObject;
	}


	/**
	 * Performs the given WSDL operation for a call on the proxy object
	 * 
	 * @param op WSDL operation matching the called method
	 * @param method method being called
	 * @param args parameters for the method
	 * @return value returned from the call
	 * @throws RemoteException
	 */
	protected abstract Object doOperation(WSDLOperation op, Method method, Object args[]) throws RemoteException;

	/**
	 * Returns the operation with the given name, or null if there is none
	 */
	protected WSDLOperation findOperation(WSDLOperation[] ops, String opName)
	{
		for(int i=0;i<ops.length;i++)
		{
			// Matching is by exact name only, so overloaded methods all map to the first operation
			// with that name.
			if(ops[i].name.compareTo(opName) == 0)
			{
				return ops[i];
			}
		}
		
		return null;
	}

	/**
	 * Implementation of InvocationHandler interface - not to be called directly
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws RemoteException
	{
		log.log(Logger.LOG_DEBUG,method.getName()+" called");
	
		if (port == null)
		{
			log.log(Logger.LOG_ERROR,"Missing method information");
			throw new RemoteException("Proxy object not set up with WSDLPort.");
		}
	
		WSDLOperation op = findOperation(port.ops, method.getName());
		
		if(op == null)
		{
			log.log(Logger.LOG_ERROR,"Missing operation information");
			throw new RemoteException("No WSDLOperation for op: " + method.getName());
		}
		
		try
		{
			return doOperation(op, method, args);
		}
		catch (Exception e)
		{
			// RemoteException passes through unchanged. Any other exception, runtime ones
			// included, is wrapped with only its toString text, and its stack trace is lost.
			if (e instanceof RemoteException)
			{
				throw (RemoteException) e;
			}
			throw new RemoteException(e.toString());
		}
	}
}
