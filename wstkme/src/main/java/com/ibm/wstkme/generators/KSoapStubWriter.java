/*
 * Generates the Java source of a kSoap client stub class for one WSDL binding. The Axis
 * JavaClassWriter base class calls the overridden header, extends, implements and body hooks while
 * it writes the file. writeFileBody emits the shared fields, then one method per binding operation
 * through writeOperation. The public makeThreaded flag is read in every hook, so it has to be set
 * before generation starts. When it is set, the stub also subclasses Thread and gets run,
 * getCloneThread and a threaded variant of each operation method.
 */
package com.ibm.wstkme.generators;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.xml.namespace.QName;

import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;
import org.apache.axis.wsdl.toJava.JavaWriter;
import org.apache.axis.wsdl.toJava.Utils;

public class KSoapStubWriter extends JavaClassWriter {
    /**
     * Both bindingEntry and symbolTable are set once in the constructor and read by every writing
     * hook.
     */
    private BindingEntry bindingEntry = null;
    private SymbolTable symbolTable = null;
    private String baseName = null;
    /**
     * Defaults to true; when true, each operation gets a second, asynchronous method that runs on
     * a cloned stub thread.
     */
    public boolean makeThreaded = true;
    
    protected KSoapStubWriter(Emitter emitter, BindingEntry bEntry, SymbolTable symbolTable) {        
        // The class name must stay baseName + "Stub", because the generated getCloneThread calls a
        // constructor of that name.
        super(emitter, (Helper.constructName(bEntry, "_") + "Stub"), "stub");
        bindingEntry = bEntry;
        this.symbolTable = symbolTable;                
        baseName = Helper.constructName(bEntry, "_"); 
        // Publish the generated stub file name for callers of the generator
        System.getProperties().put("StubWriterFile", "<StubWriter>file=" + baseName + "Stub.java</StubWriter>");
    }
    
    protected void writeHeaderComments(PrintWriter pw) {                                   
        pw.println("/**");
		pw.println(" * " + baseName + "Stub.java");                                    
        pw.println(" * kSoap Stub v.1.0");
        pw.println(" *");
        pw.println(" * Generated on " + new Date());
        pw.println(" * Based on WSDL at " + symbolTable.getWSDLURI());       
        pw.println(" */");
        pw.println();
    }
    
    /**
     * Gives the generated stub Thread as its superclass only in threaded mode, so that
     * getCloneThread can return the stub as a Thread.
     */
    protected String getExtendsText() {
        if(makeThreaded)
            return "extends java.lang.Thread ";
        else
            return "";
    }
    
    protected String getImplementsText() {
        if(makeThreaded)
            return "implements java.lang.Runnable ";
        else
            return "";
    }
    
    protected void writeFileBody(PrintWriter pw) throws IOException {
        
        pw.println();
        // The endpoint is a public field that callers may change; each generated operation builds
        // a new HttpTransport from its current value.
        pw.println("    public java.lang.String endpoint = \"" + Helper.getDefaultEndpoint(symbolTable)+"\";");
        pw.println("    public javax.microedition.lcdui.StringItem resultField = null;");
        pw.println("	public org.ksoap.SoapObject rpc = null;");
        pw.println("	public org.ksoap.transport.HttpTransport transport = null;");
        pw.println();
        
        if(makeThreaded) {        
	        // The generated run() returns silently when resultField is null, and it writes any
	        // exception message into that field instead of throwing.
	        pw.println("    public synchronized void run() {");
	        pw.println("    	if (resultField == null)");
	        pw.println("    		return;");
	        pw.println("    	resultField.setText(\"working...\");");        
	        pw.println("        try {");
	        pw.println("        	if (transport == null)");
	        pw.println("        		throw new java.lang.Exception(\"stub: missing transport\");");
	        pw.println("        	if (rpc == null)");
	        pw.println("        		throw new java.lang.Exception(\"stub: missing soap object\");");
	        pw.println("            java.lang.String result = (transport.call(rpc)).toString();");
	        pw.println("            resultField.setText(result);");
	        pw.println("        }");
	        pw.println("        catch (java.lang.Exception e) {");
	        pw.println("            resultField.setText(e.getMessage());");
	        pw.println("        }");
	        pw.println("    }");
	        pw.println();
	        pw.println("    public java.lang.Thread getCloneThread() {");
	        // The clone copies the rpc and transport that the threaded method has just built, so
	        // each thread sends the call that was prepared for it.
	        pw.println("        " + baseName + "Stub thread = new " + baseName + "Stub();");
	        pw.println("        thread.endpoint = this.endpoint;");
	        pw.println("        thread.resultField = this.resultField;");
	        pw.println("        thread.rpc = this.rpc;");
	        pw.println("        thread.transport = this.transport;");
	        pw.println("    	return thread;");
	        pw.println("    }");
	        pw.println();
        }
        
        // One method is emitted for each binding operation, in the order the binding lists them;
        // an empty binding leaves only the fields.
        List bOperations = bindingEntry.getBinding().getBindingOperations();
        
        for (int i=0; i < bOperations.size(); i++) {
        	BindingOperation bo = (BindingOperation) bOperations.get(i);
        	writeOperation (pw, bo);
        }        
    }    
    
