/*
 * Generates the Java source of a sample J2ME MIDlet that calls the JSR-172 stub for one WSDL
 * binding, with a text field per input value, a command per operation and a result display. The
 * constructor fixes the generated class name and the stub base name, choosing threaded naming when
 * the platform flag is set. Axis's JavaClassWriter then calls the header, extends, implements and
 * body hooks to write the file. writeFileBody walks the binding operations once, filling five
 * buffers that are flushed to the PrintWriter only after the loop, so the generated members come
 * out grouped by kind. getResultString and toLocalVar build the result-display statement and the
 * Java identifiers used in the generated command handlers.
 */
package com.ibm.wstkme.generators;

import com.ibm.wstkme.wsdlwizard.wizards.StubWizardPage;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.wsdl.BindingOperation;
import javax.xml.namespace.QName;

import org.apache.axis.utils.JavaUtils;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.ElementDecl;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.SchemaUtils;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;
import org.apache.axis.wsdl.toJava.Utils;
import org.w3c.dom.Node;

/**
 * Writer for the wrapper Midlet implementation.
 */
public class Jsr172MidletWriter extends JavaClassWriter
{
    /**
     * Binding whose operations each become a command and handler in the generated MIDlet; set by
     * the constructor and read by writeFileBody.
     */
    protected BindingEntry bindingEntry = null;
    protected SymbolTable symbolTable = null;
    /**
     * Prefix of the generated stub class name, either "<binding>_" or "<binding>Threaded_";
     * writeHeaderComments and the generated main also build names from it.
     */
    private String baseName = null;
    /**
     * Set only in threaded mode and read only when isThreaded is true.
     */
    private String listenerClassName;
    // Bit 0x40 of the selected platform requests the threaded (listener based) Midlet
    private boolean isThreaded = ((StubWizardPage.platform & StubWizardPage.GEN_THREADED_STUB) == StubWizardPage.GEN_THREADED_STUB);

    /**
     * Constructor
     * 
     * @param emitter
     *            org.apache.axis.wsdl.toJava.Emitter
     * @param binding
     *            org.apache.axis.wsdl.symbolTable.BindingEntry
     * @param symbolTable
     *            The WSDL SymbolTable
     */
    protected Jsr172MidletWriter(Emitter emitter, BindingEntry binding, SymbolTable symbolTable)
    {
	// The generated class name is the same in both modes, while baseName is not, so in threaded
	// mode the header comment names "…Threaded_Midlet" while the class is "…_Midlet".
	super(emitter, Helper.constructName(binding, "_") + "Midlet", "midlet");
	// isThreaded was computed by its field initializer before this body ran, so it reflects the
	// static platform value at construction time, not when the file is written.
	if (!isThreaded)
	    baseName = Helper.constructName(binding, "_");
	else
	{
	    baseName = Helper.constructName(binding, "Threaded_");
	    listenerClassName = Helper.constructName(binding, "_Listener");
	}
	this.bindingEntry = binding;
	this.symbolTable = symbolTable;
    }

    /**
     * Write the header Comments
     * 
     * @param pw
     *            java.io.PrintWriter
     */
    protected void writeHeaderComments(PrintWriter pw)
    {
	pw.println("/**");
	pw.println(" * " + baseName + "Midlet.java");
	pw.println(" * Sample Midlet v.1.0");
	pw.println(" *");
	// The timestamp makes each generated file differ from the previous run even for the same WSDL.
	pw.println(" * Generated on " + new Date());
	pw.println(" * Based on WSDL at " + this.symbolTable.getWSDLURI());
	pw.println(" */");
	pw.println();
    }

    /**
     * Return the implementation of the "extends ..." header part.
     * 
     * @return java.lang.String
     */
    protected String getExtendsText()
    {
	return "extends javax.microedition.midlet.MIDlet ";
    }

    /**
     * Return the implementation of the "implements ..." header part. The Midlet is the CommandListener of its
     * own form.
     * 
     * @return java.lang.String
     */
    protected String getImplementsText()
    {
	return "implements javax.microedition.lcdui.CommandListener ";
    }

