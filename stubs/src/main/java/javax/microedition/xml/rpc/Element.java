/*
 * Stand-in for the JSR-172 API class javax.microedition.xml.rpc.Element, which no package registry
 * serves. Written from its callers: the description of one parameter or member, by name and type.
 */
package javax.microedition.xml.rpc;

import javax.xml.namespace.QName;

public class Element {

    public static final int UNBOUNDED = -1;

    public QName name;
    public Type contentType;
    public boolean isNillable;
    public boolean isArray;
    public boolean isOptional;
    public int minOccurs;
    public int maxOccurs;

    public Element(QName name, Type type, int minOccurs, int maxOccurs, boolean nillable) {
        if (name == null || type == null)
            throw new IllegalArgumentException("name and type are required");
        this.name = name;
        this.contentType = type;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
        this.isNillable = nillable;
        this.isArray = maxOccurs > 1 || maxOccurs == UNBOUNDED;
        this.isOptional = minOccurs == 0;
    }

    public Element(QName name, Type type) {
        this(name, type, 1, 1, false);
    }
}
