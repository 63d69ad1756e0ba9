package com.ibm.wstkme.generators;

import com.ibm.wstkme.wsdlwizard.wizards.StubWizardPage;

import javax.wsdl.Binding;

import org.apache.axis.wsdl.gen.Generator;
import org.apache.axis.wsdl.gen.NoopGenerator;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.PortTypeEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaBindingWriter;

/**
 * Binding writer that returns a kSoap stub writer and midlet writer
 */
public class KSoapBindingWriter
    extends JavaBindingWriter
{

    /**
     * Constructor. 
     */
    public KSoapBindingWriter(
        Emitter emitter,
        Binding bEntry,
        SymbolTable symbolTable)
    {
        super(emitter, bEntry, symbolTable);
        
    } // ctor

    /**
     * Get the stub writer.
     */
    protected Generator getJavaStubWriter(
            Emitter emitter,
            BindingEntry bEntry,
            SymbolTable symbolTable)
    {
        // Every binding gets a kSoap stub writer, whatever platform is selected.
        return new KSoapStubWriter(emitter, bEntry, symbolTable);
    }

	/**
	 * Get the interface writer.
	 * Produces a midlet (which also has a main for me4se) when the
	 * selected platform asks for it, otherwise nothing.
	 */
    protected Generator getJavaInterfaceWriter(
	    Emitter emitter,
            PortTypeEntry portType,
            BindingEntry bindEntry,
            SymbolTable symbolTable)
    {
		// Bit 0x10 of the selected platform turns on the midlet. When it is clear, the
		// NoopGenerator writes no file in place of an interface.
		boolean hasKSoapMidlet = (StubWizardPage.platform & StubWizardPage.GEN_SAMPLE_APP) == StubWizardPage.GEN_SAMPLE_APP;
		
		if (hasKSoapMidlet)
			return new KSoapMidletWriter(emitter, bindEntry, symbolTable);
		else
			return new NoopGenerator();

    } // getJavaInterfaceWriter

} // class KSoapBindingWriter