    /**
     * Write the body of the file including the class decl
     * 
     * @param pw
     *            java.io.PrintWriter
     * 
     * @exception IOException
     *                if writing fails.
     */
    protected void writeFileBody(PrintWriter pw) throws IOException
    {
	// These buffers gather text across all operations, so the generated class lists all text
	// fields, then all commands, regardless of operation order.
	StringBuffer sb_text_fields = new java.lang.StringBuffer();
	StringBuffer sb_commands = new java.lang.StringBuffer();
	StringBuffer sb_add_text_fields = new java.lang.StringBuffer();
	StringBuffer sb_add_commands = new java.lang.StringBuffer();
	StringBuffer sb_command_handlers = new java.lang.StringBuffer();

	Iterator i = bindingEntry.getBinding().getBindingOperations().iterator();
	while (i.hasNext())
	{
	    BindingOperation bOper = (BindingOperation) i.next();
	    // Parameters comes from the symbol table: list holds the input parameters in order and
	    // returnParam the result, or null if there is none.
	    Parameters params = bindingEntry.getParameters(bOper.getOperation());

	    Vector parms = params.list;
	    // totalParams becomes the argument list of the stub call; sb_input collects the statements
	    // that build those arguments from the text fields and is pasted into the handler before
	    // the call.
	    StringBuffer totalParams = new StringBuffer();
	    StringBuffer sb_input = new StringBuffer();
	    for (int j = 0; j < parms.size(); ++j)
	    {
		// The leading space separates the type from the name in generated declarations, e.g.
		// "String" + " parm2" for the third parameter.
		String parm = " parm" + java.lang.Integer.toString(j);
		Parameter parameter = (Parameter) parms.elementAt(j);
		TypeEntry te = parameter.getType();
		te = Helper.getRefType(te);

		// A non-predefined type is treated as a complex type: the handler creates a new stub
		// object and fills it through setters, one text field per contained element.
		if (!Helper.isPredefinedType(te))
		{
		    // A comma goes before every parameter except the first, so three parameters give "
		    // parm0, parm1, parm2".
		    if (j > 0)
		    {
			totalParams.append(",");
		    }
		    totalParams.append(parm);
		    Node elementNode = te.getNode();
		    // Element declarations contained in the type's schema node; the loop below tolerates
		    // null.
		    Vector subElements = SchemaUtils.getContainedElementDeclarations(elementNode, symbolTable);
		    sb_input.append("                " + Helper.getJsr172StubDataType(te.getName()) + parm + "= new "
			    + Helper.getJsr172StubDataType(te.getName()) + "();" + Helper.NEWLINE);
		    // A simple type (e.g. a restriction) contains no element declarations, so it gets no
		    // text fields.
		    for (int l = 0; subElements != null && l < subElements.size(); ++l)
		    {
			ElementDecl element = (ElementDecl) subElements.elementAt(l);
			TypeEntry type = element.getType();
			String defValue = Helper.getDefaultValue(type);
			// Field names combine operation, parameter and element, each as a Java name, e.g.
			// operation "getQuote" with parameter "quote" and element "symbol" gives
			// "getQuoteQuoteSymbolField". Text fields are class members shared by all operations
			// and parameters, so the prefixes keep them apart.
			String parmName = Utils.xmlNameToJava(bOper.getName()) + Helper.capitalizeFirst(toLocalVar(parameter.getQName()))
				+ Helper.capitalizeFirst(toLocalVar(element.getName())) + "Field";
			sb_text_fields.append("    javax.microedition.lcdui.TextField " + parmName + " =" + Helper.NEWLINE);
			sb_text_fields.append("        new javax.microedition.lcdui.TextField(\"" + bOper.getName() + " "
				+ Helper.capitalizeFirst(element.getName().getLocalPart()) + ":\", \"" + defValue + "\", 20, javax.microedition.lcdui.TextField.ANY);" + Helper.NEWLINE);
			sb_add_text_fields.append("        mainForm.append(" + parmName + ");" + Helper.NEWLINE);
			// For a predefined element type, the field text is converted by
			// castStringToJsr172Primitive and passed to the matching setter, e.g.
			// parm0.setSymbol(...).
			if (Helper.isPredefinedType(type))
			{
			    sb_input.append("                " + parm + ".set"
				    + Utils.capitalizeFirstChar(toLocalVar(element.getName())) + "("
				    + Helper.castStringToJsr172Primitive(parmName + ".getString()", 
					    Helper.getJsr172StubDataType(type.getName())) + ");" + Helper.NEWLINE);
			}
			else
			{
			    sb_input.append("// MUST FIX UP                " + parm + ".set"
				    + Utils.capitalizeFirstChar(toLocalVar(element.getName())) + "("
				    + Helper.castStringToJsr172Primitive(parmName + ".getString()", 
					    Helper.getJsr172StubDataType(type.getName())) + ");" + Helper.NEWLINE);
			}
		    }
		}
		else
		{
		    // A predefined parameter gets a single text field named operation + parameter +
		    // "Field", e.g. "getQuoteSymbolField", and its local variable is declared directly
		    // from the converted text.
		    String defValue = Helper.getDefaultValue(te);
		    if (j > 0)
		    {
			totalParams.append(",");
		    }
		    totalParams.append(parm);
		    String parmName = Utils.xmlNameToJava(bOper.getName()) + Helper.capitalizeFirst(toLocalVar(parameter.getQName())) + "Field";
		    sb_text_fields.append("    javax.microedition.lcdui.TextField " + parmName + " =" + Helper.NEWLINE);
		    sb_text_fields.append("        new javax.microedition.lcdui.TextField(\"" + bOper.getName() + " "
			    + Helper.capitalizeFirst(parameter.getQName().getLocalPart()) + ":\", \"" + defValue + "\", 20, javax.microedition.lcdui.TextField.ANY);" + Helper.NEWLINE);
		    sb_add_text_fields.append("        mainForm.append(" + parmName + ");" + Helper.NEWLINE);
		    sb_input.append("                " + Helper.getJsr172StubDataType(te.getName()) + parm + "= "
			    + Helper.castStringToJsr172Primitive(parmName + ".getString()", Helper.getJsr172StubDataType(te.getName())) + ";" + Helper.NEWLINE);
		}
	    }
	    // One Command per operation, named by the operation's Java identifier plus "Command"; the
	    // handler matches it by reference.
	    sb_commands.append("    javax.microedition.lcdui.Command " + Utils.xmlNameToJava(bOper.getName()) + "Command =" + Helper.NEWLINE);
	    sb_commands.append("        new javax.microedition.lcdui.Command(\"" + bOper.getName() + "\", javax.microedition.lcdui.Command.SCREEN, 1);" + Helper.NEWLINE);
	    sb_add_commands.append("        mainForm.addCommand(" + Utils.xmlNameToJava(bOper.getName()) + "Command);" + Helper.NEWLINE);

	    String tmpOp = bOper.getName();
	    tmpOp = Utils.xmlNameToJava(tmpOp);
	    // Each operation adds its own independent if block rather than an else chain; each Command
	    // object is compared only with its own field.
	    sb_command_handlers.append("            if (c == " + tmpOp + "Command) {" + Helper.NEWLINE);
	    sb_command_handlers.append("                resultField.setLabel(\"" + bOper.getName() + " results\");" + Helper.NEWLINE);
	    sb_command_handlers.append("                resultField.setText(\"working...\");" + Helper.NEWLINE);
	    sb_command_handlers.append(sb_input.toString()); // Earlier generated input params
	    boolean returnValue = false;
	    boolean immResult = false;
	    String returnType = "Object";
	    TypeEntry refType = null;
	    // Without a return parameter, returnType stays "Object" and refType stays null, so no
	    // result variable or display code is generated.
	    if (params.returnParam != null)
	    {
		returnValue = true;
		refType = params.returnParam.getType();
		refType = Helper.getRefType(refType);
		immResult = Helper.isPredefinedType(refType);
		returnType = Helper.getJsr172StubDataType(refType.getName());
	    }
	    // In threaded mode, the handler builds an anonymous listener whose operationComplete shows
	    // the callback's result, and the listener is passed as the last stub argument, e.g.
	    // "stub.getQuote( parm0,listener );" or "stub.ping( listener );" with no inputs.
	    if (isThreaded)
	    {
		// The call goes through the generated listener callback
		sb_command_handlers.append("                " + listenerClassName + " listener = new " + listenerClassName + "()" + Helper.NEWLINE);
		sb_command_handlers.append("                {" + Helper.NEWLINE);
		sb_command_handlers.append("                \tpublic void operationComplete(java.lang.String operationName, java.lang.Object result)" + Helper.NEWLINE);
		sb_command_handlers.append("                \t{" + Helper.NEWLINE);
		if (refType != null)
		{
		    sb_command_handlers.append("                   " + getResultString(refType, "result") + Helper.NEWLINE);
		    sb_command_handlers.append("                   resultField.setText(resultString);" + Helper.NEWLINE);
		}
		sb_command_handlers.append("                \t}" + Helper.NEWLINE);
		sb_command_handlers.append("                };" + Helper.NEWLINE);
		sb_command_handlers.append("                stub." + tmpOp + "( " + (totalParams.length() > 0 ? totalParams.toString() + "," : "") + "listener );" + Helper.NEWLINE);
	    }
	    else
	    {
		// In synchronous mode, the call reads e.g. "QuoteResponse result =stub.getQuote( parm0
		// );", and the result is displayed right after it.
		sb_command_handlers.append("                ");
		if (returnValue)
		{
		    sb_command_handlers.append(returnType + " result =");
		}
		sb_command_handlers.append("stub." + tmpOp + "( " + totalParams.toString() + " );" + Helper.NEWLINE);
		if (refType != null)
		{
		    if (!immResult)
		    {
			sb_command_handlers.append("                " + getResultString(refType, "result") + Helper.NEWLINE);
		    }
		    else
		    {
			// A predefined result is turned into text by string concatenation, which also prints
			// "null" for a null object.
			sb_command_handlers.append("                String resultString=\"\"+result;" + Helper.NEWLINE);
		    }
		    sb_command_handlers.append("                resultField.setText(resultString);" + Helper.NEWLINE);
		}
	    }
	    sb_command_handlers.append("            }" + Helper.NEWLINE);
	}
	// Generated members appear in this order: form, text fields, commands, result item, stub
	// instance.
	pw.println("    javax.microedition.lcdui.Form mainForm =");
	pw.println("        new javax.microedition.lcdui.Form(\"Jsr172 Midlet Client\");");
	pw.println(sb_text_fields.toString() + sb_commands.toString() + "    javax.microedition.lcdui.StringItem resultField =");
	pw.println("        new javax.microedition.lcdui.StringItem(\"\", \"\");");
	pw.println("    " + baseName + "Stub stub =");
	pw.println("        new " + baseName + "Stub();");
	pw.println();
	// The generated constructor appends the text fields, then the commands, then the result item,
	// so results show last on the form; it registers the MIDlet itself as listener, matching
	// getImplementsText.
	pw.println("    public " + super.className + "() {");
	pw.println(sb_add_text_fields.toString() + sb_add_commands.toString()
		+ "        mainForm.append(resultField);");
	pw.println("//        stub.resultField = this.resultField;");
	pw.println("        mainForm.setCommandListener(this);");
	pw.println("    }");
	pw.println();
	pw.println("    public void startApp() {");
	pw.println("        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(mainForm);");
	pw.println("    }");
	pw.println();
	pw.println("    public void pauseApp() {");
	pw.println("    }");
	pw.println();
	pw.println("    public void destroyApp(boolean unconditional) {");
	pw.println("    }");
	pw.println();
	pw.println("    public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {");
	pw.println("        try {");
	pw.println("            System.out.println(\"Processing command action\");");
	// All handler branches share one try block, so any exception from conversion or the stub call
	// is shown in resultField with the label "Error:".
	pw.println(sb_command_handlers.toString() + "        } catch (Exception e) {");
	pw.println("            e.printStackTrace();");
	pw.println("            resultField.setLabel(\"Error:\");");
	pw.println("            resultField.setText(e.toString());");
	pw.println("        }");
	pw.println("    }");
	pw.println();
	pw.println("    // for me4se");
	pw.println("    public static void main(String[] argv) {");
	// The generated main constructs and starts the MIDlet only in non-threaded mode, where
	// baseName + "Midlet" equals the generated class name.
	if (!isThreaded)
	    pw.println("        new " + baseName + "Midlet().startApp();");
	pw.println("    }");
	pw.println();
    }

