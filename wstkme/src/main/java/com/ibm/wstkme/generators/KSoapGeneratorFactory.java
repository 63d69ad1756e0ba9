package com.ibm.wstkme.generators;

import javax.wsdl.Binding;
import javax.wsdl.Service;

import org.apache.axis.wsdl.gen.Generator;
import org.apache.axis.wsdl.gen.NoopGenerator;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaGeneratorFactory;

/**
 * Generator factory for kSoap stubs: the binding gives the kSoap stub (and the MIDlet when the
 * platform asks for one). kSoap passes values as plain objects, so no type or service classes are
 * written.
 */
public class KSoapGeneratorFactory extends JavaGeneratorFactory {

    public KSoapGeneratorFactory() {
        super();
    }

    public KSoapGeneratorFactory(Emitter emitter) {
        super(emitter);
    }

    public Generator getGenerator(Binding binding, SymbolTable symbolTable) {
        return new KSoapBindingWriter(emitter, binding, symbolTable);
    }

    public Generator getGenerator(TypeEntry type, SymbolTable symbolTable) {
        return new NoopGenerator();
    }

    public Generator getGenerator(Service service, SymbolTable symbolTable) {
        return new NoopGenerator();
    }
}
