/*
 * Generates the Java source of a JSR 172 client stub for one WSDL binding entry, using the Axis
 * symbol table for operations, parameters and types. The constructor fixes the stub class name
 * from the binding. writeFileBody then writes the shared fields and property methods, one method
 * per binding operation, and then helper methods. While each operation is written, the array types
 * it uses and its parameters are recorded in the three collection fields, so the helpers can only
 * be generated after every operation has been written. The public makeThreaded flag is read at
 * write time, not in the constructor, so callers may change it after construction.
 */
package com.ibm.wstkme.generators;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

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
 * WCE 172 stub implementation.
 */
public class WCEJsr172StubWriter extends JavaClassWriter {
    /**
     * Binding whose operations become stub methods; its name, joined with "_", also names the
     * generated class.
     */
    private BindingEntry bEntry = null;
    private SymbolTable symbolTable = null;
    /**
     * Same value the superclass receives as the class name, minus the "Stub" suffix; it is reused
     * in the header and in the generated getCloneThread.
     */
    private String baseName = null;
    /**
     * Read by getExtendsText, getImplementsText, writeCommon and writeOperation; when true the
     * stub extends Thread and gets run, getCloneThread and a threaded method for each operation.
     */
    public boolean makeThreaded = true;
   
    // array types that need generated serializers and deserializers
    private List arraySerializers = new ArrayList();
    /**
     * Filled through addToList, so each array TypeEntry appears once and yields exactly one helper
     * method; arraySerializers is filled by getValueTypeConstructor, arrayDeserializers by
     * writeOperation for array return types.
     */
    private List arrayDeserializers = new ArrayList();
    // the parameters and results of all operations, whose float and double parse and convert
    // methods are written once per stub
    private Parameters floatDoubleParameters = new Parameters();

    /**
     * The "_" separator passed here must match the one used for baseName, or the generated
     * getCloneThread would name a different class.
     */
    protected WCEJsr172StubWriter(Emitter emitter, BindingEntry bEntry, SymbolTable symbolTable) {
        super(emitter, 
              Helper.constructName(bEntry, "_") + "Stub", "stub");
        this.bEntry = bEntry;
        this.symbolTable = symbolTable;
        baseName = Helper.constructName(bEntry, "_");
        
        // Record the name of the generated stub file in the system properties.
        System.getProperties().put("StubWriterFile", "<StubWriter>file=" + 
              baseName + "Stub.java</StubWriter>");      
    }
    
    /**
     * Write the header comment of the stub file.
     */
    protected void writeHeaderComments(PrintWriter pw) {
        pw.println("/**");
        pw.println(" * " + baseName + "Stub.java");
        pw.println(" *");
        pw.println(" * WCE Stub v.1.0");
        // The generation time is embedded, so two runs on the same WSDL give files that differ in
        // this line.
        pw.println(" * Generated on " + new Date());
        pw.println(" * Based on WSDL at " + symbolTable.getWSDLURI());
        pw.println(" */");
        pw.println();
    }

    /**
     * Return the extends clause of the stub.
     */
    protected String getExtendsText() {
        // The Thread superclass lets the generated getCloneThread return the stub itself as a
        // startable thread.
        if (makeThreaded) {
            return "extends java.lang.Thread ";
        } else {
            return "";
        }
    }

    /**
     * Write the signature of implemented interface.
     */
    protected String getImplementsText() {
        if (makeThreaded) { 
            return "implements javax.xml.rpc.Stub, java.lang.Runnable ";
        } else {
            return "implements javax.xml.rpc.Stub ";
        }
    }

    /**
     * Write the body of the stub.
     */
    protected void writeFileBody(PrintWriter pw) throws IOException {
        // The common fields (operation, inParams, outParams, properties) come first because every
        // generated operation method assigns or reads them.
        writeCommon(pw);

        // loop through all the operations and generate wrappers 
        List operations = bEntry.getBinding().getBindingOperations();
        // Each operation is written in binding order; as a side effect this fills
        // arraySerializers, arrayDeserializers and floatDoubleParameters.
        for (int i = 0; i < operations.size() ; i++) {
            javax.wsdl.BindingOperation operation = (javax.wsdl.BindingOperation) operations.get(i);
            writeOperation(pw, operation);
        }
        // generate deserialize function for array of complex objects
        generateArrayDeserializers(pw);
        // Must stay after the operation loop, since the loop is what registers the array types
        // these helpers are written for.
        generateArraySerializers(pw);     
        // the methods that the float and double conversions of the operations call
        Jsr172StubWriter.doFloatDoubleMethods(pw, floatDoubleParameters);
    }