    /**
     * Generate a statement that declares resultString holding the text form of the given result variable.
     * 
     * @param te
     *            TypeEntry of the result.
     * @param resultName
     *            Name of the result variable.
     * 
     * @return String
     */
    String getResultString(TypeEntry te, String resultName)
    {
	// Default statement: null-safe toString of the result, used for base types and for complex
	// types without exactly one element.
	String result = "String resultString=(" + resultName + "!=null)? " + resultName + ".toString() : \"null\";";
	// A non-base type with exactly one contained element is shown through that element's getter,
	// e.g. element "price" in QuoteResponse gives "((QuoteResponse)result).getPrice();".
	if (!te.isBaseType())
	{
	    Node elementNode = te.getNode();
	    Vector subElements = SchemaUtils.getContainedElementDeclarations(elementNode, symbolTable);
	    if ((subElements != null) && (subElements.size() == 1))
	    {
		ElementDecl element = (ElementDecl) subElements.elementAt(0);
		TypeEntry type = element.getType();
		String methodPrefix = "get";
		// Only a type named exactly "boolean" gets the "is" getter prefix; other types, including
		// other boolean spellings, use "get".
		if (type.getName().equals("boolean"))
		{
		    methodPrefix = "is";
		}
		StringBuffer strBuff = new StringBuffer("String resultString= \"\"+ ((");
		strBuff.append(Helper.getJsr172StubDataType(te.getName()) + ")" + resultName + ").");
		strBuff.append(methodPrefix + Utils.capitalizeFirstChar(toLocalVar(element.getName())) + "();");
		result = strBuff.toString();
	    }
	}
	return result;
    }

    /**
     * Get a QName's unqualified local part, converted into a java identifier.
     * 
     * @param qName
     *            Entity for which a legal java identifier is to be found.
     * 
     * @return java.lang.String
     */
    protected String toLocalVar(QName qName)
    {
	// Only the local part is used, so the namespace of the QName never affects the identifier;
	// Axis JavaUtils converts it into a legal Java name.
	return JavaUtils.xmlNameToJava(qName.getLocalPart());
    }
}
