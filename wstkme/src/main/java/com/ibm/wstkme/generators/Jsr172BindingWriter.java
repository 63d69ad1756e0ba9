package com.ibm.wstkme.generators;

import com.ibm.wstkme.wsdlwizard.wizards.StubWizardPage;

import java.io.IOException;

import javax.wsdl.Binding;

import org.apache.axis.wsdl.gen.Generator;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.PortTypeEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaBindingWriter;

/**
 * Binding writer for the WME (J2ME) platform: the JSR-172 stub and the interface it implements;
 * with GEN_THREADED_STUB (0x40) also the threaded stub and its listener interface, with
 * GEN_SAMPLE_APP (0x10) also the MIDlet.
 */
public class Jsr172BindingWriter extends JavaBindingWriter {

    public Jsr172BindingWriter(Emitter emitter, Binding binding, SymbolTable symbolTable) {
        super(emitter, binding, symbolTable);
    }

    /**
     * The threaded stub is made last, so StubWriterFile names it when it is wanted.
     */
    protected Generator getJavaStubWriter(Emitter emitter, BindingEntry bEntry, SymbolTable symbolTable) {
        Jsr172StubWriter stubWriter = new Jsr172StubWriter(emitter, bEntry, symbolTable);
        stubWriter.makeThreaded = false;
        if ((StubWizardPage.platform & StubWizardPage.GEN_THREADED_STUB) == 0)
            return stubWriter;
        return new Generators(new Generator[] {
            stubWriter,
            new Jsr172ThreadStubWriter(emitter, bEntry, symbolTable),
            new StubListenerWriter(emitter, bEntry) });
    }

    protected Generator getJavaInterfaceWriter(Emitter emitter, PortTypeEntry ptEntry,
            BindingEntry bEntry, SymbolTable symbolTable) {
        Generator interfaceWriter = new Jsr172InterfaceWriter(emitter, bEntry, symbolTable);
        if ((StubWizardPage.platform & StubWizardPage.GEN_SAMPLE_APP) == 0)
            return interfaceWriter;
        return new Generators(new Generator[] {
            interfaceWriter,
            new Jsr172MidletWriter(emitter, bEntry, symbolTable) });
    }

    /**
     * Runs several writers in one slot of the binding writer.
     */
    static class Generators implements Generator {
        private Generator[] generators;

        Generators(Generator[] generators) {
            this.generators = generators;
        }

        public void generate() throws IOException {
            for (int i = 0; i < generators.length; i++)
                generators[i].generate();
        }
    }
}
