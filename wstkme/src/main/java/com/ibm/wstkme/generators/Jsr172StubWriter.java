/*
 * Generates the Java source of a JSR-172 client stub for one WSDL binding, as an Axis
 * JavaClassWriter whose base class calls the write methods below in order: package and imports,
 * header comment, class declaration with the implements text, then the body. writeFileBody first
 * writes the shared stub members, then one method per binding operation through writeOperation.
 * While it runs, writeOperation records array types needing (de)serializer helpers and gathers
 * every parameter and result into floatDoubleParameters. The helpers and the float and double
 * methods are written from those collections after all operations, so the operations must be
 * written first. Operations that are not document style abort generation with an IOException.
 */
package com.ibm.wstkme.generators;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.BindingOperation;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaBindingWriter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;

public class Jsr172StubWriter extends JavaClassWriter {
    /**
     * Supplies the operations, their parameters and the implemented interface name for every
     * generated method.
     */
    private BindingEntry bindingEntry = null;
    /**
     * Used for the WSDL URI in the header, the default endpoint, wrapped-style detection and
     * operation QNames.
     */
    private SymbolTable symbolTable = null;
    private String baseName = null;
    /**
     * When set true before writing, writeCommon also declares a public resultField StringItem in
     * the stub; it defaults to false.
     */
    public boolean makeThreaded = false;
    /**
     * Reset for each operation; true in wrapped mode or when an unwrapped operation has more than
     * one parameter, in which case the inputs travel as an Object[] and are described by an
     * Element array.
     */
    private boolean inputComplex = false;
    /**
     * Unlike inputComplex this is not reset at the start of each operation: it becomes true only
     * in wrapped mode and is cleared for operations with no outputs.
     */
    private boolean outputComplex = false;
    /**
     * Copied from symbolTable.isWrapped() in the constructor and fixed for the whole stub.
     */
    private boolean unwrap = false;
    /**
     * Array TypeEntries whose serialize helper must be written; filled while parameter expressions
     * are built and read by generateArraySerializers.
     */
    private List    arraySerializers = new ArrayList();
    /**
     * Array TypeEntries returned by some operation; each gets one private deserializer method
     * written after the operations.
     */
    private List    arrayDeserializers = new ArrayList();
    // the parameters and results of all operations, whose float and double parse and convert
    // methods are written once per stub
    private Parameters floatDoubleParameters = new Parameters();

    /**
     * Class name and baseName share the same construction, so the generated class is baseName +
     * "Stub" and the file is baseName + "Stub.java".
     */
    protected Jsr172StubWriter(Emitter emitter,
                              BindingEntry bindingEntry,
                              SymbolTable symbolTable) {
        super(emitter, Helper.constructName(bindingEntry, "_") + "Stub", "stub");
        this.bindingEntry = bindingEntry;
        this.symbolTable = symbolTable;
        this.baseName = Helper.constructName(bindingEntry, "_");
	      // Publishes the generated file name as a tagged string in the JVM system properties
	      // under the key StubWriterFile, where other code in the same process can read it; each
	      // new writer replaces the previous value.
	      System.getProperties().put("StubWriterFile", "<StubWriter>file=" + baseName + "Stub.java" + "</StubWriter>");
        unwrap = symbolTable.isWrapped();
    } // ctor


    /**
     * List the classes we are using.
     */
    protected void writePackage(PrintWriter pw) throws IOException {
        // The base class writes the package line first; the added imports let the generated code
        // use the short names Type, Element, ComplexType and Operation.
        super.writePackage(pw);
        pw.println("import javax.microedition.xml.rpc.Type;");
        pw.println("import javax.microedition.xml.rpc.Element;");
        pw.println("import javax.microedition.xml.rpc.ComplexType;");
        pw.println("import javax.microedition.xml.rpc.Operation;");
        pw.println();
    } // writePackage


    protected  void writeHeaderComments(PrintWriter pw) {
        pw.println("/**");
        pw.println(" * " + baseName + "Stub.java");
        pw.println(" * Stub v.1.0");
        pw.println(" *");
        // The current time is embedded, so regenerating from the same WSDL never yields
        // byte-identical output.
        pw.println(" * Generated on " + new Date());
        pw.println(" * Based on WSDL at " + symbolTable.getWSDLURI());
        pw.println(" */");
        pw.println();
    } // writeHeaderComments


    protected String getImplementsText() {
        // The interface name is read from a dynamic variable on the binding entry that
        // JavaBindingWriter stores; it must be set before this stub is written.
        String ifaceName = (String) bindingEntry.getDynamicVar(JavaBindingWriter.INTERFACE_NAME);
        // Every stub implements javax.xml.rpc.Stub, which requires the _setProperty and
        // _getProperty methods written by writeCommon.
        return "implements javax.xml.rpc.Stub, " + ifaceName;
    } // getImplementsText

