package com.ibm.wstkme.generators;

import com.ibm.wstkme.wsdlwizard.wizards.StubWizardPage;

import javax.wsdl.Binding;
import javax.wsdl.Service;

import org.apache.axis.wsdl.gen.Generator;
import org.apache.axis.wsdl.gen.NoopGenerator;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaGeneratorFactory;

/**
 * Generator factory for JSR-172 stubs. The binding writer follows the platform chosen on the
 * wizard page (WME, WCE or SMF), complex types become beans with the JSR-172 helper methods, and
 * no Axis service classes are written: a JSR-172 stub carries its own endpoint.
 */
public class Jsr172GeneratorFactory extends JavaGeneratorFactory {

    public Jsr172GeneratorFactory() {
        super();
    }

    public Jsr172GeneratorFactory(Emitter emitter) {
        super(emitter);
    }

    public Generator getGenerator(Binding binding, SymbolTable symbolTable) {
        switch (StubWizardPage.platform & StubWizardPage.PLATFORM_MASK) {
        case StubWizardPage.JSR172_WCE:
            return new WceJsr172BindingWriter(emitter, binding, symbolTable);
        case StubWizardPage.JSR172_SMF:
            return new SMFJsr172BindingWriter(emitter, binding, symbolTable);
        default:
            return new Jsr172BindingWriter(emitter, binding, symbolTable);
        }
    }

    public Generator getGenerator(TypeEntry type, SymbolTable symbolTable) {
        return new JAXRPCTypeWriter(emitter, type, symbolTable);
    }

    public Generator getGenerator(Service service, SymbolTable symbolTable) {
        return new NoopGenerator();
    }
}
