package com.ibm.wstkme.generators;

import java.util.Vector;

import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaTypeWriter;
import org.apache.axis.wsdl.toJava.JavaWriter;

/**
 * Axis type writer whose beans carry the JSR-172 helper methods (populateTypeMap, serialize,
 * deserialize) written by JAXRPCBeanHelperWriter instead of the Axis type metadata.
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

    public SymbolTable getSymbolTable() {
        return symbolTable;
    }
}
