/*
 * Generates a JSR-172 service interface named baseName + "Interface" that extends java.rmi.Remote.
 * It does this by overriding JavaClassWriter's class keyword, extends clause, header and body
 * hooks. writeFileBody writes one abstract method declaration for each binding operation. Argument
 * and return types are mapped through Helper.getJsr172StubDataType, and every method declares
 * JAXRPCException.
 */
package com.ibm.wstkme.generators;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.wsdl.BindingOperation;

import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;
import org.apache.axis.wsdl.toJava.Utils;

public class SMFJsr172InterfaceWriter extends JavaClassWriter {
    protected BindingEntry bindingEntry = null;
    private SymbolTable symbolTable = null;
    private String baseName = null;
            
    protected SMFJsr172InterfaceWriter(Emitter emitter, BindingEntry bEntry, SymbolTable symbolTable) {
        // The name given to the base class must stay baseName + "Interface" to match the file name
        // written in the header comment.
        super(emitter, Helper.constructName(bEntry, "_")+"Interface", "interface");                
        baseName = Helper.constructName(bEntry, "_");
        bindingEntry = bEntry;
        this.symbolTable = symbolTable;             
    }
    
    /**
     * Replaces the base class's class keyword, so the generated type is declared as an interface.
     */
    protected String getClassText() {
        return "interface ";
    }
    
    protected String getExtendsText() {
        return "extends java.rmi.Remote ";
    }
    
    protected void writeHeaderComments(PrintWriter pw) {
        pw.println("/**");
		pw.println(" * " + baseName + "Interface.java");                                    
        pw.println(" * Interface v.1.0");
        pw.println(" *");
        pw.println(" * Generated on " + new Date());
        pw.println(" * Based on WSDL at " + symbolTable.getWSDLURI());
        pw.println(" */");
        pw.println();        
    }
    
    protected void writeFileBody(PrintWriter pw) throws IOException {        
        // Operations are written in the order the binding lists them; a binding with no operations
        // gives an empty interface.
        Iterator it = bindingEntry.getBinding().getBindingOperations().iterator();
        while(it.hasNext()) {
            BindingOperation bo = (BindingOperation)it.next();
             
            // params.list holds the arguments, while the return value comes separately from
            // params.returnParam below.
            Parameters params = bindingEntry.getParameters(bo.getOperation());            
            Vector paramVec = params.list;            
            boolean addComma = false;
            StringBuffer sb = new StringBuffer();            
            for (int i=0; i < paramVec.size(); i++) {
                Parameter p = (Parameter) paramVec.elementAt(i);
                if(addComma)
                    sb.append(", ");
                else
                    addComma = true;
                
                // Arguments take the same "_" prefix as in the kSoap stub and a Java name, so "city"
                // becomes "_city" and "first-city" "_firstCity".
                sb.append(Helper.getJsr172StubDataType(p.getType().getName()) + " _" + Utils.xmlNameToJava(p.getName()));
            }            
            
            // Write return type, or void if no return.
            if (params.returnParam == null) {
                pw.print("    public void ");
            }
            else {
                pw.print("    public " + Helper.getJsr172StubDataType(params.returnParam.getType().getName()) + " ");
            }
            
            // The WSDL operation name becomes the Java method name after conversion by
            // xmlNameToJava.
            String lname = bo.getName();
            lname = Utils.xmlNameToJava(lname);
            pw.print(lname);
            // Each declaration ends with a semicolon and has no body, as an interface method
            // needs.
            pw.println("(" + sb.toString() + ") throws javax.xml.rpc.JAXRPCException;");
            
        }
    }
}
