/*
 * Axis binding writer that replaces the stub and interface writers with JSR 172 versions; the rest
 * of the binding output is left to JavaBindingWriter.
 */
package com.ibm.wstkme.generators;

import javax.wsdl.Binding;

import org.apache.axis.wsdl.gen.Generator;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.PortTypeEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaBindingWriter;

public class WceJsr172BindingWriter extends JavaBindingWriter {

    /**
     * Creates a writer for the given binding.
     */
    public WceJsr172BindingWriter(Emitter emitter, Binding binding, SymbolTable symbolTable) {
        super(emitter, binding, symbolTable);
    }
    
    /**
     * Get a new writer for the JavaStub file.
     */
    protected Generator getJavaStubWriter(Emitter emitter, BindingEntry bEntry, SymbolTable symbolTable) {
    	WCEJsr172StubWriter stubWriter = new WCEJsr172StubWriter(emitter, bEntry, symbolTable);
    	// Stubs produced here are never threaded: no Thread superclass, no run method and no
    	// threaded operation variants.
    	stubWriter.makeThreaded = false;

    	return stubWriter;
    }

    /**
     * Get a new writer for the JavaInterface File.
     */
    protected Generator getJavaInterfaceWriter(Emitter emitter, PortTypeEntry ptEntry, 
                                                BindingEntry bEntry, SymbolTable symbolTable) {
    	return new Jsr172InterfaceWriter(emitter, bEntry, symbolTable);
    }
}
