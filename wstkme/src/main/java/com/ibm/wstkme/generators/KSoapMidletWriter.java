/*
 * Generates the Java source of a MIDlet test client for one binding, built on the JavaClassWriter
 * class-writing steps. The header, extends and implements texts come from the small overrides, and
 * writeFileBody does the main work. For each binding operation it collects text fields, a command,
 * form-setup lines and a command handler into separate buffers, then prints them as fields, a
 * constructor, the MIDlet lifecycle methods, commandAction and a main method. The generated client
 * calls threaded methods on a companion stub named baseName plus "Stub" and passes that stub its
 * result field.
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

public class KSoapMidletWriter extends JavaClassWriter {

	protected BindingEntry bindingEntry = null;
	protected SymbolTable symbolTable = null;
	private String baseName = null;

	/**
	 * Constructor
	 */
	protected KSoapMidletWriter(
		Emitter emitter,
		BindingEntry entry,
		SymbolTable symbolTable) {
		// The generated class name is baseName plus "Midlet". The same baseName is kept so that
		// writeFileBody can name the companion stub class with the same prefix.
		super(
			emitter,
			Helper.constructName(entry, "_") + "Midlet",
			"midlet");
		this.baseName = Helper.constructName(entry, "_");
		this.bindingEntry = entry;
		this.symbolTable = symbolTable;

	} // ctor

	/**
	 * Create the header information for the class definition
	 */
	protected void writeHeaderComments(PrintWriter pw) {
		pw.println("/**");
		pw.println(" * " + this.baseName + "Midlet.java");
		pw.println(" * kSoap Midlet v.1.0");
		pw.println(" *");
		pw.println(" * Generated on " + new Date());
		pw.println(" * Based on WSDL at " + this.symbolTable.getWSDLURI());
		pw.println(" */");
		pw.println();

	} // writeHeaderComments

	/**
	 * Extend this class.
	 */
	protected String getExtendsText() {
		return "extends javax.microedition.midlet.MIDlet ";

	} // getExtendsText

	/**
	 * Implementing Interface
	 */
	protected String getImplementsText() {
		return "implements javax.microedition.lcdui.CommandListener ";

	} // getImplementsText

	/**
	 * Write the body of the file. This is every operation in the binding
	 * interface
	 */
	protected void writeFileBody(PrintWriter pw) throws IOException {

		// Five buffers hold each kind of output for all operations. The loop fills them in one
		// pass, and the printing afterwards puts each kind in its own place in the class.
		StringBuffer fields = new StringBuffer();
		StringBuffer commands = new StringBuffer();
		StringBuffer fieldsAddToMainForm = new StringBuffer();
		StringBuffer commandsAddToMainForm = new StringBuffer();
		StringBuffer commandActionHandler = new StringBuffer();

		// The static flag is cleared before the loop and read after it, so the
		// makeSingleElementVector helper is only written when something during this file's
		// generation sets the flag.
		Helper.useHelper =false;

		// iterate through the operations in the binding entry
		for (Iterator it = bindingEntry.getBinding().getBindingOperations().iterator();
			it.hasNext();
			) {

			BindingOperation bindingOperation = (BindingOperation)it.next();
			Parameters parameters = this.bindingEntry.getParameters(bindingOperation.getOperation());
			// the operation's Java name, as the stub's methods take it, for the generated members
			String operationName = Utils.xmlNameToJava(bindingOperation.getName());

			// for each parameter in this operation
			boolean pastFirst = false;
			StringBuffer parameterList = new StringBuffer();

			Vector parameterVec = parameters.list;
			for (int i = 0; i < parameterVec.size(); i++) {

				// Each parameter gets a text field, a form append line and one argument in the
				// stub call.
				Parameter p = (Parameter)parameterVec.elementAt(i);

				// A field name is the operation's Java name plus the capitalized Java name of the
				// parameter plus "Field". For example, operation add with parameter x gives addXField.
				fields.append("    javax.microedition.lcdui.TextField ");
				fields.append(operationName);
				fields.append(Helper.capitalizeFirst(Utils.xmlNameToJava(p.getName())));
				fields.append("Field =" + Helper.NEWLINE);
				fields.append("        new javax.microedition.lcdui.TextField(\"");
				// The label uses the raw WSDL names while the identifier uses the Java names, so
				// the user sees names as the service declares them.
				fields.append(bindingOperation.getName());
				fields.append(" ");
				fields.append(Helper.capitalizeFirst(p.getName()));
				fields.append(":\", \"\", 20, javax.microedition.lcdui.TextField.ANY);" + Helper.NEWLINE);

				fieldsAddToMainForm.append("        mainForm.append(");
				fieldsAddToMainForm.append(operationName);
				fieldsAddToMainForm.append(Helper.capitalizeFirst(Utils.xmlNameToJava(p.getName())));
				fieldsAddToMainForm.append("Field);" + Helper.NEWLINE);

				String valueToUse =
					operationName
						+ Helper.capitalizeFirst(Utils.xmlNameToJava(p.getName()))
						+ "Field.getString()";

				// Handle the " separate value with a comma" sort of issue.
				if (!pastFirst) {
					pastFirst = true;
				} else {
					parameterList.append(", ");
				}

				// The text field's string is wrapped by the helper into an expression of the
				// parameter's type. The pastFirst flag above keeps commas between arguments only,
				// so parameters x and y give "cx, cy".
				parameterList.append(Helper.castStringToKSoapPrimitive(valueToUse, p.getType().getName()));
				
			}

			commands.append("    javax.microedition.lcdui.Command ");
			commands.append(operationName);
			commands.append("Command =" + Helper.NEWLINE);
			commands.append("        new javax.microedition.lcdui.Command(\"");
			commands.append(bindingOperation.getName());
			commands.append("\", javax.microedition.lcdui.Command.SCREEN, 1);" + Helper.NEWLINE);

			commandsAddToMainForm.append("        mainForm.addCommand(");
			commandsAddToMainForm.append(operationName);
			commandsAddToMainForm.append("Command);" + Helper.NEWLINE);

			// Handlers are written as separate if blocks rather than an else-if chain. Each one
			// compares the command c with its own operation's command.
			commandActionHandler.append("            if (c == ");
			commandActionHandler.append(operationName);
			commandActionHandler.append("Command) {" + Helper.NEWLINE);

			// An operation with no parameters gets an empty parameterList, and its handler sets
			// the result text to "void" before calling the stub.
			if (parameterList.length() == 0) {
				commandActionHandler.append("                resultField.setText(\"void\");" + Helper.NEWLINE);
			}

			commandActionHandler.append("                resultField.setLabel(\"");
			commandActionHandler.append(bindingOperation.getName());
			commandActionHandler.append(" results\");" + Helper.NEWLINE);

			// The stub method called is "threaded" plus the capitalized Java name of the operation.
			// For example, add becomes threadedAdd.
			commandActionHandler.append("                stub.threaded");
			commandActionHandler.append(Helper.capitalizeFirst(operationName));
			commandActionHandler.append("(");
			commandActionHandler.append(parameterList.toString());
			commandActionHandler.append(");" + Helper.NEWLINE);

			commandActionHandler.append("            }" + Helper.NEWLINE);
		}

		pw.println("    javax.microedition.lcdui.Form mainForm =");
		pw.println("        new javax.microedition.lcdui.Form(\"KSoap Midlet Client\");");
		// Text fields and commands are declared before resultField, and the stub is declared after
		// it. All of them are instance-field initializers, so they exist before the constructor
		// body runs.
		pw.println(fields.toString() + commands.toString()
			+ "    javax.microedition.lcdui.StringItem resultField =");
		pw.println("        new javax.microedition.lcdui.StringItem(\"\", \"\");");
		pw.println("    " + this.baseName + "Stub stub =");
		pw.println("        new " + this.baseName + "Stub();");

		pw.println();

		pw.println("    public " + super.className + "() {");
		// The constructor appends every text field, then every command, then resultField last, so
		// the result area sits below all inputs.
		pw.println(
			fieldsAddToMainForm.toString()
				+ commandsAddToMainForm.toString()
				+ "        mainForm.append(resultField);");
		// The stub receives a reference to the same StringItem the form shows. This lets it put
		// results where the user can see them.
		pw.println("        stub.resultField = this.resultField;");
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

		// The handler blocks sit inside one try, so any exception from a stub call is shown in
		// resultField with the label "Error:".
		pw.println(commandActionHandler.toString() + "        } catch (Exception e) {");
		pw.println("            e.printStackTrace();");
		pw.println("            resultField.setLabel(\"Error:\");");
		pw.println("            resultField.setText(e.toString());");
		pw.println("        }");

		pw.println("    }");
		pw.println();

		// support for the me4se emulator
		pw.println("    // for me4se");
		pw.println("    public static void main(String[] argv) {");
		// The main method builds the MIDlet and calls startApp directly, without the device's
		// MIDlet lifecycle.
		pw.println("        new " + this.baseName + "Midlet().startApp();");
		pw.println("    }");
		pw.println();

		if (Helper.useHelper) {
			// helper method
			pw.println("    // helper method");
			pw.println("    private java.util.Vector makeSingleElementVector(java.lang.Object obj) {");
			pw.println("        java.util.Vector result = new java.util.Vector();");
			pw.println("        result.addElement(obj);");
			pw.println("        return result;");
			pw.println("    }");
			pw.println();
		}

	} // writeFileBody

} // class KSoapMidletWriter
