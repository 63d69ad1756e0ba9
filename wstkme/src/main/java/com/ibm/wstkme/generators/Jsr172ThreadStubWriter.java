package com.ibm.wstkme.generators;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.wsdl.BindingOperation;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;
import org.apache.axis.wsdl.toJava.Utils;

/**
 * Writes a stub that runs each operation on its own thread
 * and reports the result to a listener.
 */
public class Jsr172ThreadStubWriter extends JavaClassWriter
{
	private BindingEntry bindingEntry = null;
	private SymbolTable symbolTable = null;
	private String baseName = null;
	private String baseClassName = null;
	private String listenerClassName = null;

	/**
	 * Constructor
	 */
	protected Jsr172ThreadStubWriter(
		Emitter emitter,
		BindingEntry bEntry,
		SymbolTable symbolTable)
	{
		// The class name is baseName plus "Stub", the same name published below and used by each
		// generated method when it creates a new instance of this class.
		super(
			emitter,
			Helper.constructName(bEntry, "Threaded_") + "Stub",
			"stub");

		this.bindingEntry = bEntry;
		this.symbolTable = symbolTable;
		this.baseName = Helper.constructName(bEntry, "Threaded_");
		this.baseClassName = Helper.constructName(bEntry, "_Stub");
		this.listenerClassName = Helper.constructName(bEntry, "_Listener");

		// publish the file name we'll write to
		System.getProperties().put(
			"StubWriterFile",
			"<StubWriter>file=" + this.baseName + "Stub.java</StubWriter>");

	} // ctor

	/**
	* Create the header information for the class definition
	*/
	protected void writeHeaderComments(PrintWriter pw)
	{
		pw.println("/**");
		pw.println(" * " + this.baseName + "Stub.java");
		pw.println(" *");
		pw.println(" * Generated on " + new Date());
		pw.println(" * Based on WSDL at " + this.symbolTable.getWSDLURI());
		pw.println(" */");
		pw.println();

	} // writeHeaderComments

	/**
	* Extend this class.
	*/
	protected String getExtendsText()
	{
		return "extends java.lang.Thread ";

	} // getExtendsText

	/**
	* Implementing Interface
	*/
	protected String getImplementsText()
	{
		return "implements java.lang.Runnable ";

	} // getImplementsText

	/**
	* Write the body of the file.  This is every operation
	* in the binding interface
	*/
	protected void writeFileBody(PrintWriter pw) throws IOException
	{
		BindingOperation bindingOperation = null;
		List bindingOperations = null;

		// Fields, constructors and run() are written before the per-operation methods. Each
		// operation method assigns the fields declared here by name.
		this.writeCommon(pw);

		bindingOperations = this.bindingEntry.getBinding().getBindingOperations();
		for (int i = 0; i < bindingOperations.size(); i++)
		{
			bindingOperation = (BindingOperation) bindingOperations.get(i);
			writeOperation(pw, bindingOperation);
		}

	} // writeFileBody


