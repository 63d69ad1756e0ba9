/*
 * Generates the Java source of a client stub class for one WSDL binding, built on the
 * javax.microedition.xml.rpc Operation API. writeFileBody writes the shared members through
 * writeCommon, then one method per binding operation through writeOperation. It then writes array
 * helper methods for the types that writeOperation and getValueTypeConstructor collected into
 * arrayDeserializers and arraySerializers, and finally the float and double helpers for every
 * collected parameter. Those lists fill only while operations are written, so the helpers must be
 * generated after the operation loop. When makeThreaded is set, the stub extends Thread, and each
 * operation also gets a threaded variant that runs the call on a clone of the stub.
 */
package com.ibm.wstkme.generators;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.xml.namespace.QName;

import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;
import org.apache.axis.wsdl.toJava.Utils;

public class SMFJsr172StubWriter extends JavaClassWriter {
  
  /**
   * Binding being written; its operations drive writeFileBody and its parameters drive
   * writeOperation.
   */
  private BindingEntry bindingEntry = null;
  /**
   * Supplies the WSDL URI for the header, the default endpoint for the properties table and
   * operation QNames.
   */
  private SymbolTable symbolTable = null;
  
  /**
   * Name derived from the binding with "_"; the generated class is baseName plus "Stub", and
   * getCloneThread constructs that same class by name.
   */
  private String baseName = null;
  
  /**
   * Read by getExtendsText, getImplementsText, writeCommon and writeOperation, so it must be set
   * before writing starts; changing it midway would mix threaded and unthreaded members in one
   * class.
   */
  public boolean makeThreaded = true;
  
  /**
   * Array parameter TypeEntries, each kept once by addToList, so generateArraySerializers writes
   * one serialize overload per element type.
   */
  private List arraySerializers = new ArrayList();
  /**
   * Array return TypeEntries, kept once each, for which generateArrayDeserializers writes one
   * private deserializer method.
   */
  private List arrayDeserializers = new ArrayList();
  // the parameters and results of all operations, whose float and double parse and convert
  // methods are written once per stub
  private Parameters floatDoubleParameters = new Parameters();
  
  /**
   * The class name passed to super matches the baseName plus "Stub" used in the header and in
   * getCloneThread.
   */
  protected SMFJsr172StubWriter(Emitter emitter, BindingEntry bindingEntry, SymbolTable symbolTable) {
    super(emitter, Helper.constructName(bindingEntry,"_")+"Stub", "stub");
        
    this.bindingEntry = bindingEntry;
    this.symbolTable = symbolTable;
    
    baseName = Helper.constructName(bindingEntry, "_");
    
    // Record the generated stub file name as a system property.
    System.getProperties().put("StubWriterFile",
      "<StubWriter>file=" + baseName + "Stub.java</StubWriter>");
  }

  /**
   * The header records the generation time and the WSDL URI taken from the symbol table.
   */
  protected void writeHeaderComments(PrintWriter pw) {
    pw.println("/**");
    pw.println(" * " + baseName + "Stub.java");
    pw.println(" * SMF Stub v.1.0");    
    pw.println(" *");
    pw.println(" * Generated on " + new Date());
    pw.println(" * Based on WSDL at " + symbolTable.getWSDLURI());
    pw.println(" */");
    pw.println();
  }
  
  /**
   * Thread is the superclass only in threaded mode; otherwise the empty string leaves the
   * generated class without an extends clause.
   */
  protected String getExtendsText() {
    if( makeThreaded ) {
      return "extends java.lang.Thread ";
    } else {
      return "";
    }
  }
  
  protected String getImplementsText() {
    if( makeThreaded ) {
      return "implements javax.xml.rpc.Stub, java.lang.Runnable ";
    } else {
      return "implements javax.xml.rpc.Stub ";
    }
  }
  
  protected void writeFileBody(PrintWriter pw) throws IOException {
    writeCommon(pw);

    // Operations are written in binding order, and each call may add entries to the helper lists
    // used below.
    List operations = bindingEntry.getBinding().getBindingOperations();
    for (int i = 0; i < operations.size(); ++i) {
      BindingOperation operation = (BindingOperation) operations.get(i);
      writeOperation(pw, operation);
    }
    
    generateArrayDeserializers( pw );
    generateArraySerializers( pw );
    // the methods that the float and double conversions of the operations call
    Jsr172StubWriter.doFloatDoubleMethods(pw, floatDoubleParameters);
  }
  