    /**
     * Write the stub body: common members, one method per operation and the
     * array (de)serializer helpers.
     */
    protected void writeFileBody(PrintWriter pw) throws IOException {
        // Written first because every operation method uses typeMap, properties and
        // setPropertiesOnOperation.
        writeCommon(pw);

        // Get the list of operations
        List operations = bindingEntry.getBinding().getBindingOperations();

        // make the code for each operation in this WSDL binding
        for (int i = 0; i < operations.size(); i++) {
            BindingOperation operation = (BindingOperation) operations.get(i);
            // Each call also appends to arraySerializers, arrayDeserializers and
            // floatDoubleParameters, which the steps after the loop consume.
            writeOperation(pw, operation);
        }
        // write out (if neccessary) the (de)serialize methods for array of complex types
        generateArrayDeserializers(pw);
        // These run after the loop because the lists are only complete once every operation has
        // been written; each list holds a type once, so no helper is written twice.
        generateArraySerializers(pw);
        // Deal with Methods for parsing Float and Doubles
        Jsr172StubWriter.doFloatDoubleMethods(pw, floatDoubleParameters);
    }

    // write the stub properties and the property access methods
    protected void writeCommon(PrintWriter pw) {
        pw.println();
        if (makeThreaded)
          pw.println("    public javax.microedition.lcdui.StringItem resultField = null;");
        // typeMap is an instance Hashtable, so the cached Element descriptions are shared by all
        // calls on one stub object but rebuilt for each new stub.
        pw.println("    public javax.microedition.xml.rpc.Operation operation = null;");
        pw.println("    public java.util.Hashtable typeMap = new java.util.Hashtable();");
        
        // Stub properties
        pw.println("    public java.util.Hashtable properties = new java.util.Hashtable(); {");
        // The instance initializer seeds the endpoint with the default address from the WSDL; the
        // username, password and session lines are written commented out for the user to enable.
        pw.println("        properties.put(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, \"" + Helper.getDefaultEndpoint(symbolTable) + "\");");
        pw.println("//        properties.put(javax.xml.rpc.Stub.USERNAME_PROPERTY, \"\");");
        pw.println("//        properties.put(javax.xml.rpc.Stub.PASSWORD_PROPERTY, \"\");");
        pw.println("//        properties.put(javax.xml.rpc.Stub.SESSION_MAINTAIN_PROPERTY, new java.lang.Boolean(true));");
        pw.println("    }");
        // A static initializer: the names are added once, not again by every stub instance.
        pw.println("    public static java.util.Vector propertyNames = new java.util.Vector(); static {");
        pw.println("        propertyNames.addElement(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY);");
        pw.println("        propertyNames.addElement(javax.xml.rpc.Stub.USERNAME_PROPERTY);");
        pw.println("        propertyNames.addElement(javax.xml.rpc.Stub.PASSWORD_PROPERTY);");
        pw.println("        propertyNames.addElement(javax.xml.rpc.Stub.SESSION_MAINTAIN_PROPERTY);");
        pw.println("    }");
        
        pw.println();
        // Only the four names in propertyNames are accepted; any other name throws JAXRPCException
        // in both the setter and the getter.
        pw.println("    public void _setProperty(java.lang.String name, java.lang.Object value) throws javax.xml.rpc.JAXRPCException {");
        pw.println("        if (!propertyNames.contains(name))");
        pw.println("            throw new javax.xml.rpc.JAXRPCException(\"property not supported: \" + name);");
        pw.println("        properties.put(name, value);");
        pw.println("    }");
        pw.println();
        pw.println("    public java.lang.Object _getProperty(java.lang.String name) throws javax.xml.rpc.JAXRPCException {");
        pw.println("        if (!propertyNames.contains(name))");
        pw.println("            throw new javax.xml.rpc.JAXRPCException(\"property not supported: \" + name);");
        pw.println("        return properties.get(name);");
        pw.println("    }");
        pw.println();
        // Runs before each invocation, so a property changed with _setProperty applies from the
        // next call on; the session-maintain value must be a Boolean and all others Strings, or
        // the casts throw ClassCastException at call time.
        pw.println("    private void setPropertiesOnOperation(javax.microedition.xml.rpc.Operation operation) throws javax.xml.rpc.JAXRPCException {");
        pw.println("        java.util.Enumeration iterator = properties.keys();");
        pw.println("        while (iterator.hasMoreElements()) {");
        pw.println("        	java.lang.String s = (java.lang.String) iterator.nextElement();");
        pw.println("        	if ( s.equals(javax.xml.rpc.Stub.SESSION_MAINTAIN_PROPERTY)) {");
        pw.println("        	   operation.setProperty(s, ((java.lang.Boolean)properties.get(s)).toString());");      
        pw.println("        	} else { ");
        pw.println("	           operation.setProperty(s, (java.lang.String) properties.get(s));");
        pw.println("            }");
        pw.println("        }");
        pw.println("    }");       
    }