	/**
	 * Write the fields, constructors, run method and property accessors
	 */
	protected void writeCommon(PrintWriter pw)
	{
		BindingOperation bindingOperation = null;
		List bindingOperations = null;
		String operationName = null;
		Parameters parameters = null;

		pw.println();
		pw.println("    String operationName;");
		pw.println("    " + this.baseClassName + " stub;");
		pw.println();

		// write out the listeners for listener method
		bindingOperations = this.bindingEntry.getBinding().getBindingOperations();
		for (int inxOperation=0; inxOperation < bindingOperations.size(); inxOperation++)
		{
			bindingOperation = (BindingOperation) bindingOperations.get(inxOperation);
			operationName = bindingOperation.getName();
			operationName=org.apache.axis.wsdl.toJava.Utils.xmlNameToJava(operationName);
			// Each operation gets one listener field named <operation>_listener. writeOperation
			// assigns it and the run() branch calls it. All three apply xmlNameToJava to the
			// operation name so the names match.
			pw.println("    " + this.listenerClassName + " " + operationName + "_listener;");
		
			// write out each parameter
			parameters = this.bindingEntry.getParameters(bindingOperation.getOperation());
			for (int inxParam=0; inxParam < parameters.list.size(); inxParam++)
			{
				Parameter parameter = (Parameter)parameters.list.get(inxParam);
				String type = parameter.getType().getName();
				type = Helper.getJsr172StubDataType(type);
				pw.println(
					"    " + type + " " + operationName + "_"
						+ Utils.xmlNameToJava(parameter.getName()) + ";");
			}
		}

		// write out the default constructor
		pw.println();
		// Both constructors create the inner stub, and _setProperty and _getProperty delegate to
		// that stub.
		pw.println("    public " + super.className + "()\t{");
		pw.println("        stub = new " + this.baseClassName + "();");
		pw.println("    }");
		pw.println();
		pw.println();

		// write out the parameter constructor
		pw.println("    public " + super.className + "(String operationName)\t{");
		pw.println("        this.operationName=operationName;");
		pw.println("        stub = new " + this.baseClassName + "();");
		pw.println("    }");
		pw.println();

		// write out the run method
		pw.println("    public synchronized void run()  {");
		pw.println("        Object obj = null;");

		boolean addElse = false;

		for (int inxOperation = 0;
			inxOperation < bindingOperations.size();
			inxOperation++)
		{
			bindingOperation = (BindingOperation) bindingOperations.get(inxOperation);
			operationName = bindingOperation.getName();
			operationName=org.apache.axis.wsdl.toJava.Utils.xmlNameToJava(operationName);
			parameters = this.bindingEntry.getParameters(bindingOperation.getOperation());

			// Branches after the first are joined with else, so at most one operation runs per
			// thread.
			if (addElse)
				pw.println("    else ");

			pw.println("    if (operationName.equals(\"" + operationName + "\")) {");
			pw.println("        try {");
			pw.print("          ");

			String castType = null;
			// A predefined return type is read into a typed local and then boxed into obj. Any
			// other type is assigned to obj directly. For a void operation nothing is assigned, so
			// obj stays null.
			if (parameters.returnParam != null)
			{
				TypeEntry tentry = parameters.returnParam.getType();
				tentry = Helper.getRefType(tentry);
				if (Helper.isPredefinedType(tentry))
				{
					castType = Helper.getJsr172StubDataType(tentry.getName());
					pw.print(castType + " value = ");
				}
				else 
					pw.print("obj = ");
			}

			pw.print("stub." + operationName + "(");	

			// write out each parameter
			boolean addComma = false;
			for (int inxParam = 0; inxParam < parameters.list.size(); inxParam++)
			{
				Parameter parameter = (Parameter) parameters.list.get(inxParam);
				Helper.getJsr172StubDataType(
					parameter.getType().getName());

				if (addComma)
					pw.print(", ");
			
				// Arguments are passed in parameters.list order, which matches the order of the
				// fields declared for them.
				pw.print(operationName + "_" + Utils.xmlNameToJava(parameter.getName()));	
								
				addComma = true;

			} // for (inxParam)
		
			pw.println(");");
			
			if (castType!=null)
					pw.println("          obj=" + Helper.castPrimitiveToObject("value",castType) + ";");

			// An exception is handed to the listener in place of a result, so the listener is
			// called once per run in either case.
			pw.println("        } catch (Exception ex) {obj=ex;}");
			pw.println("        " + operationName + "_listener.operationComplete(operationName,obj);");

			pw.println("    }");

			addElse = true;

		} // for (inxOperation)

		pw.println("    }");
		pw.println();

		// write out the setProperty method
		pw.println("    public void _setProperty(java.lang.String name, java.lang.Object value) throws javax.xml.rpc.JAXRPCException {");
		pw.println("        stub._setProperty ( name, value);");
		pw.println("    }");
		pw.println();

		// write out the getProperty method
		pw.println("    public java.lang.Object _getProperty(java.lang.String name) throws javax.xml.rpc.JAXRPCException {");
		pw.println("        return stub._getProperty (name);");
		pw.println("    }");
		pw.println();

	} // writeCommon


