package com.ibm.wstkme.generators;

import java.util.Vector;

import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaBeanWriter;
import org.apache.axis.wsdl.toJava.JavaGeneratorFactory;
import org.apache.axis.wsdl.toJava.JavaTypeWriter;
import org.apache.axis.wsdl.toJava.JavaWriter;

/**
 * Axis type writer whose beans carry the JSR-172 helper methods (populateTypeMap, serialize,
 * deserialize) written by JAXRPCBeanHelperWriter instead of the Axis type metadata. The bean's
 * members have the types the helper and the stubs use (Helper.getJsr172StubDataType): on WME,
 * without floating point, a float or double member is a String.
 */
public class JAXRPCTypeWriter extends JavaTypeWriter {
    private SymbolTable symbolTable = null;

    public JAXRPCTypeWriter(Emitter emitter, TypeEntry type, SymbolTable symbolTable) {
        super(emitter, type, symbolTable);
        this.symbolTable = symbolTable;
    }

    /**
     * Called by the super constructor; the helper reads the symbol table only when it writes.
     */
    protected JavaWriter getBeanHelperWriter(Emitter emitter, TypeEntry type, Vector elements,
            TypeEntry base, Vector attributes) {
        return new JAXRPCBeanHelperWriter(emitter, type, elements, base, attributes, this);
    }

    /**
     * Called by the super constructor. A bean (not a fault) is written by the Axis bean writer with
     * each member type (field, getter, setter, equals, hashCode) taken through
     * Helper.getJsr172StubDataType, which changes float and double only on WME.
     */
    protected JavaWriter getBeanWriter(Emitter emitter, TypeEntry type, Vector elements,
            TypeEntry base, Vector attributes) {
        Boolean fault = (Boolean) type.getDynamicVar(JavaGeneratorFactory.COMPLEX_TYPE_FAULT);
        if (fault != null && fault.booleanValue())
            return super.getBeanWriter(emitter, type, elements, base, attributes);
        JavaWriter helper = getBeanHelperWriter(emitter, type, elements, base, attributes);
        return new JavaBeanWriter(emitter, type, elements, base, attributes, helper) {
            protected void preprocess() {
                super.preprocess();
                // names holds type, member name, type, member name, ...
                for (int i = 0; i < names.size(); i += 2)
                    names.set(i, Helper.getJsr172StubDataType((String) names.get(i)));
            }
        };
    }

    public SymbolTable getSymbolTable() {
        return symbolTable;
    }
}