    // write the bindings for this operation (if it matches this bindingEntry)
    protected void writeOperation(PrintWriter pw, BindingOperation operation) throws IOException {
        // Collects the generated statements that build the Element descriptions; they are printed
        // only in the cache-miss branch of the generated method.
        StringBuffer typeMapping = new StringBuffer();
        Parameters parameters = bindingEntry.getParameters(operation.getOperation());
        String soapAction = Helper.getSoapActionFromOperation(operation);
        // This operation QName becomes the first argument of Operation.newInstance in the
        // generated code.
        QName qName = org.apache.axis.wsdl.toJava.Utils.getOperationQName(operation, bindingEntry, symbolTable);

        // write comment
        writeComment(pw, operation.getDocumentationElement());

        // Check that Parameter Style is Document Literal
        boolean docStyle = Helper.isDocumentStyle(operation, bindingEntry);
        // A single non-document operation stops generation of the whole stub, not just this
        // method.
        if (!docStyle)
          throw new java.io.IOException("WSDL is not Document Literal");

        // The input element QName is the element name of the first input part.
        // If that part is declared by type instead, the QName of the first
        // parameter is used.
        boolean useParQname = false;
        // Only the first value yielded by the parts map's iterator is examined; other parts do not
        // affect the element QName.
        Map inputPartsMap = operation.getOperation().getInput().getMessage().getParts();
        QName inputQName = null;
        Collection inputCollection = null;
        Part inputPart = null;
        if (inputPartsMap != null) {
          inputCollection = inputPartsMap.values();
          if ( ! inputCollection.isEmpty()) {
            inputPart = (Part) inputCollection.iterator().next();
            if (inputPart != null) {
              inputQName = inputPart.getElementName();
              // A part declared by type rather than element defers the QName choice to the first
              // parameter inside the loop below.
              if (inputQName == null && inputPart.getTypeName() != null) {
                useParQname = true;
              }
            }
          }
        }

        // The output element QName is the element name of the first output
        // part.  If that part is declared by type instead, the QName of the
        // return parameter is used.
        boolean useReturnQname = false;
        // A one-way operation has no output.
        Map outputPartsMap = operation.getOperation().getOutput() == null ? null : operation.getOperation().getOutput().getMessage().getParts();
        // Stays null for a one-way operation or an output message without parts, so no output
        // Element is declared for it.
        QName outputQName = null;
        Collection outputCollection = null;
        Part outputPart = null;
        if (outputPartsMap != null) {
          outputCollection = outputPartsMap.values();
          if ( ! outputCollection.isEmpty()) {
            outputPart = (Part) outputCollection.iterator().next();
            if (outputPart != null) {
              outputQName = outputPart.getElementName();
              if (outputQName == null && outputPart.getTypeName() != null) {
                useReturnQname = true;
              }
            }
          }
        }

        // start to write Stubfile
        StringBuffer prepareCall = new StringBuffer();
        // Overwritten for each parameter, so after the loop it reflects the last parameter and is
        // what generateOperationElements sees for the input element.
        boolean inputBasic = false;
        StringBuffer inputList = new StringBuffer();
        // Example: parameters a and b give inputList "T1 _a, T2 _b", where each T comes from
        // Helper.getJsr172StubDataType.
        boolean addComma = false;
        inputComplex = false;

        // if Parameter-Style *wrapped*:
        //     complex
        // else:
        //     complex if more than one parameter
        if (unwrap == true) {
          // Wrapped mode always passes an Object[] even for one parameter, matching the single
          // wrapper element.
          inputComplex = true;
        } else if (parameters.list.size() > 1) {
          // Unwrapped with several parameters: the message QNames replace the part element names;
          // the loop below can still override inputQName when useParQname is set.
          inputComplex = true;

          // use the message QNames for the complex input and output elements
          Message outputMessage = operation.getOperation().getOutput() == null ? null : operation.getOperation().getOutput().getMessage();
          outputQName = outputMessage == null ? null : outputMessage.getQName();
          Message inputMessage = operation.getOperation().getInput().getMessage();
          inputQName = inputMessage.getQName();
        }

        // write the input parameter for this operation

        if (inputComplex) {
          // This array literal is closed after the parameter loop; with zero parameters the
          // generated statement is "Object[] inputObjects = new Object[] {null };".
          prepareCall.append("          Object[] inputObjects = new Object[] {");
          if (parameters.list.size() < 1)
            prepareCall.append("null");
        } else {
          prepareCall.append("          Object inputObjects = ");
          if (parameters.list.size() < 1)
             prepareCall.append("null;");
        }


        // more than one output parameter is not supported
        if (parameters.outputs > 1) {
          // Checked before any parameter is written, so the exception leaves no partial method in
          // this operation's output.
          throw new java.io.IOException("More than one output parameter. Please clear the \"Generate Minimum Classes\" checkbox");
        }

        // inout parameters only get a warning comment in the generated code
        if (parameters.inouts > 0) {
          // The banner is emitted as a comment inside the generated method's cache-miss block, not
          // as an error; generation continues.
          typeMapping.append("/************************************************************/" + Helper.NEWLINE);
          typeMapping.append("/************************************************************/" + Helper.NEWLINE);
          typeMapping.append("/************************************************************/" + Helper.NEWLINE);
          typeMapping.append("/*          InOut Parameters is are not supported             */" + Helper.NEWLINE);
          typeMapping.append("/************************************************************/" + Helper.NEWLINE);
          typeMapping.append("/************************************************************/" + Helper.NEWLINE);
          typeMapping.append("/************************************************************/" + Helper.NEWLINE);
        }

        // Write the input Parameter List and declare and initialize the Element variables
        for (int i = 0; i  < parameters.list.size(); i++) {
          Parameter parameter = (Parameter) parameters.list.get(i);
          String stEnd = "";

          // Write parameters seperated by comma
          if (addComma) {
            inputList.append(", ");
            // stEnd puts the separating comma before every value after the first in prepareCall,
            // mirroring the ", " added to inputList.
            stEnd = ",";
          } else
            addComma = true;

          // The "_" prefix and xmlNameToJava conversion match getObjectConstructor, so the
          // generated value expression refers to this same argument name.
          inputList.append(Helper.getJsr172StubDataType(parameter.getType().getName()) + " _" + org.apache.axis.wsdl.toJava.Utils.xmlNameToJava(parameter.getName()));

          TypeEntry te = parameter.getType();
          te = Helper.getRefType(te);

          // Create Elements with Child elements from complex types and arrays
          boolean isComplexCase = Helper.isComplexCase(te);

          // -1 describes a standalone element; in complex mode size is the slot index i in the
          // inputTypes array, e.g. the second parameter fills inputTypes[1].
          int size = -1;
          inputBasic = Helper.isPredefinedType(te);
          boolean needType = true;

          // get the parameter QName from the part list
          QName pQName = parameter.getQName();
          // Only the first parameter's QName can stand in for a type-declared input part.
          if (useParQname && (i == 0)) {
            inputQName = pQName;
          }

          // write Element for this parameter
          if (inputBasic)
            needType = false;
          // A complex input describes each parameter as an element of the inputTypes array, so no
          // separate Type is needed even for a predefined parameter.
          if (inputComplex) {
            inputBasic = false;
            size = i;
            needType = false;
          }
          typeMapping.append(Helper.NEWLINE);
          typeMapping.append(Helper.typeEntryToElement(te, pQName, "inputTypes", true, size, needType, isComplexCase));

          // Complex values get an extra Object[] wrapper, e.g. " , new Object [] { ((_p != null) ?
          // _p.serialize() : null)} " for a bean parameter after the first.
          if (isComplexCase)
            prepareCall.append(" " + stEnd + " new Object [] { " + getObjectConstructor(parameter) + "} ");
          else
            prepareCall.append(" " + stEnd + getObjectConstructor(parameter));

        } // for parameters

        // Closes the Object[] literal opened above, or ends the single-value statement.
        if (inputComplex)
          prepareCall.append("          };");
        else
          prepareCall.append(";");

        // write the output parameter for this operation
        boolean outComplexCase = true;
        boolean outputBasic = false;

        // In wrapped mode the reply is always read as an array of elements.
        if (unwrap == true) {
          outputComplex = true;
        }

        // Because more than one output was rejected above, allOuts exceeds 1 only with inout
        // parameters; then no output element is described here and outputQName keeps its
        // part-derived value.
        int allOuts = parameters.outputs + parameters.inouts;
        if (allOuts > 0) {
          if (allOuts == 1) {
            if (parameters.returnParam != null) {
              TypeEntry te = parameters.returnParam.getType();
              te = Helper.getRefType(te);
              outputBasic = Helper.isPredefinedType(te);
              outComplexCase = Helper.isComplexCase(te);
              boolean needType = true;
              if (outputBasic)
                  needType = false;
              QName outPQName = parameters.returnParam.getQName();
              if (useReturnQname) {
                outputQName = outPQName;
              }
              int size = -1;
              // Wrapped replies place the return value in slot 0 of outTypes, so the result
              // element is written as a child rather than as a standalone type.
              if (unwrap == true) {
                outputComplex = true;
                outputBasic = false;
                size = 0;
                needType = false;
              }

              typeMapping.append(Helper.NEWLINE);
              typeMapping.append(Helper.typeEntryToElement(te, outPQName, "outTypes", true, size, needType, outComplexCase));
            } else {
              // One output that is not a return value gets no output element.
              outputQName = null;
            }
          } // allOuts == 1
        } else {
          // With no outputs the generated call just uses invoke's result directly and the method
          // returns nothing.
          outComplexCase = false;
          outputComplex = false;
          outputQName = null;
        }

        String inputComplexName = null;

        // create the operation Elements and add them to the Hashtable for caching later on
        if (inputQName != null) {
          typeMapping.append(Helper.NEWLINE);
          // The parameter count is passed as the element array size; generateOperationElements
          // returns an empty string when inputBasic is true or the QName is null.
          typeMapping.append(generateOperationElements(inputQName, "inputTypes", inputBasic, parameters.list.size(), inputComplex));
        }

        if (outputQName != null) {
          typeMapping.append(Helper.NEWLINE);
          typeMapping.append(generateOperationElements(outputQName, "outTypes", outputBasic, 1, outputComplex));
        }

        typeMapping.append(Helper.NEWLINE);

        // The put statements sit inside the cache-miss block, so the elements are built on the
        // first call and afterwards fetched from typeMap under their variable names.
        if (inputQName != null)
          typeMapping.append("          typeMap.put( \"" + Helper.toElemName(inputQName) + "\" , " + Helper.toElemName(inputQName) + ");" + Helper.NEWLINE);
        if (outputQName != null)
          typeMapping.append("          typeMap.put( \"" + Helper.toElemName(outputQName) + "\" , " + Helper.toElemName(outputQName) + ");" + Helper.NEWLINE);

        // get the return type(s) for this operation
        if (parameters.returnParam == null) {
            pw.print("    public void ");
        }
        else {
            pw.print("    public " + Helper.getJsr172StubDataType(parameters.returnParam.getType().getName()) + " ");
        }

        // Write the operation name
        String operationName = operation.getName();
        operationName = org.apache.axis.wsdl.toJava.Utils.xmlNameToJava(operationName);
        pw.print(operationName);
        // Every generated method declares RemoteException and JAXRPCException regardless of the
        // operation's faults.
        pw.println("(" + inputList.toString() + ") throws java.rmi.RemoteException, javax.xml.rpc.JAXRPCException");

        // write body
        pw.println("    " + "{");

        // write Element definitions
        if (inputQName != null) {
          // The Element array is sized to the parameter count so typeEntryToElement can fill slots
          // 0 to n-1.
          if (inputComplex)
            pw.println("        Element[] inputTypes = new Element[" + parameters.list.size() + "];" + Helper.NEWLINE);
          else
            pw.println("        Type inputTypes;");
          pw.println("        Element "+ Helper.toElemName(inputQName) + "= null;");
        }
        if (outputQName != null) {
          if (outputComplex)
            pw.println("        Element[] outTypes = new Element[1];");
          else
            pw.println("        Type outTypes;");
          pw.println("        Element "+ Helper.toElemName(outputQName) + " = null;");
        }

        // use cached Element typs
        if (inputQName != null) {
          // The cache test is keyed on the input element only; on a hit the output element is
          // fetched without its own test, which relies on both being put into typeMap in the same
          // block.
          pw.println("        if (typeMap.containsKey( \"" + Helper.toElemName(inputQName) + "\" ) ) {");
          pw.println("           " + Helper.toElemName(inputQName) + " = (Element)typeMap.get( \"" + Helper.toElemName(inputQName) + "\"); ");
          if (outputQName != null) {
            pw.println("           " + Helper.toElemName(outputQName) + " = (Element)typeMap.get( \"" + Helper.toElemName(outputQName) + "\"); ");
          }
          pw.println("        } else {");
          // Printing the StringBuffer writes its accumulated statements as the cache-miss branch.
          pw.println(typeMapping);
          pw.println("        }");
        } else {
          // Without an input element the cache test is keyed on the output element instead.
          if (outputQName != null) {
            pw.println("        if (typeMap.containsKey( \"" + Helper.toElemName(outputQName) + "\" ) ) {");
            pw.println("           " + Helper.toElemName(outputQName) + " = (Element)typeMap.get( \"" + Helper.toElemName(outputQName) + "\"); ");
            pw.println("        } else {");
            pw.println(typeMapping);
            pw.println("        }");
          }
        }

        // declare the operation QName
        pw.println("        " + Helper.getNewQName(qName) + Helper.NEWLINE);
        pw.println(prepareCall.toString());

        // Both Element variables are the ones declared and filled above, from the cache or freshly
        // built.
        pw.println("        Operation operation = Operation.newInstance(" +
                   Helper.toConstant(qName) + ", " +
                   Helper.toElemName(inputQName) + ", " + Helper.toElemName(outputQName) + ");");
        pw.println("        " + "setPropertiesOnOperation(operation);" + Helper.NEWLINE);
        // The SOAP action property is set only when the binding gives a non-empty action.
        if (soapAction != null && soapAction.length() > 0)
         pw.println("        " + "operation.setProperty(Operation.SOAPACTION_URI_PROPERTY, \"" + soapAction + "\");" + Helper.NEWLINE);

       /***********************************************************************
        * Check if the output parameter is complex or simple type and cast the
        * return value to these types.  Deserialize the objects if we have a
        * complex type.  Arrays in the return value are also be handled.
        *
        **********************************************************************/

        if (outputComplex) {
          // A complex reply holding a complex value is nested twice: for a wrapped reply
          // {{beanData}} the generated code takes element [0] of element [0].
          if (outComplexCase) {
            pw.println("        Object[] returnObjectArray = (Object[])operation.invoke(inputObjects);");
            pw.println("        Object returnObject = ((Object[])(returnObjectArray[0]))[0];");
          } else {
            pw.println("        Object[] returnObjectArray = (Object[])operation.invoke(inputObjects);");
            pw.println("        Object returnObject = returnObjectArray[0];");
          }
        } else {
          if (outComplexCase) {
            pw.println("        Object[] returnObjectArray = (Object[])operation.invoke(inputObjects);");
            pw.println("        Object returnObject = returnObjectArray[0];");
          } else {
            // A simple reply is used exactly as invoke returns it, without any array unwrapping.
            pw.println("        Object returnObject = operation.invoke(inputObjects);");
          }
        }

       if (parameters.returnParam != null) {
         TypeEntry te = parameters.returnParam.getType();
         te = Helper.getRefType(te);

         // if basic type dont need deserializer Methods
         if (Helper.isPredefinedType(te)) {
           // Predefined results need no deserializer; Helper.castToReturnValue supplies the cast
           // text.
           pw.println("        return " + Helper.castToReturnValue(parameters.returnParam.getType().getName()) + ";");
         }
         else {
           pw.println("        " + te.getName() + " result = null;");
           String dims = te.getDimensions();
           // An array result registers its type so one private deserializer method is written
           // after all operations, and the call uses the name Helper.getDeserializerMethodName
           // gives.
           if ((dims != null) && (dims.length() != 0)) {
             addToList(arrayDeserializers, te);
             pw.println("        result = " + Helper.getDeserializerMethodName(te) + "( returnObject );");
           } else {
             // A null reply leaves result null rather than producing an empty object.
             pw.println("        if (returnObject != null) {");
             pw.println("           result = new " + te.getName() + "();");
             pw.println("           result.deserialize( returnObject );");
             pw.println("        }");
           }
           pw.println("        return result;");
         } // else
       } // if
       pw.println("    }");  // finish method
       pw.println();
       // Collected for the float and double methods written after all operations
       floatDoubleParameters.list.addAll(parameters.list);
       if (parameters.returnParam != null)
         floatDoubleParameters.list.add(parameters.returnParam);
    } // writeOperation


