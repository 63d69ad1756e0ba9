package com.ibm.pvcws.proxy.wsj2me;

/**
 * What WebSvcServer serves, by request path: the WSDL, the object that carries out the calls and
 * its operations.
 */
public interface WebSvcRegistry {
    /** Returns the WSDL text for the path, or null if no service is there. */
    String getWSDL(String path);

    /** Returns the object serving the path, or null. */
    Object getSvc(String path);

    /** Returns the operations of the service at the path, or null. */
    InvocableOperation[] getOperations(String path);

    /** Called by the WebSvcServer that serves this registry before it starts. */
    void setWebSvcServer(WebSvcServer svr);
}