	/**
	 * Write the threaded method for an operation
	 */
	protected void writeOperation(PrintWriter pw, BindingOperation operation)
	{
		StringBuffer body = new StringBuffer();
		Parameters parameters = this.bindingEntry.getParameters(operation.getOperation());
		String action = Helper.getSoapActionFromOperation(operation);
		QName elementQName = Utils.getOperationQName(operation, this.bindingEntry, this.symbolTable);

		this.writeComment(pw, operation.getDocumentationElement());

		Collection parts = null;// the parts in a soap body
		Part p;// a part of a soap body
		QName inputPartQName = null;// the input parts

		// make sure there is a non-trivial input element QName
		Map result=operation.getOperation().getInput().getMessage().getParts();
		if (result!=null)
		{
			parts=result.values();
			if (!parts.isEmpty())
			{
				p=(Part)parts.iterator().next();
				if (p!=null)
				{
					inputPartQName=p.getElementName();
					if (inputPartQName==null)
					{
						inputPartQName=p.getTypeName();

					} // if (inputPartQName=null)

				} // if (p!=null)

			} // if (!parts.isEmpty())

		} // if (result!=null)

		// make sure there is a non-trivial output element QName
		QName outputPartQName = null;// the output parts
		// A one-way operation has no output.
		result=operation.getOperation().getOutput() == null ? null : operation.getOperation().getOutput().getMessage().getParts();
		if (result!=null)
		{
			parts=result.values();
			if (!parts.isEmpty())
			{
				p=(Part)parts.iterator().next();
				if (p!=null)
				{
					outputPartQName=p.getElementName();
					if (outputPartQName==null)
					{
						outputPartQName=p.getTypeName();

					} // if (outputPartQName=null)

				} // if (p!=null)

			} // if (parts!=null)

		} // if (result!=null)

		// notes on unsupported parameter kinds (collected, not written out)
		if (parameters.outputs > 1)
		{
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/          More than Output Parameter is not supported       /" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
		}
		if (parameters.inouts > 0)
		{
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/          InOut Parameters is are not supported             /" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
			body.append("/************************************************************/" + Helper.NEWLINE);
		}

		// get the parameters off the method
		StringBuffer paramText = new StringBuffer();
		boolean addComma = false;
		// The "_" prefix keeps a parameter named listener or thread from clashing with the
		// generated listener parameter or the local variable thread.
		for (int inxParam=0; inxParam < parameters.list.size(); inxParam++)
		{
			Parameter parameter = (Parameter)parameters.list.get(inxParam);
			if (addComma)
				paramText.append(", ");
			else
				addComma = true;
			// The type comes from the same mapping as the matching field in writeCommon, so the
			// assignment in the generated body compiles.
			paramText.append(
				Helper.getJsr172StubDataType(parameter.getType().getName())
					+ " _" + Utils.xmlNameToJava(parameter.getName()));
		}
				
		// method signature
		pw.print("    public void ");		
		String methodName = operation.getName();
		methodName=org.apache.axis.wsdl.toJava.Utils.xmlNameToJava(methodName);
		pw.print(methodName);
		
		// the listener follows the operation's parameters
		if (paramText.length() > 0)
			paramText.append(", ");
		// The listener is always the last argument. With no parameters the signature is just
		// (<Listener> listener).
		paramText.append(listenerClassName + " listener");
		
		// write the method signature 
		pw.print("(" + paramText);
		pw.println(") throws java.rmi.RemoteException, javax.xml.rpc.JAXRPCException");
		pw.println("    {");

		// Each call builds its own thread instance with its own inner stub and field copies, so
		// calls that overlap do not share arguments; the inner stub shares this stub's properties.
		pw.println("        " + this.baseName + "Stub thread = new " + this.baseName + "Stub(\"" + methodName + "\");");
		pw.println("        thread.stub.properties = stub.properties;");
		pw.println("        thread."+methodName+"_listener = listener;");
			
		for (int inxParam=0; inxParam < parameters.list.size(); inxParam++)
		{
			Parameter parameter = (Parameter)parameters.list.get(inxParam);
			pw.println("        thread."+methodName + "_" + Utils.xmlNameToJava(parameter.getName()) + " = "+ "_" + Utils.xmlNameToJava(parameter.getName()) +";");
		}
		
		// The generated method returns as soon as the thread starts. The result or exception
		// reaches the caller only through the listener.
		pw.println("        thread.start();");
	
		pw.println("    }");

	} // writeOperation

} // class Jsr172ThreadStubWriter