    // write the deserialize methods for array of complex types
    protected void  generateArrayDeserializers(PrintWriter pw) {
      // One private method is written per distinct array type recorded by writeOperation.
      Iterator iter = arrayDeserializers.iterator();
      while (iter.hasNext()) {
        TypeEntry te = (TypeEntry) iter.next();
        // The element type name is the text before the first '[', e.g. "Foo[]" gives "Foo".
        String targetType = te.getName().substring(0, te.getName().indexOf('['));
        pw.println();
        pw.println("   private " + te.getName() + " " + Helper.getDeserializerMethodName(te) + "( Object obj )");
        pw.println("   {");
        pw.println("      Object[] objs = (Object[])obj;");
        pw.println("      " + te.getName() +  " result = null;");
        pw.println("      if (objs != null) {");
        pw.println("         result = new " + targetType + "[ objs.length ];");
        pw.println("         for (int i = 0; i < objs.length; i++ ) {");
        pw.println("            if (objs[i] != null) {");
        // Each non-null entry is rebuilt from its own Object[] through the element type's
        // deserialize method; null entries stay null.
        pw.println("               result[i] = new " + targetType + "();");
        pw.println("               result[i].deserialize( (Object[])objs[ i ] );");
        pw.println("            }");
        pw.println("         }");
        pw.println("      }");
        pw.println("      return result;");
        pw.println("   }");
        pw.println();
      }
    }