    /**
     * Write the fields, property handling and helper members common to every stub.
     */
    protected void writeCommon(PrintWriter pw) {
        pw.println();
        
        // result field - for the threaded operation
        if (makeThreaded) {
        	pw.println("    public javax.microedition.lcdui.StringItem resultField = null;");
        }

        // Instance fields shared by all operation methods: each call overwrites them, and the
        // threaded run method and the clone read them afterwards.
        pw.println("    public javax.microedition.xml.rpc.Operation operation = null;");
        pw.println("    public javax.microedition.xml.rpc.ValueType[] inParams = null;");
        pw.println("    public javax.microedition.xml.rpc.ValueType[] outParams = null;");

        // Instance initializer block: each stub instance starts with the endpoint taken from the
        // WSDL via Helper.getDefaultEndpoint.
        pw.println("    public java.util.Hashtable properties = new java.util.Hashtable(); {");
        pw.println("        properties.put(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, \"" + Helper.getDefaultEndpoint(symbolTable) + "\");");
        pw.println("    }");

        // A static initializer: the names are added once, not again by every stub instance.
        pw.println("    public static java.util.Vector propertyNames = new java.util.Vector(); static {");
        pw.println("        propertyNames.addElement(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY);");
        pw.println("        propertyNames.addElement(javax.xml.rpc.Stub.USERNAME_PROPERTY);");
        pw.println("        propertyNames.addElement(javax.xml.rpc.Stub.PASSWORD_PROPERTY);");
        pw.println("        propertyNames.addElement(javax.xml.rpc.Stub.SESSION_MAINTAIN_PROPERTY);");
        pw.println("    }");

        pw.println();

        pw.println("    public void _setProperty(java.lang.String name, java.lang.Object value) throws javax.xml.rpc.JAXRPCException {");
        // Only the four names registered in propertyNames are accepted; any other name throws
        // instead of being stored.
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

        pw.println("    public java.util.Iterator _getPropertyNames() {");
        pw.println("        return new VectorIterator(propertyNames);");
        pw.println("    }");

        pw.println();
        
        // Index-based Iterator over a Vector; _i is the position of the next element, and remove
        // deletes the element just returned by stepping back one.
        pw.println("    static class VectorIterator implements java.util.Iterator {");
        pw.println("        java.util.Vector _v = null;");
        pw.println("        int _i = -1;");
        pw.println();
        pw.println("        VectorIterator(java.util.Vector v) {");
        pw.println("            _v = v;");
        pw.println("            _i = 0;");
        pw.println("        }");
        pw.println();
        pw.println("        public boolean hasNext() {");
        pw.println("            return _i < _v.size();");
        pw.println("        }");
        pw.println();
        pw.println("        public java.lang.Object next() {");
        pw.println("            return _v.elementAt(_i++);");
        pw.println("        }");
        pw.println();
        pw.println("        public void remove() {");
        pw.println("            _v.removeElementAt(--_i);;");
        pw.println("        }");
        pw.println("    }");

        pw.println();
        
        if (makeThreaded) {
            // Synchronized run shows progress and the outcome in resultField: the first element of
            // the first output value on success, or the exception message on failure; without a
            // resultField it returns at once.
            pw.println("    public synchronized void run() {");
            pw.println("        if (resultField == null)");
            pw.println("            return;");
            pw.println("        resultField.setText(\"working...\");");
            pw.println("        try {");
            pw.println("            if (operation == null)");
            pw.println("                throw new java.lang.Exception(\"stub: missing operation\");");
            pw.println("            if (inParams == null)");
    		pw.println("                throw new java.lang.Exception(\"stub: missing input parameters\");");
    		pw.println("            if (outParams == null)");
    		pw.println("                throw new java.lang.Exception(\"stub: missing output parameters\");");
            pw.println("            operation.invoke(inParams, outParams);");
            pw.println("            resultField.setText(\"\" + outParams[0].getElemValues()[0]);");
            pw.println("        }");
            pw.println("        catch (java.lang.Exception e) {");
            pw.println("            resultField.setText(e.getMessage());");
            pw.println("        }");
            pw.println("    }");

            pw.println();
            
            pw.println("    public java.lang.Thread getCloneThread() {");
            // The clone is built with the no-argument constructor and given this stub's references
            // (not copies) to the display field, operation, parameter arrays and property table.
            pw.println("        " + baseName + "Stub thread = new " + baseName + "Stub();");
            pw.println("        thread.resultField = this.resultField;");
            pw.println("        thread.operation = this.operation;");
            pw.println("        thread.inParams = this.inParams;");
            pw.println("        thread.outParams = this.outParams;");
            pw.println("        thread.properties = this.properties;");
            pw.println("        return thread;");
            pw.println("    }");

            pw.println();
        }
        
        // Copies every supported property name, with its current value cast to String, onto the
        // operation before it is invoked.
        pw.println("    public void setPropertiesOnOperation(javax.microedition.xml.rpc.Operation operation) throws javax.xml.rpc.JAXRPCException {");
        pw.println("        java.util.Iterator iterator = _getPropertyNames();");
        pw.println("        while (iterator.hasNext()) {");
        pw.println("        	java.lang.String s = (java.lang.String) iterator.next();");
        pw.println("	        operation.setProperty(s, (java.lang.String) properties.get(s));");
        pw.println("        }");
        pw.println("    }");
    }

