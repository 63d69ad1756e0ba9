/*
 * Adapts Axis's JavaBindingWriter so that, for each binding, it uses the JSR-172 stub and
 * interface writers instead of the defaults.
 */
package com.ibm.wstkme.generators;

import javax.wsdl.Binding;

import org.apache.axis.wsdl.gen.Generator;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.PortTypeEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaBindingWriter;

public class SMFJsr172BindingWriter extends JavaBindingWriter {    
    public SMFJsr172BindingWriter(Emitter emitter, Binding binding, SymbolTable symbolTable) {
        super(emitter, binding, symbolTable);
    }

    /**
     * Axis calls this factory when it generates the stub for a binding.
     */
    protected Generator getJavaStubWriter(Emitter emitter,
            BindingEntry bEntry, SymbolTable symbolTable) {
        SMFJsr172StubWriter stubWriter = new SMFJsr172StubWriter(emitter, bEntry, symbolTable);
        // The flag is cleared here, before the writer is handed to the generator, because the
        // writer reads it during generation.
        stubWriter.makeThreaded = false;
        return stubWriter;
    }
    
    /**
     * The port type entry is not used; the interface is built from the binding entry alone.
     */
    protected Generator getJavaInterfaceWriter(Emitter emitter,
            PortTypeEntry ptEntry, BindingEntry bEntry,
            SymbolTable symbolTable) {
        return new SMFJsr172InterfaceWriter(emitter, bEntry, symbolTable);
    }    
}