    // write the serialize methods for array of complex types
    protected void  generateArraySerializers(PrintWriter pw) {
      Iterator iter = arraySerializers.iterator();
      while (iter.hasNext()) {
        TypeEntry te = (TypeEntry) iter.next();
        String targetType = te.getName().substring(0, te.getName().indexOf('['));

        pw.println();
        // All helpers are named serialize and differ only by parameter type, so the call
        // "serialize( _x )" from getObjectConstructor resolves by overloading.
        pw.println("   private Object[] serialize( " + targetType + "[] obj ) throws javax.xml.rpc.JAXRPCException");
        pw.println("   {");
        pw.println("        Object[] data = null;");
        pw.println("        if (obj != null) {");
        pw.println("           data = new Object[ obj.length ];");
        pw.println("           for (int i = 0; i < obj.length; i++ ) {");
        pw.println("              if (obj[ i ] != null) {");
        // Each non-null element contributes its own serialize() result; a null array yields null
        // data.
        pw.println("        	      data[ i ] = obj[i].serialize();");
        pw.println("              }");
        pw.println("           }");
        pw.println("        }");
        pw.println("        return data;");
        pw.println("   }");
        pw.println();
        }
    }

    // Generate the objectconstructors for passed parameters and deal with complex types and Arrays
    protected String getObjectConstructor(Parameter parameter) {
        // Returns source text of an expression converting the named argument into the object
        // passed to Operation.invoke.
        TypeEntry te = parameter.getType();
        te = Helper.getRefType(te);
        String type = te.getName();
        StringBuffer result = new StringBuffer(200);
        String parmName = "_" + org.apache.axis.wsdl.toJava.Utils.xmlNameToJava(parameter.getName());
        // if (SimpleType)
        if (Helper.isPredefinedType(te)) {
          // Predefined types are converted by Helper.castPrimitiveToObject on the underscored
          // argument name.
          result.append(Helper.castPrimitiveToObject(parmName, type));
        } else {
          // Complex Type
          String dims = te.getDimensions();
          // IF (ARRAY OF COMPLEX TYPE)
          if ((dims != null) && (dims.length() != 0)) {
             // serialize through the generated array serializer method
             addToList(arraySerializers, te);
             // Registering the type here ensures the matching serialize overload is written at the
             // end of the stub.
             result.append("serialize( " + parmName + " )" );
          } else {
              // Single complex values are serialized null-safely, e.g. "((_p != null) ?
              // _p.serialize() : null)".
              result.append("((" + parmName + " != null) ? "+ parmName + ".serialize() : null)");
          }
        }
        return result.toString();
    }