    /**
     * Write the method (and the threaded variant, if enabled) for one operation.
     */
    protected void writeOperation(PrintWriter pw, javax.wsdl.BindingOperation operation ) {
        // Collects _typeMapping.put statements for complex parameter and return types; it is
        // written into the method only when non-empty.
        StringBuffer typeMapping = new StringBuffer();
        
        // Parameters of the abstract operation as seen through this binding; list holds the
        // parameters and returnParam the return value, if any.
        Parameters parameters = bEntry.getParameters(operation.getOperation());
        String soapAction = Helper.getSoapActionFromOperation(operation);
        QName qName = Utils.getOperationQName(operation, bEntry, symbolTable);

        writeComment(pw, operation.getDocumentationElement());

        // write the method signitures of the operation
        pw.print("    public ");
        StringBuffer prepareCall = new StringBuffer();
        
        // Output the qname to invoke the operation
        prepareCall.append("        javax.xml.namespace.QName qName = new javax.xml.namespace.QName(\"");
        prepareCall.append(qName.getNamespaceURI());
        prepareCall.append("\", \"");
        prepareCall.append(qName.getLocalPart());
        prepareCall.append("\");");
        prepareCall.append(Helper.NEWLINE);

        // Create the operation
        prepareCall.append("        operation = javax.microedition.xml.rpc.Operation.newInstance(qName);");
        prepareCall.append(Helper.NEWLINE);
        
        // Set the properties on the operation
        prepareCall.append("        setPropertiesOnOperation(operation);");
        prepareCall.append(Helper.NEWLINE);

        // Set the SOAP Action
        if (soapAction != null && soapAction.length() > 0) {
            prepareCall.append("        operation.setProperty(javax.microedition.xml.rpc.Operation.SOAPACTION_URI_PROPERTY, \"");
            prepareCall.append(soapAction);
            prepareCall.append("\");");
            prepareCall.append(Helper.NEWLINE);
        }

        prepareCall.append("        inParams = new javax.microedition.xml.rpc.ValueType[] {");
        prepareCall.append(Helper.NEWLINE);
        
        StringBuffer inputList = new StringBuffer();
        //Output all the inputs for the operation
        boolean addComma = false;
        // Builds the Java parameter list and the inParams initializer side by side; addComma puts
        // a separator before every item but the first, so parameters x and y give "T _x, U _y" and
        // two ValueType lines.
        for (int i = 0; i < parameters.list.size(); ++i) {
        	Parameter parameter = (Parameter)parameters.list.get(i);

            if (addComma) {
    			inputList.append(", ");
                prepareCall.append(", ");
    			prepareCall.append(Helper.NEWLINE);
            }
            else {
                addComma = true;
            }
            
            // The "_" prefix plus xmlNameToJava must match parmName in getValueTypeConstructor,
            // since the generated ValueType refers to this argument.
            inputList.append(Helper.getJsr172StubDataType(parameter.getType().getName()) + " _" + Utils.xmlNameToJava(parameter.getName()));
            prepareCall.append("            " + getValueTypeConstructor(parameter));
            
            // get the type and generate any custom serializer information
            TypeEntry te = parameter.getType(); 
            if (!Helper.isPredefinedType(te)) {          
                /*
                 * input param. is a complex type: generate the type mapping
                 */
                String dims = te.getDimensions();
                // A non-empty dimension string marks an array type; the type map is keyed by the
                // parameter name but populated by the element type.
                if (dims != null && dims.length() != 0) {                  
                    // strip the array dimensions to get the element type name
                    String targetType = te.getName().substring(0, te.getName().indexOf('['));                                               
                    // populateTypeMap is called statically on the generated type. It fills the
                    // shared _typeMapping and returns the type, kept under the parameter's name.
                    typeMapping.append("        _typeMapping.put( new javax.xml.namespace.QName( \"" + parameter.getName() + "\" ), " + targetType +
                                 ".populateTypeMap( new javax.xml.namespace.QName( \"" +
                                 parameter.getName() + "\" ), _typeMapping ));");
                }
                else {
                    typeMapping.append("        _typeMapping.put( new javax.xml.namespace.QName( \"" + parameter.getName() + "\" ), " + te.getName() +
                                 ".populateTypeMap( new javax.xml.namespace.QName( \"" +
                                 parameter.getName() + "\" ), _typeMapping ));");
                }               
                typeMapping.append(Helper.NEWLINE);
            }
        }

        // Closes the inParams initializer; with no parameters it stays an empty array.
        prepareCall.append(Helper.NEWLINE + "        };" + Helper.NEWLINE);
        prepareCall.append("        outParams = new javax.microedition.xml.rpc.ValueType[] {");
        prepareCall.append(Helper.NEWLINE);
        
        // only a single return value is placed in the output parameters
        int allOuts = parameters.outputs + parameters.inouts;
        // A ValueType for the result is added only when outputs plus inouts is exactly 1 and a
        // return parameter exists; for example two outputs give an empty outParams array.
        if(allOuts > 0) {
        	if(allOuts == 1 && parameters.returnParam != null) {
        		prepareCall.append("            new javax.microedition.xml.rpc.ValueType(");
        		prepareCall.append("new javax.xml.namespace.QName(\"");
        		// The output element's local name is the raw operation name plus "Return", and its
        		// value starts as null.
        		prepareCall.append(operation.getName());
        		prepareCall.append("Return\"), ");
        		prepareCall.append(Helper.typeToValueType(parameters.returnParam.getType()));
        		prepareCall.append(", ");
        		prepareCall.append("null)");
        		prepareCall.append(Helper.NEWLINE);
        		
        		// a complex return type needs a type mapping
                TypeEntry te = parameters.returnParam.getType();                
                // Same type map rule as for inputs: arrays are populated through their element
                // type, keyed by the return parameter's name.
                if (!Helper.isPredefinedType(te)) { 
                    String dims = te.getDimensions();
                    if (dims != null && dims.length() != 0) {                   
                        // strip the array dimensions to get the element type name
                        String targetType = te.getName().substring(0, te.getName().indexOf('['));                                                
                        typeMapping.append("        _typeMapping.put( new javax.xml.namespace.QName( \"" + parameters.returnParam.getName() + "\" ), " + targetType +
                                        ".populateTypeMap( new javax.xml.namespace.QName( \"" +
                                        parameters.returnParam.getName() + "\" ), _typeMapping ));");
                    }
                    else {
                        typeMapping.append("        _typeMapping.put( new javax.xml.namespace.QName( \"" + parameters.returnParam.getName() + "\" ), " + te.getName() +
                                        ".populateTypeMap( new javax.xml.namespace.QName( \"" +
                                        parameters.returnParam.getName() + "\" ), _typeMapping ));");
                    }                                   
                    typeMapping.append(Helper.NEWLINE);
                }
        	}
      	}
        
        prepareCall.append("        };");
        prepareCall.append(Helper.NEWLINE);

        // This is for writing the output parameter (the return type)
        if(parameters.returnParam == null) {
        	pw.print("void ");
        }
        else {
        	pw.print(Helper.getJsr172StubDataType(parameters.returnParam.getType().getName()) + " ");
        }
        
        String operationName = operation.getName();
        // The XML operation name becomes a Java identifier; the threaded variant below builds its
        // name from this converted form.
        operationName = Utils.xmlNameToJava(operationName);
        
        pw.print(operationName);
        pw.println("(" + inputList.toString() + ") throws javax.xml.rpc.JAXRPCException");
        pw.println("    {");
        pw.println(prepareCall.toString());
        
        // see if it needs to populate type mapping
        if (typeMapping.length() > 0) {
            pw.println("        java.util.Hashtable _typeMapping = new java.util.Hashtable();");
            pw.println(typeMapping);
            pw.println("        operation.setTypeMap( _typeMapping );");
        }
                
        pw.println("        operation.invoke(inParams, outParams);");
        
        // there is return value - pick out the right one        
        if (parameters.returnParam != null) {
            TypeEntry te = parameters.returnParam.getType();
            
            if (Helper.isPredefinedType(te)) {
                // Predefined result: the first element of the first output value, converted to the
                // declared type by the expression from Helper.castToReturnValue.
                pw.println("        Object returnObject = outParams[0].getElemValues()[0];");
                pw.println("        return " + Helper.castToReturnValue(parameters.returnParam.getType().getName()) + ";");
            }
            else {
                pw.println("        " + te.getName() + " result = null;");
                // For complex results the element values are handled as Object arrays: an array
                // type is rebuilt by its generated deserializer, a single object from objs[0].
                pw.println("        Object[] objs = (Object[])outParams[0].getElemValues();");

                String dims = te.getDimensions();
                if (dims != null && dims.length() != 0) {
                    // keep a list of such deserializers to be generated at the end
                    addToList( arrayDeserializers, te );
                    // now output a call
                    pw.println("        result = " + Helper.getDeserializerMethodName( te ) + "( objs );");
                }
                else {
                    pw.println("        if (objs != null) {");
                    pw.println("           result = new " + te.getName() + "();");
                    pw.println("           result.deserialize( (Object[])objs[0] );");
                    pw.println("        }");
                }    
                pw.println("        return result;");
            }
        }
        
        pw.println("    }");
        pw.println();
        // Collected for the float and double methods written after all operations
        floatDoubleParameters.list.addAll(parameters.list);
        // The return parameter sits outside parameters.list, so it is added separately.
        if (parameters.returnParam != null)
            floatDoubleParameters.list.add(parameters.returnParam);
        
        if (makeThreaded) {
	        // The threaded method name capitalizes the operation's Java name (xmlNameToJava).
	        pw.println("    public void threaded" + Helper.capitalizeFirst(operationName) + "(" + inputList.toString() + ") throws javax.xml.rpc.JAXRPCException {");
	        // The threaded variant repeats the preparation and the type map and starts the clone. It
	        // returns no value; run() shows the first output value in resultField instead.
	        pw.println(prepareCall.toString());
	        if (typeMapping.length() > 0) {
	            pw.println("        java.util.Hashtable _typeMapping = new java.util.Hashtable();");
	            pw.println(typeMapping);
	            pw.println("        operation.setTypeMap( _typeMapping );");
	        }
	        // The clone carries the prepared operation and parameters, and starting it runs the
	        // clone's run method on a new thread.
	        pw.println("        java.lang.Thread thread = this.getCloneThread();");
	        pw.println("        thread.start();");   
	        pw.println("    }");  
	        pw.println();
        }
    }
    
