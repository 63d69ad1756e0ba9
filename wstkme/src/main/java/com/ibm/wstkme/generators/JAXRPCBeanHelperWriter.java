/*
 * Generates, into a JSR 172 bean helper class being written through Axis, the Java source of a
 * type-map builder, serialize and deserialize methods, array converters and float/double parse
 * helpers. writeFileBody first collects the element declarations of the bean and of each extension
 * base into typeElements, then calls the generator methods in a fixed order. doSerialize and
 * doDeserialize walk typeElements in the same order, so the positions written into the generated
 * Object[] match the indexes read back. doSerialize also records the bean's own array-typed
 * elements in arrayTypes, which doArrayMethods reads, so it must run first. Types flagged as
 * faults get none of this output.
 */
package com.ibm.wstkme.generators;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.axis.utils.JavaUtils;
import org.apache.axis.wsdl.symbolTable.ElementDecl;
import org.apache.axis.wsdl.symbolTable.SchemaUtils;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaBeanHelperWriter;
import org.apache.axis.wsdl.toJava.JavaGeneratorFactory;
import org.apache.axis.wsdl.toJava.Utils;

/**
 * 
 * This class overrides the super class in order to generate the helper code which is specific to
 * JSR 172 generation, while leveraging the code generation logic of the base class.
 * 
 */
public class JAXRPCBeanHelperWriter extends JavaBeanHelperWriter {
    /**
     * Element declarations of the bean type itself, without inherited ones; they size the
     * generated populateTypeMap element array and are the only ones doFloatDoubleMethods scans.
     */
    private Vector elements;

    //the complexType we are generating a helper class for
    private TypeEntry beanType;

    //a base complexType of beanType.    It may be null.
    private TypeEntry baseClassType;

    //complexType generator we are hooking into.
    private JAXRPCTypeWriter parent;

    //helper to assist in collecting the array types which need to
    //associated serializers/deserialzers.
    private List arrayTypes = new ArrayList();

    //contains all of the elements for this type, and all of the base types
    //in the hierarchy;  The vector at the 0th element is the base type, and
    //then it descends.
    private List typeElements = new ArrayList();
    /**
     * Maps a JSR 172 stub type name to a template for reading that type back from a serialized
     * Object slot; toResult replaces the % with the slot expression, so int with slot values[3]
     * becomes ((Integer)values[3]).intValue(). Float and double forms go through parse calls
     * instead of casts.
     */
    static Map resultMappings = null;
    /**
     * Maps a primitive type name to its wrapper class name, which toObjectReference uses to box a
     * getter result so it can sit in the generated Object[].
     */
    static Map objectReferenceMappings = null;