    //
    // Generate the ValueType constructors for parameters and
    // deal with complex types
    //
    protected String getValueTypeConstructor(Parameter parameter) {
        // Builds text for a ValueType construction of the parameter's name, its value type and its
        // value; unlike getObjectConstructor it does not resolve the type through
        // Helper.getRefType.
        TypeEntry te = parameter.getType();
        String type = te.getName();
        StringBuffer result = new StringBuffer(200);

        result.append("new javax.microedition.xml.rpc.ValueType( ");
        result.append("new javax.xml.namespace.QName(\"");
        result.append(parameter.getName());
        result.append("\"), ");
        result.append(Helper.typeToValueType(te));
        result.append(", ");

        String parmName = "_" + org.apache.axis.wsdl.toJava.Utils.xmlNameToJava(parameter.getName());
        // Simple Type
        if (Helper.isPredefinedType(te)) {
          // Per useArray, scalars and int, short, long, boolean or byte arrays are boxed into an
          // Object[]; other predefined arrays are passed as the argument itself.
          if (useArray(type))
            result.append("new Object[] { " + Helper.castPrimitiveToObject(parmName, type) + " }");
          else
            result.append(parmName);
        } else {
          // Complex Type
          String dims = te.getDimensions();
          // IF (ARRAY OF COMPLEX TYPE)
          if ((dims != null) && (dims.length() != 0)) {
             // serialize through the generated array serializer method
             addToList(arraySerializers, te);
             // Calling this method also adds the array type to arraySerializers, so it influences
             // which serializers are written.
             result.append("serialize( " + parmName + " )" );
          } else {
              result.append("new Object[] { ((" + parmName + " != null) ? "+ parmName + ".serialize() : null) }");
          }
        }
        result.append(')');
        return result.toString();
    }