    /**
     * Generate the deserializers for array's of complex objects
     */
    protected void generateArrayDeserializers(PrintWriter pw) {     
        // One private method per recorded array type, named by Helper.getDeserializerMethodName.
        for (Iterator iter = arrayDeserializers.iterator(); iter.hasNext();) {
            TypeEntry te = (TypeEntry) iter.next();
            String targetType = te.getName().substring(0, te.getName().indexOf('['));
            
            pw.println();            
            pw.println("   private " + te.getName()+ " " + Helper.getDeserializerMethodName( te ) + "( Object[] objs )");
            pw.println("   {"); 
            pw.println("      " + te.getName() + " result = null;");
            pw.println("      if (objs != null) {");
            // The result array has one slot per received element; null elements stay null and the
            // others are rebuilt through deserialize.
            pw.println("         result = new " + targetType + "[ objs.length ];");
            pw.println("         for (int i = 0; i < objs.length; i++ ) {");
            pw.println("            if (objs[i] != null) {");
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
    
    /**
     * Generate the serializers for array's (the paramaters) of complex objects
     */
    protected void generateArraySerializers(PrintWriter pw) {     
        // Each helper is an overload of serialize taking an array of its element type, so distinct
        // element types give distinct overloads.
        for (Iterator iter = arraySerializers.iterator(); iter.hasNext();) {
            TypeEntry te = (TypeEntry) iter.next();
            String targetType = te.getName().substring(0, te.getName().indexOf('['));
            
            pw.println();            
            // The name matches the call emitted by getValueTypeConstructor for array parameters of
            // this element type.
            pw.println("   private Object[] serialize( " + targetType + "[] obj ) throws javax.xml.rpc.JAXRPCException");
            pw.println("   {");   
            pw.println("        Object[] data = null;");
            pw.println("        if (obj != null) {");
            pw.println("           data = new Object[ obj.length ];");
            pw.println("           for (int i = 0; i < obj.length; i++ ) {");
            pw.println("              if (obj[ i ] != null) {");
            pw.println("        	      data[ i ] = obj[i].serialize();");
            pw.println("              }");
            pw.println("           }");
            pw.println("        }");   
            pw.println("        return data;");
            pw.println("   }");
            pw.println();
        }    
    }
    

    /**
     * Helper function to generate the appropriate ValueType based off the parameter
     */
    protected String getValueTypeConstructor(Parameter parameter) {
        // Builds "new ValueType(new QName(name), typeConstant, value)"; for a predefined parameter
        // count of type int, the value is "new Object[] { ... }" wrapping the result of
        // Helper.castPrimitiveToObject on "_count".
        TypeEntry te = parameter.getType();
        String type = te.getName();
        StringBuffer result = new StringBuffer(200);
        
        result.append("new javax.microedition.xml.rpc.ValueType( ");
        result.append("new javax.xml.namespace.QName(\"");
        result.append(parameter.getName());
        result.append("\"), ");
        result.append(Helper.typeToValueType(te));
        result.append(", ");
        
        String parmName = "_" + Utils.xmlNameToJava(parameter.getName());
        if (Helper.isPredefinedType(te)) {         
			// Predefined types that useArray rejects are passed directly as the argument variable.
			if (useArray(type)) {
				result.append("new Object[] { " + Helper.castPrimitiveToObject(parmName, type) + " }");
			}
			else {
				result.append(parmName);
			}
        }
        else {
            String dims = te.getDimensions();
            if (dims != null && dims.length() != 0) {
                // Records the array type so a matching serialize overload is written after all
                // operations.
                addToList( arraySerializers, te );
                result.append("serialize( ").append(parmName).append(" )");
            }
            else {
                // A single complex object is sent as a one-element array holding its serialized
                // form, or null when the argument is null.
                result.append("new Object[] { ")
                                .append("((").append(parmName).append(" != null) ? ")
                                .append(parmName).append(".serialize() : null) }");
            }
        }
        result.append(')');
        return result.toString();
    }
 
    /**
     * Returns true if the value of a predefined type is wrapped in an Object[]
     * for the ValueType constructor: non-array types and arrays of int, short,
     * long, boolean and byte. Other values are passed in directly.
     */
    protected boolean useArray(String type) {
        // Examples: "int" has no '[' and gives true; "int[]" gives true; "String[]" matches no
        // prefix and gives false.
        if (type.indexOf("[") == -1)
        	return true;
        
        if (type.startsWith("int[]"))
        	return true;
        
        if (type.startsWith("short[]"))
        	return true;
        
        if (type.startsWith("long[]"))
        	return true;
        
        if (type.startsWith("boolean[]"))
        	return true;
        
        if (type.startsWith("byte[]"))
        	return true;
        
        return false;
    }
    
    /**
     * Adds 'obj' to 'targetList' unless it is already there.
     */
    private void addToList(List targetList, Object obj) {
    	// Membership uses contains, so one array type used by several operations yields only one
    	// helper; duplicate methods with the same signature would not compile.
    	if (!targetList.contains(obj)) {
    		targetList.add(obj);
    	}
    }
}