    private void writeOperation (PrintWriter pw, BindingOperation bOperation) throws IOException {      
        
        // Axis's symbol table has already worked out the parameter list for the operation; its
        // order sets both the argument order and the order of addProperty calls.
        Parameters parameters = bindingEntry.getParameters(bOperation.getOperation());        
        String soapAction = Helper.getSoapActionFromOperation(bOperation);
        
        // The namespace and local part of the operation QName become the namespace and name of the
        // generated SoapObject.
        QName QNameOper = Utils.getOperationQName(bOperation, bindingEntry, symbolTable);
        
        writeComment(pw, bOperation.getDocumentationElement());
        
        // readyCall holds the setup code shared by the plain and threaded methods, so both of them
        // reassign rpc and transport before using them.
        StringBuffer readyCall = new StringBuffer();
        readyCall.append("        rpc = new org.ksoap.SoapObject(\"" + QNameOper.getNamespaceURI() + "\", \""+QNameOper.getLocalPart() + "\");" + Helper.NEWLINE);
        readyCall.append("        transport = new org.ksoap.transport.HttpTransport(endpoint, \"" + soapAction + "\");" + Helper.NEWLINE);
                
        StringBuffer inputList = new StringBuffer();
        boolean addComma = false;
        // addComma places ", " only between arguments; with zero parameters the argument list is
        // empty and no addProperty lines are written.
        for(int i=0; i<parameters.list.size(); i++) {
            Parameter p = (Parameter)parameters.list.get(i);
            if(addComma)
                inputList.append(", ");
            else
                addComma = true;
            // Each argument gets a "_" prefix and a Java name while the SOAP property keeps the WSDL
            // name, so part "city" becomes argument "_city" sent as property "city", and part
            // "first-city" argument "_firstCity".
            inputList.append(Helper.primitiveToObject(p.getType().getName()) + " _" + Utils.xmlNameToJava(p.getName()));
            readyCall.append("        rpc.addProperty(\"" + p.getName() + "\", _" + Utils.xmlNameToJava(p.getName()) + ");" + Helper.NEWLINE);
        }
                
        // The generated method always returns java.lang.Object, which is whatever transport.call
        // gives back, whatever the WSDL return type is.
        pw.println("    public java.lang.Object " + Utils.xmlNameToJava(bOperation.getName()) + "(" + inputList.toString() + ") throws java.io.IOException {");
        pw.println(readyCall.toString()+"        java.lang.Object result = transport.call(rpc);");
        pw.println("        return result;");
        pw.println("    }");
        
        if(makeThreaded) {
	        // The threaded variant returns void; its result appears only in resultField, through
	        // run() on the cloned thread.
	        pw.println("    public void threaded"+ Helper.capitalizeFirst(Utils.xmlNameToJava(bOperation.getName())) + "(" + inputList.toString() + ") {");
	    	pw.println(readyCall.toString()+"        java.lang.Thread thread = this.getCloneThread();");
	    	pw.println("        thread.start();");
	    	pw.println("    }");
	    	pw.println();
        }
    }       
}