  /**
   * Writes the members every operation method relies on: each generated method assigns operation,
   * inParams and outParams, and the generated run reads them. _setProperty and _getProperty accept
   * only the four names in propertyNames and throw JAXRPCException for any other name.
   */
  protected void writeCommon(PrintWriter pw) {
    pw.println();
    if( makeThreaded ) {
      pw.println("    public javax.microedition.lcdui.StringItem resultField = null;");
    }
    pw.println("    public javax.microedition.xml.rpc.Operation operation = null;");
    pw.println("    public javax.microedition.xml.rpc.ValueType[] inParams = null;");
    pw.println("    public javax.microedition.xml.rpc.ValueType[] outParams = null;");
    // An instance initializer, so each stub instance gets its own table seeded with the WSDL's
    // default endpoint.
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
    // Walks the Vector by index; hasNext compares against the current size, so elements added
    // during iteration are still visited.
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
    
    if( makeThreaded ) {
      // Synchronized and a no-op while resultField is null. A missing operation or missing
      // parameter array becomes an exception whose message is shown in resultField; on success,
      // the first value of the first output is shown.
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
  
      // The clone receives the same object references, not copies, so the thread started by a
      // threaded method invokes with the operation and parameters prepared just before.
      pw.println("    public java.lang.Thread getCloneThread() {");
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
    
    // Copies each supported property onto the Operation; values are cast to String, so a
    // non-String value stored through _setProperty fails here with a ClassCastException, and unset
    // names pass null.
    pw.println("    public void setPropertiesOnOperation(javax.microedition.xml.rpc.Operation operation) throws javax.xml.rpc.JAXRPCException {");
    pw.println("        java.util.Iterator iterator = _getPropertyNames();");
    pw.println("        while (iterator.hasNext()) {");
    pw.println("        \tjava.lang.String s = (java.lang.String) iterator.next();");
    pw.println("\t        operation.setProperty(s, (java.lang.String) properties.get(s));");
    pw.println("        }");
    pw.println("    }");
  }
  
  /**
   * Builds the preparation code once in prepareCall and the type-map registrations in typeMapping,
   * then emits both into the plain method and, when threaded, into the threaded variant too.
   */
  protected void writeOperation(PrintWriter pw, BindingOperation operation) {
    StringBuffer typeMapping = new StringBuffer();
    
    Parameters                     parms          = bindingEntry.getParameters(operation.getOperation());
    String                         soapAction     = Helper.getSoapActionFromOperation(operation);
    QName                          qName          = Utils.getOperationQName(operation, bindingEntry, symbolTable);
    
    writeComment(pw, operation.getDocumentationElement());

    StringBuffer prepareCall = new StringBuffer();

    prepareCall.append(
      "        javax.xml.namespace.QName qName = new javax.xml.namespace.QName(\"" + qName.getNamespaceURI() + "\", \"" + qName.getLocalPart() + "\");" + Helper.NEWLINE);
    prepareCall.append(
      "        operation = javax.microedition.xml.rpc.Operation.newInstance(qName);" + Helper.NEWLINE);
    // Stub properties are applied first; the SOAPAction property is added only when the binding
    // gives a non-empty value.
    prepareCall.append(
      "        setPropertiesOnOperation(operation);" + Helper.NEWLINE);
    if (soapAction != null && soapAction.length() > 0) {
      prepareCall.append(
        "        operation.setProperty(javax.microedition.xml.rpc.Operation.SOAPACTION_URI_PROPERTY, \"" + soapAction + "\");" + Helper.NEWLINE);
    }

    prepareCall.append(
      "        inParams = new javax.microedition.xml.rpc.ValueType[] {" + Helper.NEWLINE);

    // The separator goes before every entry except the first; for parameters a and b, paramList
    // becomes "T _a, U _b" and the ValueType entries are joined by commas in the same order.
    boolean firstInput = true;
    StringBuffer paramList = new StringBuffer();
    for (int i = 0; i < parms.list.size(); ++i) {
      Parameter p = (Parameter) parms.list.get(i);
      if (firstInput) {
        firstInput = false;
      }
      else {
        paramList.append(", ");
        prepareCall.append(", " + Helper.NEWLINE);
      }
      paramList.append(
        Helper.getJsr172StubDataType(p.getType().getName())
        + " _" + Utils.xmlNameToJava(p.getName()));
      prepareCall.append("            " + getValueTypeConstructor(p));

      TypeEntry te = p.getType();
      // Non-predefined types register their type map under the parameter name; for an array,
      // targetType is the name before the first '[', so "Foo[]" calls Foo.populateTypeMap.
      if(!Helper.isPredefinedType(te)) {
        String dims = te.getDimensions();
        if( (dims != null) && (dims.length() != 0) ) {
          String targetType = te.getName().substring(0,te.getName().indexOf('['));
          typeMapping.append("        _typeMapping.put( new javax.xml.namespace.QName( \""+p.getName()+"\" ), "+targetType+".populateTypeMap( new javax.xml.namespace.QName( \""+p.getName()+"\" ), _typeMapping ));");
        } else {
          typeMapping.append("        _typeMapping.put( new javax.xml.namespace.QName( \""+p.getName()+"\" ), "+te.getName()+".populateTypeMap( new javax.xml.namespace.QName( \""+p.getName()+"\" ), _typeMapping ));");
        }
        typeMapping.append( Helper.NEWLINE );
      }

    } // next parameter
    prepareCall.append(Helper.NEWLINE + "        };" + Helper.NEWLINE);

    prepareCall.append(
      "        outParams = new javax.microedition.xml.rpc.ValueType[] {" + Helper.NEWLINE);
    // Only the case of exactly one output together with a return parameter adds a ValueType, named
    // after the operation plus "Return" (getQuote gives "getQuoteReturn"); for any other count,
    // the array literal has no elements.
    int allOuts = parms.outputs + parms.inouts;
    if (allOuts > 0) {
      if (allOuts == 1 && parms.returnParam != null) {
        prepareCall.append(
          "            new javax.microedition.xml.rpc.ValueType(new javax.xml.namespace.QName(\"" + operation.getName() + "Return\"), " + Helper.typeToValueType(parms.returnParam.getType()) + ", null)" + Helper.NEWLINE);
          TypeEntry te = parms.returnParam.getType();
          if(!Helper.isPredefinedType(te)) {
            String dims = te.getDimensions();
            if( (dims != null) && (dims.length() != 0) ) {
              String targetType = te.getName().substring(0,te.getName().indexOf('['));
              typeMapping.append("        _typeMapping.put( new javax.xml.namespace.QName( \""+parms.returnParam.getName()+"\" ), "+targetType+".populateTypeMap( new javax.xml.namespace.QName( \""+parms.returnParam.getName()+"\" ), _typeMapping ));");
            } else {
              typeMapping.append("        _typeMapping.put( new javax.xml.namespace.QName( \""+parms.returnParam.getName()+"\" ), "+te.getName()+".populateTypeMap( new javax.xml.namespace.QName( \""+parms.returnParam.getName()+"\" ), _typeMapping ));");
            }
            typeMapping.append( Helper.NEWLINE );
          }
      }
    }
    prepareCall.append("        };" + Helper.NEWLINE);
    
    //
    // Generate the method signature
    //
    if (parms.returnParam == null) {
      pw.print("    public void ");
    }
    else {
      pw.print("    public " + Helper.getJsr172StubDataType(parms.returnParam.getType().getName()) + " ");
    }

    String operationName = operation.getName();
    operationName = Utils.xmlNameToJava(operationName);
    pw.print(operationName);
    pw.println("(" + paramList.toString() + ") throws javax.xml.rpc.JAXRPCException");
    pw.println("    {");
    
    pw.println(prepareCall.toString());
    
    // The Hashtable and setTypeMap are emitted only when at least one parameter or return type is
    // not predefined.
    if( typeMapping.length() > 0 ) {
      pw.println("        java.util.Hashtable _typeMapping = new java.util.Hashtable();");
      pw.println(typeMapping);
      pw.println("        operation.setTypeMap( _typeMapping );");
    }
    
    //
    // Generate the method body
    //
    pw.println("        operation.invoke(inParams, outParams);");
    // Predefined returns are cast from the first output value. Complex returns take the first
    // output's elements as Object[]: arrays go through the deserializer method registered here,
    // and single objects are built from objs[0] only when objs is non-null, otherwise null is
    // returned.
    if (parms.returnParam != null) {
      TypeEntry internalType = parms.returnParam.getType();
      if(Helper.isPredefinedType( internalType )) {
        pw.println("        Object returnObject = outParams[0].getElemValues()[0];");
        pw.println("        return " + Helper.castToReturnValue(parms.returnParam.getType().getName()) + ";");
      } else {
        pw.println("        "+internalType.getName()+" result = null;");
        pw.println("        Object[] objs = (Object[])outParams[0].getElemValues();");
        
        // is it an array?
        String dims = internalType.getDimensions();
        if( (dims != null) && (dims.length() != 0) ) {
          addToList(arrayDeserializers, internalType);
          pw.println("        result = " + Helper.getDeserializerMethodName(internalType) + "( objs );");
        } else {
          pw.println("        if (objs != null) {");
          pw.println("           result = new " + internalType.getName() + "();");
          pw.println("           result.deserialize( (Object[])objs[0] );");
          pw.println("        }");
        }
        pw.println("        return result;");
      }
    }
    pw.println("    }");
    pw.println();
    // Collected for the float and double methods written after all operations
    floatDoubleParameters.list.addAll(parms.list);
    if (parms.returnParam != null)
      floatDoubleParameters.list.add(parms.returnParam);
    
    if( makeThreaded ) {
      //
      // Generate a threaded method call
      //
      pw.println("    public void threaded" + Helper.capitalizeFirst(operationName) + "(" + paramList.toString() + ") throws javax.xml.rpc.JAXRPCException {");
      pw.println(prepareCall.toString());
      if( typeMapping.length() > 0 ) {
        pw.println("        java.util.Hashtable _typeMapping = new java.util.Hashtable();");
        pw.println(typeMapping);
        pw.println("        operation.setTypeMap( _typeMapping );");
      }
      pw.println("        java.lang.Thread thread = this.getCloneThread();");
      pw.println("        thread.start();");
      pw.println("    }");
      pw.println();
    }
  }
  
  /**
   * Writes one private method per distinct array return type: a null input gives null, and each
   * non-null element is rebuilt from its Object[] form while null elements stay null.
   */
  protected void generateArrayDeserializers( PrintWriter pw ) {
    Iterator iter = arrayDeserializers.iterator();
    while( iter.hasNext() ) {
      TypeEntry te = (TypeEntry)iter.next();
      String targetType = te.getName().substring(0,te.getName().indexOf('['));
      
      pw.println();
      pw.println("   private " + te.getName() + " " + Helper.getDeserializerMethodName(te) + "( Object[] objs )");
      pw.println("   {");
      pw.println("      " + te.getName() + " result = null;");
      pw.println("      if (objs != null) {");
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
   * Writes overloaded serialize methods, one per array element type, turning each non-null element
   * into its serialize() result and keeping nulls.
   */
  protected void generateArraySerializers( PrintWriter pw ) {
    Iterator iter = arraySerializers.iterator();
    while( iter.hasNext() ) {
      TypeEntry te = (TypeEntry)iter.next();
      String targetType = te.getName().substring(0,te.getName().indexOf('['));

      pw.println( );
      pw.println( "   private Object[] serialize( "+targetType+"[] obj ) throws javax.xml.rpc.JAXRPCException" );
      pw.println( "   {" );
      pw.println( "        Object[] data = null;" );
      pw.println( "        if (obj != null) {" );
      pw.println( "           data = new Object[ obj.length ];" );
      pw.println( "           for (int i = 0; i < obj.length; i++ ) {" );
      pw.println( "              if (obj[ i ] != null) {" );
      pw.println( "        \t      data[ i ] = obj[i].serialize();" );
      pw.println( "              }" );
      pw.println( "           }" );
      pw.println( "        }" );
      pw.println( "        return data;" );
      pw.println( "   }" );
      pw.println( );
    }
  }
  
  /**
   * Builds the expression new ValueType(QName(name), type, value); the value form depends on the
   * type, so for a predefined non-array parameter count it is new Object[] { cast of _count }.
   */
  protected String getValueTypeConstructor(Parameter parameter)
  {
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

    if( Helper.isPredefinedType( te ) ) {
    
      // Scalars and int, short, long, boolean or byte arrays are wrapped in a one-element
      // Object[]; other predefined arrays, such as String[], are passed as the variable itself.
      if( useArray( type ) ) {
        result.append("new Object[] { " + Helper.castPrimitiveToObject( parmName, type ) + " }");
      } else {
        result.append(parmName);
      }
    } else {
      // this is a more complex data type: either a Class or a
      // Array of Classes
      
      // is it an array?
      String dims = te.getDimensions();
      // Arrays of classes are registered for a serialize overload and passed through it.
      if( (dims != null) && (dims.length() != 0) ) {
        addToList(arraySerializers, te);
        result.append("serialize( " + parmName+" )");
      } else {
        // the parameter value should refer to an
        // instance of the Class type.
        result.append("new Object[] { ((");
        result.append(parmName);
        result.append(" != null) ? ");
        result.append(parmName);
        result.append(".serialize() : null) }");
      }
    }
    result.append(')');
    return result.toString();
  }
  
  /**
   * Matching uses startsWith, so "int[][]" counts as an int[] and returns true, while a name
   * without '[' always returns true.
   */
  protected boolean useArray( String type ) {
    if( type.indexOf("[") == -1 ) {
      return true;
    }
    
    if( type.startsWith("int[]") ) {
      return true;
    } else if ( type.startsWith("short[]") ) {
      return true;
    } else if ( type.startsWith("long[]") ) {
      return true;
    } else if ( type.startsWith("boolean[]") ) {
      return true;
    } else if ( type.startsWith("byte[]") ) {
      return true;
    }
    
    return false;
  }
  
  /**
   * List.contains uses equals, so a type used by several operations gets only one helper method,
   * which avoids duplicate method definitions in the generated class.
   */
  private void addToList( List targetList, Object obj ) {
    if( ! targetList.contains(obj) ) {
      targetList.add( obj );
    }
  }
  
}