    static {
        // At class initialization both fields are still null here, so each table is filled exactly
        // once.
        if (resultMappings == null) {
            resultMappings = new HashMap();
            resultMappings.put("boolean", "((Boolean)%).booleanValue()");
            resultMappings.put("boolean[]", "(boolean[])%");
            resultMappings.put("int", "((Integer)%).intValue()");
            resultMappings.put("int[]", "(int[])%");
            resultMappings.put("byte", "((Byte)%).byteValue()");
            resultMappings.put("byte[]", "(byte[])%");
            resultMappings.put("short", "((Short)%).shortValue()");
            resultMappings.put("short[]", "(short[])%");
            resultMappings.put("long", "((Long)%).longValue()");
            resultMappings.put("long[]", "(long[])%");
            resultMappings.put("float", "parseToFloat( % )");
            resultMappings.put("float[]", "parseToFloatArray( % )");
            resultMappings.put("double", "parseToDouble( % )");
            resultMappings.put("double[]", "parseToDoubleArray( % )");
            resultMappings.put("java.lang.String", "(String)%");
            resultMappings.put("java.lang.String[]", "(String[])%");
            resultMappings.put("java.lang.Integer", "(Integer)%");
            resultMappings.put("java.lang.Integer[]", "(Integer[])%");
            resultMappings.put("java.lang.Byte", "(Byte)%");
            resultMappings.put("java.lang.Byte[]", "(Byte[])%");
            resultMappings.put("java.lang.Short", "(Short)%");
            resultMappings.put("java.lang.Short[]", "(Short[])%");
            resultMappings.put("java.lang.Long", "(Long)%");
            resultMappings.put("java.lang.Long[]", "(Long[])%");
            resultMappings.put("java.lang.Float", "parseToFloatObject( % )");
            resultMappings.put("java.lang.Float[]", "parseToFloatObjectArray( (Object[])% )");
            resultMappings.put("java.lang.Double", "parseToDoubleObject( % )");
            resultMappings.put("java.lang.Double[]", "parseToDoubleObjectArray( (Object[])% )");
            resultMappings.put("java.lang.Boolean", "(Boolean)%");
            resultMappings.put("java.lang.Boolean[]", "(Boolean[])%");
            resultMappings.put("javax.xml.namespace.QName", "(javax.xml.namespace.QName)%");
            resultMappings.put("javax.xml.namespace.QName[]", "(javax.xml.namespace.QName[])%");
        }

        if (objectReferenceMappings == null) {
            objectReferenceMappings = new HashMap();
            objectReferenceMappings.put("int", "Integer");
            objectReferenceMappings.put("boolean", "Boolean");
            objectReferenceMappings.put("byte", "Byte");
            objectReferenceMappings.put("short", "Short");
            objectReferenceMappings.put("long", "Long");
            objectReferenceMappings.put("float", "Float");
            objectReferenceMappings.put("double", "Double");
        }
    }

    /**
     * Keeps the element list, bean type, base type and owning type writer, whose symbol table is
     * used to resolve base types; extendType may be null when the bean extends nothing.
     */
    public JAXRPCBeanHelperWriter(Emitter emitter, TypeEntry type, Vector elements,
            TypeEntry extendType, Vector attributes, JAXRPCTypeWriter parent) {
        super(emitter, type, elements, extendType, attributes);
        this.elements = elements;
        this.beanType = type;
        this.parent = parent;
        this.baseClassType = extendType;
    }

    /**
     * Method containing the code to write the body of the file. Override in a subclass.
     * 
     * @param pw
     *                is the PrintWriter for the body
     */
    protected void writeFileBody(PrintWriter pw) throws IOException {
        // The bean's own elements go in first and each base type's elements are inserted ahead of
        // them, so the bean's own group ends up last.
        typeElements.add(elements);

        TypeEntry currentType = this.type;
        // This local shadows the field of the same name; the walk follows extension bases through
        // the parent's symbol table until a type has none. For C extends B extends A the list
        // becomes the elements of A, then B, then C.
        TypeEntry baseClassType = SchemaUtils.getComplexElementExtensionBase( currentType.getNode(), parent.getSymbolTable());
        while (baseClassType != null) {
            typeElements.add(0, SchemaUtils.getContainedElementDeclarations(baseClassType
                    .getNode(), parent.getSymbolTable()));
            currentType = baseClassType;
            baseClassType = SchemaUtils.getComplexElementExtensionBase( currentType.getNode(), parent.getSymbolTable());
        }
 
        // Order matters: doSerialize fills arrayTypes, which doArrayMethods reads afterward.
        try {
            //if this is a complexType and not a Fault ...
            if (this.beanType
                    .getDynamicVar(JavaGeneratorFactory.COMPLEX_TYPE_FAULT) == null) {
                doPopulateTypeMap(pw);
                doSerialize(pw);
                doDeserialize(pw);
                doArrayMethods(pw);
                doFloatDoubleMethods(pw);
            }
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            // the generation fails rather than leave a bean with broken helper code
            throw new IOException(t.toString(), t);
        }
    }