    // generate the creation of the operation elements
    protected String generateOperationElements(QName qname, String elementArray, boolean basic, int size, boolean complex) {

      // if element is simple return emptyStirng
      if (basic)
        return "";

      // A null QName yields no element code, as does a basic element.
      if (qname == null)
        return "";

      StringBuffer elementBuffer = new StringBuffer();

       String complexName = null;
       String inputType = elementArray;

       // If the element is complex write the complexType Definition
       // that references the previously generated element array
       if (complex) {
         // The variable name comes from the QName with dots replaced by underscores so it is a
         // valid Java identifier.
         complexName = Helper.toLocalVar(qname).replace('.', '_');
         elementBuffer.append("          ComplexType " + complexName + " = new ComplexType();" + Helper.NEWLINE);
         // The ComplexType points at the element array filled earlier by typeEntryToElement, so
         // this text must follow that code in typeMapping.
         elementBuffer.append("          " + complexName + ".elements = (Element[])" + elementArray + ";" + Helper.NEWLINE);
         inputType = complexName;
       }
       elementBuffer.append("          " + Helper.getNewQName(qname) + Helper.NEWLINE);
       // The JSR-172 Element arguments here are the name, the type, minOccurs 1, maxOccurs 1 and
       // nillable false.
       elementBuffer.append("          " + Helper.toElemName(qname)
                            + " = new Element (" + Helper.toConstant(qname)
                            + ", " + inputType + ",1 ,1, false); " + Helper.NEWLINE);

       return elementBuffer.toString();
    }


    // returns true if type is not an array or an array of int, short, long, boolean or byte
    protected boolean useArray(String type) {
      // No '[' means a scalar; otherwise only arrays starting with the listed primitives qualify,
      // e.g. "int[]" and "int[][]" give true and "float[]" or "java.lang.String[]" give false.
      if (type.indexOf("[") == -1)
        return true;
      else {
        // Only primitve Array types are allowed
        if (type.startsWith("int[]"))
           return true;
        else if (type.startsWith("short[]"))
          return true;
        else if (type.startsWith("long[]"))
          return true;
        else if (type.startsWith("boolean[]"))
          return true;
        else if (type.startsWith("byte[]"))
          return true;
        else
          return false;
      }
    }

    /**
     * Keeps first-seen order and stores each object once by equals, so each helper is written a
     * single time.
     */
    private void  addToList(List targetList, Object obj) {
        if (!targetList.contains(obj))
            targetList.add(obj);
    }

    // A complex element is needed for arrays of predefined types
    // and for types that are not simple
    protected boolean needComplexElement(TypeEntry te) {
      // True for arrays of predefined types and for any non-simple type; a predefined scalar such
      // as an int gives false.
      boolean complex = false;
      if (Helper.isPredefinedType(te)) {
          String dims = te.getDimensions();
          if (dims != null && dims.length() > 0)
              complex = true;
      } else if (!te.isSimpleType()) {
          complex = true;
      } 
      return complex;
    }
    
