/*
 * Stand-in for the JSR-172 API class javax.microedition.xml.rpc.ComplexType, which no package
 * registry serves. Written from its callers: a content type made of the elements it lists.
 */
package javax.microedition.xml.rpc;

public class ComplexType extends Type {

    public Element[] elements;

    public ComplexType() {
        super(8);
    }
}
