/*
 * Stand-in for the JSR-172 form of javax.xml.rpc.Stub, which no package registry serves (the
 * served JAX-RPC 1.1 interface also asks for _getPropertyNames, which CLDC stubs do not have).
 * Written from its callers, the generated stubs: the property names and the two accessors. It
 * comes before the JAX-RPC jar on the class path.
 */
package javax.xml.rpc;

public interface Stub {

    String USERNAME_PROPERTY = "javax.xml.rpc.security.auth.username";
    String PASSWORD_PROPERTY = "javax.xml.rpc.security.auth.password";
    String ENDPOINT_ADDRESS_PROPERTY = "javax.xml.rpc.service.endpoint.address";
    String SESSION_MAINTAIN_PROPERTY = "javax.xml.rpc.session.maintain";

    void _setProperty(String name, Object value);

    Object _getProperty(String name);
}