    /**
     * Emits a static populateTypeMap method that caches one ComplexType per bean in the caller's
     * Hashtable, keyed by the bean's class name with dots turned into underscores, so com.x.Foo
     * becomes com_x_Foo, which also names the local variable in the generated code. A null table
     * passed to the generated method is replaced by a new one.
     */
    protected void doPopulateTypeMap(PrintWriter pw) throws IOException {
        try {
            javax.xml.namespace.QName qName = this.beanType.getQName();
            String targetNameLocal = this.beanType.getName().replace('.', '_');

            // Only the bean's own elements count here, not inherited ones, so a bean declaring
            // three elements gets an Element[3].
            int size = this.elements.size();

            pw.println("   public static javax.microedition.xml.rpc.Type populateTypeMap( "
                    + "javax.xml.namespace.QName" + " targetName, java.util.Hashtable typeMap )");
            pw.println("   {");
            pw.println("      if (typeMap == null) {");
            pw.println("         typeMap = new java.util.Hashtable();");
            pw.println("      }");
            pw.println();
            pw.println("      String complexTypeName = \"" + targetNameLocal + "\";");
            pw.println();

            //extension is not supported; emit a marker into the generated code
            //when this type has a base type.
            if (this.baseClassType != null) {
                pw.println("/************************************************************/");
                pw.println("/************************************************************/");
                pw.println("/************************************************************/");
                pw.println("/          Extensible Type Mapping not supported             /");
                pw.println("/************************************************************/");
                pw.println("/************************************************************/");
                pw.println("/************************************************************/");
            }

            // A type already in the map is returned as is, so repeated calls for one type yield
            // the same ComplexType instance.
            pw.println("      if (typeMap.containsKey( complexTypeName )) {");
            pw.println("         return (javax.microedition.xml.rpc.Type)typeMap.get( complexTypeName ); ");
            pw.println("      }");
            pw.println();
            pw.println("      javax.microedition.xml.rpc.ComplexType " + targetNameLocal
                    + " = new javax.microedition.xml.rpc.ComplexType();");
            pw.println("      " + targetNameLocal + ".elements = new "
                    + "javax.microedition.xml.rpc.Element[" + size + "];");

            // Each element slot i is filled by code from Helper.typeEntryToElement, which is told
            // whether minOccurs is 0 and whether the type is the complex case.
            for (int i = 0; i < size; i++) {
                ElementDecl decl = (ElementDecl) this.elements.get(i);
                qName = decl.getName();
                TypeEntry te = decl.getType();
                String stubTypeName = te.getName();
                boolean complexCase = Helper.isComplexCase(te);
                pw.println(Helper.typeEntryToElement(te, qName, targetNameLocal
                        + ".elements", decl.getMinOccursIs0(), i, false, complexCase));
            }

            // The type is stored only after all its element slots have been assigned.
            pw.println("      typeMap.put(complexTypeName, " + targetNameLocal + ");");
            pw.println("      return " + targetNameLocal + ";");
            pw.println("   }");

        } catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new IOException(t.toString(), t);
        }
    }

    /**
     * This method generates into the passed pw the serialize method of the Type implementation
     * class.
     */
    protected void doSerialize(PrintWriter pw) {
        javax.xml.namespace.QName qName = null;

        int totalSize = 0;
        for (int k = 0; k < this.typeElements.size(); k++) {
            totalSize += ((Vector) this.typeElements.get(k)).size();
        }

        pw.println();
        // Generated re-entrancy guard. It is set on entry and cleared in a finally block when
        // serialize ends, however it ends, so if the same instance is reached again while
        // serializing, the generated code throws instead of recursing.
        pw.println("   private boolean recursionCheck = false;");
        pw.println("   public Object serialize() throws javax.xml.rpc.JAXRPCException");
        pw.println("   {");
        pw.println("      if (recursionCheck) {");
        pw.println("         throw new javax.xml.rpc.JAXRPCException( \"An "
                + "instance of \" + getClass().getName() + \" exists in a "
                + "circular reference.  Serialization of this instance will fail.\" );");
        pw.println("      } else {");
        pw.println("         recursionCheck = true;");
        pw.println("      }");
        pw.println("      try {");

        pw.println("      Object[] objs = new Object[] {");
        // Every entry ends with a comma, including the last, which Java array initializers accept.
        String stEnd = ",";
        boolean array = true;
        boolean inSuperClass = false;

        for (int k = 0; k < this.typeElements.size(); k++) {
            // True for every group but the last, that is, for elements inherited from a base type.
            inSuperClass = k < this.typeElements.size() - 1;
            Vector currentTypeElements = (Vector) this.typeElements.get(k);
            int currentSize = currentTypeElements.size();
            for (int i = 0; i < currentSize; i++) {
                ElementDecl decl = (ElementDecl) currentTypeElements.get(i);
                qName = decl.getName();
                TypeEntry te = decl.getType();
                String typeName = te.getName();

                //handle elements declared with predefined types (primitives,
                //object-references, etc)
                if (Helper.isPredefinedType(te)) {
                    // Complex-case predefined values are wrapped in a one-element Object[];
                    // toResult reads index 0 of that wrapper when deserializing.
                    if (Helper.isComplexCase(te)) {
                        pw.println("          new Object [] {" + toObjectReference(decl) + " } "
                                + stEnd);
                    } else {
                        pw.println("          " + toObjectReference(decl) + stEnd);
                    }
                } else if (te.isSimpleType()) {
                    // Non-predefined simple types get only this marker and no entry in objs.
                    pw.println("/************************************************************/");
                    pw.println("/************************************************************/");
                    pw.println("/************************************************************/");
                    pw.println("/          Enumerated Types are not supported                /");
                    pw.println("/************************************************************/");
                    pw.println("/************************************************************/");
                    pw.println("/************************************************************/");
                } else {
                    //handle elements which are declared to complex types
                    String getter = "get" + Utils.capitalizeFirstChar(toLocalVar(qName)) + "()";

                    String dims = te.getDimensions();
                    // Array-typed elements go through the generated serialize overload for arrays;
                    // only the bean's own arrays are recorded, so doArrayMethods emits overloads
                    // just for those.
                    if ((dims != null) && (dims.length() != 0)) {
                        pw.println("          serialize( " + getter + " )" + stEnd);
                        if (!inSuperClass) {
                            this.arrayTypes.add(decl);
                        }
                    } else {
                        // A null nested bean becomes a null entry instead of having serialize
                        // called on it.
                        pw.println("          " + "(" + getter + " != null ? " + getter
                                + ".serialize()  : null)" + stEnd);
                    }
                }
            }
        }
        pw.println("      };");
        pw.println("      return (Object)objs;");
        pw.println("      } finally {");
        pw.println("      recursionCheck = false;");
        pw.println("      }");
        pw.println("\t}");
        pw.println();
    }

    /**
     * This method generates into the passed pw the deserialize method of the Type implementation
     * class.
     */
    protected void doDeserialize(PrintWriter pw) {
        javax.xml.namespace.QName qName = null;

        int totalSize = 0;
        for (int k = 0; k < this.typeElements.size(); k++) {
            totalSize += ((Vector) this.typeElements.get(k)).size();
        }

        pw.println();
        pw.println("   public void deserialize( Object value )");
        pw.println("   {");
        pw.println("      Object[] values = (Object[])value;");
        // For a base with two elements and a bean with three, totalSize is 5 and the generated
        // guard checks values.length == 5.
        pw.println("      if ((values != null) && (values.length == " + totalSize + ")) {");

        // position runs across all groups, so the bean's first own element follows the last
        // inherited one.
        int position = 0;
        for (int k = 0; k < this.typeElements.size(); k++) {
            Vector currentTypeElements = (Vector) this.typeElements.get(k);
            int currentSize = currentTypeElements.size();
            for (int i = 0; i < currentSize; i++) {
                int currentPosition = position++;
                ElementDecl decl = (ElementDecl) currentTypeElements.get(i);
                qName = decl.getName();
                TypeEntry te = decl.getType();
                String typeName = te.getBaseType();
                // The setter text stops after its opening parenthesis; the code below appends the
                // argument and the closing part.
                String setter = "set" + Utils.capitalizeFirstChar(toLocalVar(qName)) + "( ";

                //handle elements declared with predefined types (primitives,
                //object-references, etc)
                if (Helper.isPredefinedType(te)) {
                    boolean complexCase = Helper.isComplexCase(te);
                    // For an int element count at position 2 this writes setCount(
                    // ((Integer)values[2]).intValue() );.
                    pw.println("         " + setter + toResult(decl, currentPosition, complexCase)
                            + " );");
                } else if (te.isSimpleType()) {
                    pw.println("/************************************************************/");
                    pw.println("/************************************************************/");
                    pw.println("/************************************************************/");
                    pw.println("/          Enumerated Types are not supported                /");
                    pw.println("/************************************************************/");
                    pw.println("/************************************************************/");
                    pw.println("/************************************************************/");
                } else {
                    //handle elements which are declared as complex types
                    String dims = te.getDimensions();
                    // A null slot leaves the property untouched.
                    pw.println("         if (values[" + currentPosition + "] != null) {");
                    pw.println("            Object objs = (Object)values[ " + currentPosition
                            + " ];");

                    if ((dims != null) && (dims.length() != 0)) {
                        // Arrays are rebuilt by the method doArrayDeserializer emits under the
                        // name Helper gives for this type; the doubled parenthesis closes both
                        // that call and the setter.
                        pw.println("         " + setter
                                + Helper.getDeserializerMethodName(te) + "( objs ));");
                    } else {
                        // Nested beans are created with a no-argument constructor and fill
                        // themselves from their own slot.
                        pw.println("            if (objs != null) {");
                        pw.println("               "
                                + te.getName()
                                + " _tmp = new "
                                + te.getName() + "();");
                        pw.println("               _tmp.deserialize( objs );");
                        pw.println("               " + setter + "_tmp );");
                        pw.println("            }");
                    }

                    pw.println("         }");
                }
            }
        }

        pw.println("      }");
        pw.println("   }");
        pw.println();
    }

    /**
     * This method generates the serializers/deserializers for arrays.
     */
    protected void doArrayMethods(PrintWriter pw) {
        List generatedList = new ArrayList(); //used to ensure unique types are generated.
        Iterator iter = this.arrayTypes.iterator();
        while (iter.hasNext()) {
            ElementDecl decl = (ElementDecl) iter.next();
            String type = decl.getType().getName();
            if (!generatedList.contains(type)) {
                generatedList.add(type);
                doArraySerializer(pw, decl);
                doArrayDeserializer(pw, decl);
            }
        }
    }

    /**
     * This method generates the serializers for arrays.
     */
    protected void doArraySerializer(PrintWriter pw, ElementDecl decl) {
        // The element class is the type name cut at its first bracket, so com.x.Item[] gives
        // com.x.Item.
        String targetType = decl.getType().getName().substring(
                0,
                decl.getType().getName().indexOf('['));

        pw.println();
        pw.println("   protected Object[] serialize( " + targetType
                + "[] obj ) throws javax.xml.rpc.JAXRPCException");
        pw.println("   {");
        pw.println("        Object[] data = null;");
        pw.println("        if (obj != null) {");
        pw.println("           data = new Object[ obj.length ];");
        pw.println("           for (int i = 0; i < obj.length; i++ ) {");
        pw.println("              if (obj[ i ] != null) {");
        pw.println("        \t      data[ i ] = obj[i].serialize();");
        pw.println("              }");
        pw.println("           }");
        pw.println("        }");
        pw.println("        return data;");
        pw.println("   }");
        pw.println();
    }

    /**
     * This method generates the deserializers for arrays.
     */
    protected void doArrayDeserializer(PrintWriter pw, ElementDecl decl) {
        String targetType = decl.getType().getName().substring(
                0,
                decl.getType().getName().indexOf('['));

        pw.println();
        pw.println("   protected " + decl.getType().getName() + " "
                + Helper.getDeserializerMethodName(decl.getType()) + "( " + "Object inputObjs )");
        pw.println("   {");
        pw.println("     \t" + decl.getType().getName() + " data = null;");
        pw.println("       Object [] values = (Object[])inputObjs;");
        pw.println("       if (values != null) {");
        pw.println("     \t   data = new " + targetType + "[ values.length ];");
        pw.println("          for (int i = 0; i < values.length; i++ ) {");
        pw.println("             if (values[i] != null) {");
        pw.println("                Object objs = (Object)values[i];");
        pw.println("                if ((objs != null)) {");
        pw.println("        \t        data[ i ] = new " + targetType + "();");
        pw.println("        \t        data[ i ].deserialize( objs );");
        pw.println("                }");
        pw.println("             }");
        pw.println("\t\t   }");
        pw.println("      }");
        pw.println("      return data;");
        pw.println("   }");
    }

    /**
     * In order to process getter/setters for float and doubles, we need to declare conversion
     * methods.
     * 
     * NOTE: this can probably be done in a more clever way.
     */
    protected void doFloatDoubleMethods(PrintWriter pw) {

        boolean generateParseFloat = false;
        boolean generateParseDouble = false;
        boolean generateParseFloatArray = false;
        boolean generateParseDoubleArray = false;
        boolean generateParseFloatObject = false;
        boolean generateParseDoubleObject = false;
        boolean generateParseFloatObjectArray = false;
        boolean generateParseDoubleObjectArray = false;
        javax.xml.namespace.QName qName = null;

        int size = this.elements.size();
        for (int i = 0; i < size; i++) {
            ElementDecl decl = (ElementDecl) this.elements.get(i);
            qName = decl.getName();
            TypeEntry te = decl.getType();

            //handle elements declared with predefined types (primitives,
            //object-references, etc)
            if (Helper.isPredefinedType(te)) {
                String name = te.getName();
                // Names are first mapped to their JSR 172 stub type so the comparisons below match
                // that form.
                name = Helper.getJsr172StubDataType(name);

                generateParseFloat = generateParseFloat ? true : name.equals("float");
                generateParseDouble = generateParseDouble ? true : name.equals("double");
                generateParseFloatArray = generateParseFloatArray ? true : name.equals("float[]");
                generateParseDoubleArray = generateParseDoubleArray ? true : name
                        .equals("double[]");
                // Wrapper types are matched in both short and fully qualified form.
                generateParseFloatObject = generateParseFloatObject ? true : name.equals("Float");
                generateParseDoubleObject = generateParseDoubleObject ? true : name.equals("Double");
                generateParseFloatObject = generateParseFloatObject ? true : name
                        .equals("java.lang.Float");
                generateParseDoubleObject = generateParseDoubleObject ? true : name
                        .equals("java.lang.Double");

                generateParseFloatObjectArray = generateParseFloatObjectArray ? true : name
                        .equals("Float[]");
                generateParseDoubleObjectArray = generateParseDoubleObjectArray ? true : name
                        .equals("Double[]");
                generateParseFloatObjectArray = generateParseFloatObjectArray ? true : name
                        .equals("java.lang.Float[]");
                generateParseDoubleObjectArray = generateParseDoubleObjectArray ? true : name
                        .equals("java.lang.Double[]");
            }
        }

        // The scalar parse and convert pair is written also when only the array form occurs.
        if (generateParseFloat || generateParseFloatArray) {
            Helper.doGenerateParseFloatDouble("float", "Float", pw);
            Helper.doGenerateConvertFloatDouble("float", pw, true);
        }

        if (generateParseDouble || generateParseDoubleArray) {
            Helper.doGenerateParseFloatDouble("double", "Double", pw);
            Helper.doGenerateConvertFloatDouble("double", pw, true);
        }

        if (generateParseFloatObject || generateParseFloatObjectArray) {
            Helper.doGenerateParseFloatDoubleObject("Float", pw);
            Helper.doGenerateConvertFloatDouble("Float", pw, false);
        }

        if (generateParseDoubleObject || generateParseDoubleObjectArray) {
            Helper.doGenerateParseFloatDoubleObject("Double", pw);
            Helper.doGenerateConvertFloatDouble("Double", pw, false);
        }

        // Array helpers are written in addition to the scalar ones, never instead of them.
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

    /**
     * Convenience method to create a QName constant
     */
    protected String toConstant(javax.xml.namespace.QName qName) {
        // The element's local name is made into a Java identifier before the prefix is added.
        return "__QNAME_" + JavaUtils.xmlNameToJava(qName.getLocalPart());
    }

    /**
     * Convenience method to create a QName constant
     */
    protected String toConstant(String typeName) {
        // Dots become underscores, so a.b.C gives __QNAME_a_b_C.
        return "__QNAME_" + typeName.replace('.', '_');
    }

    /**
     * Convenience method to create an ELEMENT constant
     */
    protected String toElemName(javax.xml.namespace.QName qName) {
        return "__ELEM_" + toLocalVar(qName);
    }

    /**
     * Convenience method to create a local var string
     */
    protected String toLocalVar(javax.xml.namespace.QName qName) {
        return JavaUtils.xmlNameToJava(qName.getLocalPart());
    }

    /**
     * Convenience method to create a new QName expression
     */
    protected String getNewQName(javax.xml.namespace.QName qName) {
        return Utils.getNewQName(qName);
    }

    /**
     * converts an element decl to a jsr172 object reference string.
     */
    protected String toObjectReference(ElementDecl decl) {
        String result = null;

        javax.xml.namespace.QName qName = decl.getName();
        TypeEntry te = decl.getType();
        String localVar = this.toLocalVar(qName);
        // Only a type named exactly boolean gets an is-prefixed getter; every other name, Boolean
        // included, uses get.
        String getter = (te.getName().equals("boolean") ? "is" : "get")
                + Utils.capitalizeFirstChar(localVar) + "()";
        String baseType = te.getBaseType();
        String typeName = te.getName();

        typeName = Helper.getJsr172StubDataType(typeName);
        String conversion = (String) Helper.conversionMappings.get(typeName);

        baseType = Helper.getJsr172StubDataType(baseType);

        if (conversion == null) {
            if (baseType != null) {
                String resultType = (String) objectReferenceMappings.get(baseType);
                if (resultType != null) {
                    // If the base type maps to int, an element count gives new Integer( getCount()
                    // ).
                    result = "new " + resultType + "( " + getter + " )";
                } else {
                    // Base types with no wrapper mapping, such as String, are already objects and
                    // go in as the getter's result.
                    result = getter;
                }
            } else {
                result = getter;
            }
        } else {
            result = conversion + "( " + getter + " )";
        }

        return result;
    }

    /**
     * converts an element decl for a compatible jsr172 type
     */
    protected String toResult(ElementDecl decl, int index, boolean complexCase) {
        String result = null;

        javax.xml.namespace.QName qName = decl.getName();
        TypeEntry te = decl.getType();
        String localVar = this.toLocalVar(qName);

        String definedTypeName = te.getName();
        definedTypeName = Helper.getJsr172StubDataType(definedTypeName);
        result = (String) resultMappings.get(definedTypeName);

        if (result == null) {
            result = "null";
        }

        String vArray = "values[" + index + "]";

        //JAX-RPC wants to serialize the primitive as a 1-D array.
        //when we have this situation, we need to pocket down into the
        //data element, which is array element locial 0, to get the real value
        //for the result.
        if (complexCase) {
            // With complexCase, an int at index 3 becomes
            // ((Integer)((Object[])values[3])[0]).intValue().
            vArray = "((Object[])values[" + index + "])[0]";
        }

        // Only the first % is replaced; each template in resultMappings contains exactly one.
        int ix = result.indexOf('%');
        if (ix != -1) {
            result = result.substring(0, ix) + vArray + result.substring(ix + 1);
        }

        return result;
    }
}
