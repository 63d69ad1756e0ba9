/*
 * Writes the remote interface a JSR-172 stub implements, by supplying the hooks JavaClassWriter
 * uses to write the file. writeFileBody prints one abstract method per binding operation.
 * Parameter and return types go through Helper.getJsr172StubDataType and parameter names get a
 * leading underscore, so an operation add(int a, int b) returning int gives "public int add(int
 * _a, int _b) throws java.rmi.RemoteException;".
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
import org.apache.axis.wsdl.toJava.JavaBindingWriter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;
import org.apache.axis.wsdl.toJava.Utils;

/**
 * Writes the port type's remote interface under the name Axis gave it (the binding's
 * INTERFACE_NAME, the one a JSR-172 stub implements): one method per binding operation, with the
 * parameter and return types of the stubs (getJsr172StubDataType).
 */
public class Jsr172InterfaceWriter extends JavaClassWriter {
    protected BindingEntry bindingEntry = null;
    private SymbolTable symbolTable = null;

    protected Jsr172InterfaceWriter(Emitter emitter, BindingEntry bEntry, SymbolTable symbolTable) {
        // The file is named after the interface name Axis stored on the binding entry.
        super(emitter, (String) bEntry.getDynamicVar(JavaBindingWriter.INTERFACE_NAME), "interface");
        bindingEntry = bEntry;
        this.symbolTable = symbolTable;
    }

    protected String getClassText() {
        return "interface ";
    }

    protected String getExtendsText() {
        return "extends java.rmi.Remote ";
    }

    /**
     * The header carries the current date, so two runs never write identical files.
     */
    protected void writeHeaderComments(PrintWriter pw) {
        pw.println("/**");
        pw.println(" * " + className + ".java");
        pw.println(" * Interface v.1.0");
        pw.println(" *");
        pw.println(" * Generated on " + new Date());
        pw.println(" * Based on WSDL at " + symbolTable.getWSDLURI());
        pw.println(" */");
        pw.println();
    }

    protected void writeFileBody(PrintWriter pw) throws IOException {
        Iterator it = bindingEntry.getBinding().getBindingOperations().iterator();
        while (it.hasNext()) {
            BindingOperation bo = (BindingOperation) it.next();
            // The operation's parameters in the order Axis keeps them; the result is held apart in
            // returnParam.
            Parameters params = bindingEntry.getParameters(bo.getOperation());
            Vector paramVec = params.list;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < paramVec.size(); i++) {
                Parameter p = (Parameter) paramVec.elementAt(i);
                if (i > 0)
                    sb.append(", ");
                sb.append(Helper.getJsr172StubDataType(p.getType().getName()) + " _" + Utils.xmlNameToJava(p.getName()));
            }

            // An operation without a return part, such as a one-way one, becomes void.
            if (params.returnParam == null)
                pw.print("    public void ");
            else
                pw.print("    public " + Helper.getJsr172StubDataType(params.returnParam.getType().getName()) + " ");

            pw.print(Utils.xmlNameToJava(bo.getName()));
            pw.println("(" + sb.toString() + ") throws java.rmi.RemoteException;");
        }
    }
}