    // write the methods for parsing Float and Double type
    public static void doFloatDoubleMethods(PrintWriter pw, Parameters parameters) {
        // Each flag is set once any parameter or result needs that form, so each group of methods
        // is written at most once per stub however many operations use it.
        boolean generateParseFloat  = false;
        boolean generateParseDouble = false;
        boolean generateParseFloatArray  = false;
        boolean generateParseDoubleArray = false;
        boolean generateParseFloatObject  = false;
        boolean generateParseDoubleObject = false;
        boolean generateParseFloatObjectArray  = false;
        boolean generateParseDoubleObjectArray = false;
        
        // Iterate through parameters and check their type
        QName qName = null;
        for (int i = 0; i  < parameters.list.size(); i++) {
          Parameter parameter = (Parameter) parameters.list.get(i);
          TypeEntry te = parameter.getType();
          te = Helper.getRefType(te);

          // only predefined types can be float or double
          if (Helper.isPredefinedType(te)) {
            String name = te.getName();
            // Matching uses the stub data type names, and both the short and the java.lang forms
            // of Float and Double are recognized.
            name = Helper.getJsr172StubDataType(name);
            generateParseFloat         |= name.equals("float");
            generateParseDouble        |= name.equals("double");
            generateParseFloatArray    |= name.equals("float[]");
            generateParseDoubleArray   |= name.equals("double[]");
            generateParseFloatObject   |= name.equals("Float");
            generateParseDoubleObject  |= name.equals("Double");
            generateParseFloatObject   |= name.equals("java.lang.Float");
            generateParseDoubleObject  |= name.equals("java.lang.Double");
            generateParseFloatObjectArray   |= name.equals("Float[]");
            generateParseDoubleObjectArray  |= name.equals("Double[]");     
            generateParseFloatObjectArray   |= name.equals("java.lang.Float[]");
            generateParseDoubleObjectArray  |= name.equals("java.lang.Double[]");            
          } // if
        } // for
        
        // Return Value
        if (parameters.returnParam != null) {
          TypeEntry te = parameters.returnParam.getType();
          te = Helper.getRefType(te);

          // only predefined types can be float or double
          if (Helper.isPredefinedType(te)) {
            String name = te.getName();
            name = Helper.getJsr172StubDataType(name);
            generateParseFloat         |= name.equals("float");
            generateParseDouble        |= name.equals("double");
            generateParseFloatArray    |= name.equals("float[]");
            generateParseDoubleArray   |= name.equals("double[]");
            generateParseFloatObject   |= name.equals("Float");
            generateParseDoubleObject  |= name.equals("Double");
            generateParseFloatObject   |= name.equals("java.lang.Float");
            generateParseDoubleObject  |= name.equals("java.lang.Double");
            generateParseFloatObjectArray   |= name.equals("Float[]");
            generateParseDoubleObjectArray  |= name.equals("Double[]");       
            generateParseFloatObjectArray   |= name.equals("java.lang.Float[]");
            generateParseDoubleObjectArray  |= name.equals("java.lang.Double[]");            
          } // if
        } // if

        // The scalar float parse and convert methods are also written when only float[] occurs.
        if (generateParseFloat || generateParseFloatArray) {
          Helper.doGenerateParseFloatDouble("float", "Float", pw);
          Helper.doGenerateConvertFloatDouble("float", pw, true);
        }

        if (generateParseDouble || generateParseDoubleArray) {
          Helper.doGenerateParseFloatDouble("double", "Double", pw);
          Helper.doGenerateConvertFloatDouble("double", pw, true);
        }
        
        // The Float object methods are written for Float scalars or arrays; the false flag
        // distinguishes them from the primitive forms.
        if (generateParseFloatObject || generateParseFloatObjectArray) {
          Helper.doGenerateParseFloatDoubleObject("Float", pw);
          Helper.doGenerateConvertFloatDouble("Float", pw, false);
        }

        if (generateParseDoubleObject || generateParseDoubleObjectArray) {
          Helper.doGenerateParseFloatDoubleObject("Double", pw);
          Helper.doGenerateConvertFloatDouble("Double", pw, false);
        }        
        
        // Array methods come after the scalar ones and are written only when that array form
        // occurs.
        if (generateParseFloatArray) {
          Helper.doGenerateParseFloatDoubleArray("float", "Float", pw);
          Helper.doGenerateConvertFloatDoubleArray("float", pw, true);
        }

        if (generateParseDoubleArray) {
          Helper.doGenerateParseFloatDoubleArray("double", "Double", pw);
          Helper.doGenerateConvertFloatDoubleArray("double", pw, true);
        }
        
        if (generateParseFloatObjectArray) {
          Helper.doGenerateParseFloatDoubleObjectArray("Float", pw);
          Helper.doGenerateConvertFloatDoubleArray("Float", pw, false);
        }

        if (generateParseDoubleObjectArray) {
          Helper.doGenerateParseFloatDoubleObjectArray("Double", pw);
          Helper.doGenerateConvertFloatDoubleArray("Double", pw, false);
        }         
    }
} // class Jsr172StubWriter
