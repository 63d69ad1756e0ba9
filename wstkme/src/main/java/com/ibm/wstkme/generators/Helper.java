/*
 * Produces Java source text for generated web-service client stubs from Apache Axis WSDL
 * symbol-table entries and Java type-name strings. A static initializer fills lookup tables keyed
 * by Java type names, and these tables drive cast, parse and conversion expressions, the
 * element-construction code built by typeEntryToElement through typeToBaseElement or
 * typeToComplexElement and then typeToElement, and the helper methods that the doGenerate methods
 * print to a PrintWriter. The emitted helper names must match the names stored in
 * conversionMappings and the parseTo calls produced by castToReturnValue. Several methods switch
 * on the JSR172_WME bit of StubWizardPage.platform, and castStringToKSoapPrimitive sets the shared
 * useHelper flag.
 */
package com.ibm.wstkme.generators;

import com.ibm.wstkme.wsdlwizard.wizards.StubWizardPage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;

import org.apache.axis.utils.JavaUtils;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.ServiceEntry;
import org.apache.axis.wsdl.symbolTable.SymTabEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Utils;

/**
 * this class contains utility method for handling types, data-types, mapping and
 * generating specific methods etc
 */
public class Helper {
	/**
	 * Only the keys matter here; every value is null. isPredefinedType strips any dimension suffix
	 * before the lookup, so a TypeEntry named "int[]" with dimensions matches through the key
	 * "int".
	 */
	static Map predefinedTypes = null;
	/**
	 * Maps a Java type name, scalar or with a "[]" suffix, to the source text of a
	 * javax.microedition.xml.rpc.Type constant. The scalar and array forms share one constant, so
	 * "int" and "int[]" both give Type.INT.
	 */
	static Map valueTypeMappings = null;
	/**
	 * Maps a float or double type name to the name of a conversion method that the stub must
	 * contain. The short names ("Float") and the qualified names ("java.lang.Float") map to the
	 * same method. It is consulted only when the platform lacks the JSR172_WME bit.
	 */
	public static Map conversionMappings = null;
	//key is java type, value is null
	public static Map nillableTypes = null;
	/**
	 * Every line that typeEntryToElement writes ends with this platform line separator.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");
	//code should add somewhere also conversionHelper methods in the stub class if this flag is true.
	public static boolean useHelper = false;

	static {
		// The fields start out null, so each of these checks passes when the class is first
		// initialized and each table is filled once.
		if (predefinedTypes == null) {
			predefinedTypes = new HashMap();
			predefinedTypes.put("boolean", null);
			predefinedTypes.put("int", null);
			predefinedTypes.put("byte", null);
            // "byte[]" is a key of its own, so a type reported by that name with no dimensions
            // still counts as predefined.
            predefinedTypes.put("byte[]", null);
			predefinedTypes.put("short", null);
			predefinedTypes.put("long", null);
			predefinedTypes.put("float", null);
			predefinedTypes.put("double", null);
			
			predefinedTypes.put("java.lang.String", null);
            predefinedTypes.put("java.lang.Integer", null);
            predefinedTypes.put("java.lang.Byte", null);
            predefinedTypes.put("java.lang.Short", null);
            predefinedTypes.put("java.lang.Long", null);
            predefinedTypes.put("java.lang.Float", null);
            predefinedTypes.put("java.lang.Double", null);
            predefinedTypes.put("java.lang.Boolean", null);
			predefinedTypes.put("javax.xml.namespace.QName", null);
		}
		
		if (nillableTypes == null) {
			// Lists the same reference types as predefinedTypes, because only these can carry a
			// null value.
			nillableTypes = new HashMap();
			nillableTypes.put("java.lang.String", null);
			nillableTypes.put("java.lang.Integer", null);
            nillableTypes.put("java.lang.Byte", null);
            nillableTypes.put("java.lang.Short", null);
            nillableTypes.put("java.lang.Long", null);
            nillableTypes.put("java.lang.Float", null);
            nillableTypes.put("java.lang.Double", null);
            nillableTypes.put("java.lang.Boolean", null);
			nillableTypes.put("javax.xml.namespace.QName", null);
		}

		if (conversionMappings == null) {
			conversionMappings = new HashMap();

			//java primitive
			conversionMappings.put("float", "convertFloattoString");
			// Array types map to the ...ArraytoStringArray methods that
			// doGenerateConvertFloatDoubleArray prints; those methods take Object and cast it to
			// the array type.
			conversionMappings.put("float[]", "convertFloatArraytoStringArray");
			conversionMappings.put("double", "convertDoubletoString");
			conversionMappings.put("double[]", "convertDoubleArraytoStringArray");

			//java.lang classes
			conversionMappings.put("Float", "convertFloatObjecttoString");
			conversionMappings.put("Float[]", "convertFloatObjectArraytoStringArray");
			conversionMappings.put("Double", "convertDoubleObjecttoString");
			conversionMappings.put("Double[]", "convertDoubleObjectArraytoStringArray");

			conversionMappings.put("java.lang.Float", "convertFloatObjecttoString");
			conversionMappings.put("java.lang.Float[]", "convertFloatObjectArraytoStringArray");
			conversionMappings.put("java.lang.Double", "convertDoubleObjecttoString");
			conversionMappings.put("java.lang.Double[]", "convertDoubleObjectArraytoStringArray");
		}
		
		if (valueTypeMappings == null) {
			// Scalar and "[]" keys cover the primitive, wrapper, String and QName types.
			// typeToValueType normalizes any array name to the base name plus "[]" before it looks
			// up this table.
			valueTypeMappings = new HashMap();
			valueTypeMappings.put("boolean","javax.microedition.xml.rpc.Type.BOOLEAN");
			valueTypeMappings.put("boolean[]","javax.microedition.xml.rpc.Type.BOOLEAN");
			valueTypeMappings.put("int","javax.microedition.xml.rpc.Type.INT");
			valueTypeMappings.put("int[]","javax.microedition.xml.rpc.Type.INT");
			valueTypeMappings.put("byte","javax.microedition.xml.rpc.Type.BYTE");
			valueTypeMappings.put("byte[]","javax.microedition.xml.rpc.Type.BYTE");
			valueTypeMappings.put("short","javax.microedition.xml.rpc.Type.SHORT");
			valueTypeMappings.put("short[]","javax.microedition.xml.rpc.Type.SHORT");
			valueTypeMappings.put("long","javax.microedition.xml.rpc.Type.LONG");
			valueTypeMappings.put("long[]","javax.microedition.xml.rpc.Type.LONG");
			valueTypeMappings.put("float","javax.microedition.xml.rpc.Type.FLOAT");
			valueTypeMappings.put("float[]","javax.microedition.xml.rpc.Type.FLOAT");
			valueTypeMappings.put("double","javax.microedition.xml.rpc.Type.DOUBLE");
			valueTypeMappings.put("double[]","javax.microedition.xml.rpc.Type.DOUBLE");	
			valueTypeMappings.put("java.lang.String","javax.microedition.xml.rpc.Type.STRING");
			valueTypeMappings.put("java.lang.String[]","javax.microedition.xml.rpc.Type.STRING");
			valueTypeMappings.put("java.lang.Integer","javax.microedition.xml.rpc.Type.INT");
			valueTypeMappings.put("java.lang.Integer[]","javax.microedition.xml.rpc.Type.INT");
            valueTypeMappings.put("java.lang.Byte","javax.microedition.xml.rpc.Type.BYTE");
            valueTypeMappings.put("java.lang.Byte[]","javax.microedition.xml.rpc.Type.BYTE");
            valueTypeMappings.put("java.lang.Short","javax.microedition.xml.rpc.Type.SHORT");
            valueTypeMappings.put("java.lang.Short[]","javax.microedition.xml.rpc.Type.SHORT");
            valueTypeMappings.put("java.lang.Long","javax.microedition.xml.rpc.Type.LONG");
            valueTypeMappings.put("java.lang.Long[]","javax.microedition.xml.rpc.Type.LONG");
            valueTypeMappings.put("java.lang.Float","javax.microedition.xml.rpc.Type.FLOAT");
            valueTypeMappings.put("java.lang.Float[]","javax.microedition.xml.rpc.Type.FLOAT");
            valueTypeMappings.put("java.lang.Double","javax.microedition.xml.rpc.Type.DOUBLE");
            valueTypeMappings.put("java.lang.Double[]","javax.microedition.xml.rpc.Type.DOUBLE");
            valueTypeMappings.put("java.lang.Boolean","javax.microedition.xml.rpc.Type.BOOLEAN");
            valueTypeMappings.put("java.lang.Boolean[]","javax.microedition.xml.rpc.Type.BOOLEAN");
			valueTypeMappings.put("javax.xml.namespace.QName","javax.microedition.xml.rpc.Type.QNAME");
			valueTypeMappings.put("javax.xml.namespace.QName[]","javax.microedition.xml.rpc.Type.QNAME");
			
		}
	}

    /**
     * Cuts the binding name at the last occurrence of "Binding" and appends the suffix.
     * "StockSoapBinding" with "_Stub" gives "StockSoap_Stub", and "Stock" gives "Stock_Stub".
     * Anything after the match is dropped, so "BindingPort" gives just "_Stub".
     */
    public static String constructName(BindingEntry bEntry, String sufix) {
        String name;
        String bindingSuffix = "Binding";

        name = bEntry.getName();
        int index = name.lastIndexOf(bindingSuffix);
        if (index == -1) 
            return name+sufix;
        else
            return name.substring(0, index) +sufix;
    }

    public static String getDefaultEndpoint(SymbolTable symbolTable) {
        String ret = null;
        // Each map value is a Vector of symbol-table entries, and only ServiceEntry instances are
        // examined. The maps' iteration order decides which service and port are seen first.
        Iterator it = symbolTable.getHashMap().values().iterator();
        // Look through all the Vectors in the symbol table
        while (it.hasNext()) {
            Vector v = (Vector) it.next();
            for (int i = 0; i < v.size(); i++) {
                SymTabEntry entry = (SymTabEntry) v.elementAt(i);

                if (entry instanceof ServiceEntry) {
                    ServiceEntry servEntry = (ServiceEntry) entry;
                    Service service = servEntry.getService();

                    // Loop through ports, finding the SOAP/HTTP address
                    // and returning its endpoint
                    Map portMap = service.getPorts();
                    Iterator portIterator = portMap.values().iterator();
                    while (portIterator.hasNext()) {
                        Port port = (Port) portIterator.next();


                        List list = port.getExtensibilityElements();
                        Iterator portExtensibilityIterator = list.iterator();
                        while(portExtensibilityIterator.hasNext()) {
                            Object obj = portExtensibilityIterator.next();

                            // The first SOAP or HTTP address found on any port ends the whole
                            // search. Other extensibility elements are passed over.
                            if (obj instanceof SOAPAddress) {
                                SOAPAddress addr = (SOAPAddress) obj;
                                ret =  addr.getLocationURI();
                                return ret;
                            } else if (obj instanceof HTTPAddress) {
                                HTTPAddress addr = (HTTPAddress) obj;
                                ret =  addr.getLocationURI();
                                return ret;
                            }
                        }
                    }
                }
            }
        }
        // Still null when no service port carries a SOAP or HTTP address.
        return ret;
    }

    /**
     * Returns whatever getSoapActionURI gives for the first SOAPOperation element. When the
     * operation has no such element, the result is an empty string rather than null.
     */
    public static String getSoapActionFromOperation(BindingOperation op) {
        //Use the soap action of the first SOAP operation extensibility element.
        for (Iterator loopExtensibilities = op.getExtensibilityElements().iterator(); loopExtensibilities.hasNext();) {
            Object extElement = loopExtensibilities.next();
            if (extElement instanceof SOAPOperation)
            {
                SOAPOperation soapop = (SOAPOperation)extElement;
                return soapop.getSoapActionURI();
            }
        }
        return "";
    }

    /**
     * Every SOAPOperation element is scanned without stopping, so the last one's style wins. A
     * null style defers to the binding's style (its name, since Axis keeps Style in a package
     * named enum, which Java 5+ source cannot name).
     */
    public static boolean isDocumentStyle(BindingOperation op, BindingEntry bEntry) {
        //Check for an extensibility element over-riding the parameter style given.
        String opStyle = null;
        for (Iterator loopExtensibilities = op.getExtensibilityElements().iterator(); loopExtensibilities.hasNext();) {
            Object extElement = loopExtensibilities.next();
            if (extElement instanceof SOAPOperation) 
            {
                SOAPOperation soapop = (SOAPOperation) extElement;
                opStyle = soapop.getStyle();
            }
        }

        // The per-operation style takes precedence, and the binding's style is used only when no
        // SOAPOperation supplied one.
        String style = (opStyle != null) ? opStyle : bEntry.getBindingStyle().getName();

        boolean isDocumentStyle = false;

        // The comparison is exact and case-sensitive, so "rpc", a null style or any other value
        // yields false.
        if ("document".equals(style)) {
            isDocumentStyle = true;
        }
        return isDocumentStyle;
    }

    public static String primitiveToObject(String primitiveType) {
        //String stays as is, int and boolean map to their wrappers, any other type is returned as Object
        if ("java.lang.String".equals(primitiveType)) {
            return primitiveType;
        } else if ("int".equals(primitiveType)) {
            return "java.lang.Integer";
        } else if ("boolean".equals(primitiveType)) {
            return "java.lang.Boolean";
        } else {
            return "java.lang.Object";
        }
    }

    /**
     * Builds an expression that turns the String variable name into the value passed to a KSoap
     * call. For example, ("v", "int") gives "java.lang.Integer.valueOf(v)". Non-array types, and
     * "byte[]", pass the variable through unchanged, while every other array is wrapped in a
     * makeSingleElementVector call.
     */
    public static String castStringToKSoapPrimitive(String name, String type) {
        if ("int".equals(type)) {
            return "java.lang.Integer.valueOf("+name+")";
        }
        if ("boolean".equals(type)) {
            // The result is a bare conditional expression. Any value other than the exact string
            // "true" gives Boolean false.
            return "\"true\".equals("+ name + ") ? new java.lang.Boolean(true) : new java.lang.Boolean(false)";
        }
        // This check has to come after the int and boolean tests, because those types also contain
        // no '['. The byte[] test has to come after it, because "byte[]" contains '['.
        if (type.indexOf("[") == -1) {
            return name;
        } 
        if ("byte[]".equals(type)) {
            return name;
        }
        // This side effect tells the caller that the stub needs the makeSingleElementVector
        // helper.
        useHelper = true;
        return "makeSingleElementVector("+name+")";
    }

    /**
     * Builds an expression converting the String variable name to the declared JSR-172 type. Array
     * types become one-element array literals; for example, ("s", "long[]") gives "new long[]{
     * java.lang.Long.parseLong(s) }". Types without a case of their own, such as String, float,
     * double, QName or complex types, fall through to the final branch.
     */
    public static String castStringToJsr172Primitive(String name, String type) {
        if ("int".equals(type)) {
            // The parse calls run in the generated code, where text that is not a number throws
            // NumberFormatException.
            return "java.lang.Integer.valueOf("+name+").intValue()";
        }
        if ("int[]".equals(type)) {
            return "new "+type+"{ java.lang.Integer.valueOf("+name+").intValue() }";
        }
        if ("short".equals(type)) {
            return "java.lang.Short.parseShort("+name+")";
        }
        if ("short[]".equals(type)) {
            return "new "+type+"{ java.lang.Short.parseShort("+name+") }";
        }
        if ("long".equals(type)) {
            return "java.lang.Long.parseLong("+name+")";
        }
        if ("long[]".equals(type)) {
            return "new "+type+"{ java.lang.Long.parseLong("+name+") }";
        }
        if ("boolean".equals(type)) {
            // As in the KSoap case, only the exact string "true" converts to true. "TRUE" or "1"
            // give false.
            return "\"true\".equals("+ name + ")";
        }
        if ("boolean[]".equals(type)) {
            return "new "+type+"{ \"true\".equals("+ name + ") }";
        }
        if ("byte".equals(type)) {
            return "java.lang.Byte.parseByte("+name+")";
        }
        if ("byte[]".equals(type)) {
            return "new "+ type + "{ java.lang.Byte.parseByte("+name+") }";
        }
        if ("java.lang.Integer".equals(type)) {
            return type+".valueOf("+name+")";
        }
        if ("java.lang.Integer[]".equals(type)) {
            return "new "+type+"{ java.lang.Integer.valueOf("+name+") }";
        }
        if ("java.lang.Short".equals(type)) {
            // For example, ("s", "java.lang.Short") gives "new
            // java.lang.Short(java.lang.Short.parseShort(s))".
            return "new "+type+"("+type+".parseShort("+name+"))";
        }
        if ("java.lang.Short[]".equals(type)) {
            return "new "+type+"{ new java.lang.Short(java.lang.Short.parseShort("+name+")) }";
        }
        if ("java.lang.Long".equals(type)) {
            return "new "+type+"("+type+".parseLong("+name+"))";
        }
        if ("java.lang.Long[]".equals(type)) {
            return "new "+type+"{ new java.lang.Long(java.lang.Long.parseLong("+name+")) }";
        }
        if ("java.lang.Boolean".equals(type)) {
            return "new "+ type + "(\"true\".equals("+name+"))";
        }
        if ("java.lang.Boolean[]".equals(type)) {
            return "new "+ type + "{ new java.lang.Boolean(\"true\".equals("+name+")) }";
        }
        if ("java.lang.Byte".equals(type)) {
            return "new "+ type + "("+type+".parseByte("+name+"))";
        }
        if ("java.lang.Byte[]".equals(type)) {
            return "new "+ type + "{ new java.lang.Byte(java.lang.Byte.parseByte("+name+")) }";
        }

        // Passes the value through unchanged when the JSR172_WME bit is set or no conversion is
        // registered for the type. Otherwise it calls the mapped method; for example, ("v",
        // "double") without the bit gives "convertDoubletoString ( v ) ".
        if (((StubWizardPage.platform & StubWizardPage.JSR172_WME )== StubWizardPage.JSR172_WME) || ! conversionMappings.containsKey(type)) {
            //the go on case
            if ( type.indexOf("[") != -1 ) {//if its an array
                // Any array type reaching this point becomes a String[] literal, whatever its
                // element type. For example, ("s", "java.lang.String[]") gives "new
                // java.lang.String[] {s}".
                return "new java.lang.String[] {"+name+"}";
            }
            return name;
        } else {
            // parametrize the method call using the conversionMappings map
            return conversionMappings.get( type ) + " ( "+name+" ) ";
        }
    }

    /**
     * Builds an expression that reads the generated variable returnObject as the given type.
     * Primitives are unwrapped through their wrapper class, while wrappers and primitive arrays
     * are plain casts. Float and double depend on the platform bit, and any other type falls to
     * the closing array or element-zero cast.
     */
    public static String castToReturnValue(String type) {
        if ("java.lang.String".equals(type)) {
            return "("+type+") returnObject";
        }
        if( "java.lang.String[]".equals( type ) ){
            return "("+type+") returnObject";
        }
        if ("int".equals(type)) {
            // For example, "int" gives "((java.lang.Integer) (returnObject)).intValue()".
            return "((java.lang.Integer) (returnObject)).intValue()";
        }
        if( "int[]".equals( type ) ){
            return "("+type+") returnObject";
        }
        if ("java.lang.Integer".equals(type)) {
            return "("+type+") returnObject";
        }
        if ("java.lang.Integer[]".equals(type)) {
            return "("+type+") returnObject";
        }
        if ("short".equals(type)) {
            return "((java.lang.Short) (returnObject)).shortValue()";
        }
        if( "short[]".equals( type ) ){
            return "("+type+") returnObject";
        }
        if ("java.lang.Short".equals(type)) {
            return "("+type+") returnObject";
        }
        if ("java.lang.Short[]".equals(type)) {
            return "("+type+") returnObject";
        }
        if ("long".equals(type)) {
            return "((java.lang.Long) (returnObject)).longValue()";
        }
        if( "long[]".equals( type ) ){
            return "("+type+") returnObject";
        }
        if ("java.lang.Long".equals(type)) {
            return "("+type+") returnObject";
        }
        if ("java.lang.Long[]".equals(type)) {
            return "("+ type + ") returnObject";
        }
        if ("byte".equals(type)) {
            return "((java.lang.Byte) (returnObject)).byteValue()";
        }
        if( "byte[]".equals( type ) ){
            return "("+type+") returnObject";
        }
        if ("java.lang.Byte".equals(type)) {
            return "("+type+") returnObject";
        }
        if ("java.lang.Byte[]".equals(type)) {
            return "("+type+") returnObject";
        }
        if ("boolean".equals(type)) {
            return "((java.lang.Boolean) (returnObject)).booleanValue()";
        }
        if( "boolean[]".equals( type ) ){
            return "("+type+") returnObject";
        }
        if ("java.lang.Boolean".equals(type)) {
            return "("+type+") returnObject";
        }
        if ("java.lang.Boolean[]".equals(type)) {
            return "("+ type + ") returnObject";
        }

        // With the bit set, the stub declares float and double values as String, as
        // getJsr172StubDataType shows, so only a String or String[] cast is needed.
        if( (StubWizardPage.platform & StubWizardPage.JSR172_WME )== StubWizardPage.JSR172_WME ){
            //float
            if( "float".equals( type ) ){
                return "(java.lang.String) returnObject";
            }
            if( "float[]".equals( type ) ){
                return "(java.lang.String[]) returnObject";
            }
            if( "java.lang.Float".equals( type ) ){
                return "(java.lang.String) returnObject";
            }
            if( "java.lang.Float[]".equals( type ) ){
                return "(java.lang.String[]) returnObject";
            }
            //double
            if( "double".equals( type ) ){
                return "(java.lang.String) returnObject";
            }
            if( "double[]".equals( type ) ){
                return "(java.lang.String[]) returnObject";
            }
            if( "java.lang.Double".equals( type ) ){
                return "(java.lang.String) returnObject";
            }
            if( "java.lang.Double[]".equals( type ) ){
                return "(java.lang.String[]) returnObject";
            }
        }else{
            //use the utlitity methods defined in the stub
            if( "float".equals( type ) ){
                // These names must match the printed helpers; doGenerateParseFloatDouble("float",
                // "Float", pw) emits parseToFloat, and the Array and Object variants supply the
                // rest.
                return "parseToFloat (returnObject)";
            }
            if( "float[]".equals( type ) ){
                return "parseToFloatArray (returnObject)";
            }
            if( "java.lang.Float".equals( type ) ){
                return "parseToFloatObject (returnObject)";
            }
            if( "java.lang.Float[]".equals( type ) ){
                return "parseToFloatObjectArray (returnObject)";
            }
            //double
            if( "double".equals( type ) ){
                return "parseToDouble (returnObject)";
            }
            if( "double[]".equals( type ) ){
                return "parseToDoubleArray (returnObject)";
            }
            if( "java.lang.Double".equals( type ) ){
                return "parseToDoubleObject (returnObject)";
            }
            if( "java.lang.Double[]".equals( type ) ){
                return "parseToDoubleObjectArray (returnObject)";
            }

        }

        // Any remaining array type, such as an array of a complex type, is cast from returnObject
        // as a whole.
        if (type.indexOf("[") != -1) { //its an array, so cast the result to whatever
            return "("+type+") returnObject";
        }
        // Any remaining scalar, such as QName or a complex type Foo, reads element zero, as in
        // "(Foo) returnObject[0]". Here the generated returnObject must be an array.
        return "("+type+") returnObject[0]";
    }

    /**
     * Boxes the five listed primitives; for example, ("n", "short") gives "new
     * java.lang.Short(n)". Without the JSR172_WME bit, float and double types go through their
     * conversion method. Every other type, including float with the bit set, is returned as the
     * bare name.
     */
    public static String castPrimitiveToObject(String name, String type) {
        if ("int".equals(type)) {
            return "new java.lang.Integer("+name+")";
        }
        if ("short".equals(type)) {
            return "new java.lang.Short("+name+")";
        }
        if ("long".equals(type)) {
            return "new java.lang.Long("+name+")";
        }
        if ("byte".equals(type)) {
            return "new java.lang.Byte("+name+")";
        }
        if ("boolean".equals(type)) {
            return "new java.lang.Boolean("+name+")";
        }

        if ((StubWizardPage.platform & StubWizardPage.JSR172_WME )!= StubWizardPage.JSR172_WME && conversionMappings.containsKey(type) ){
            return conversionMappings.get( type ) + " ( "+name+" ) ";
        }

        return name;
    }

    /**
     * Chooses the declared stub type. With the bit set, float and double scalars or wrappers
     * become String, and their arrays become String[]. This matches the String casts that
     * castToReturnValue emits.
     */
    public static String getJsr172StubDataType( String type){
        //if platform is j2me without float and double, then the stub should generate code for the plain type. eg. a float should be generated as Sting
        if( (StubWizardPage.platform & StubWizardPage.JSR172_WME )!= StubWizardPage.JSR172_WME ){
            return type;
        }else if( "float".equals( type ) ){
            return "java.lang.String";
        }else if( "float[]".equals( type ) ){
            return "java.lang.String[]";
        }else if( "double".equals( type ) ){
            return "java.lang.String";
        }else if( "double[]".equals( type ) ){
            return "java.lang.String[]";
        }else if( "java.lang.Float".equals( type ) ){
            return "java.lang.String";
        }else if( "java.lang.Float[]".equals( type ) ){
            return "java.lang.String[]";
        }else if( "java.lang.Double".equals( type ) ){
            return "java.lang.String";
        }else if( "java.lang.Double[]".equals( type ) ){
            return "java.lang.String[]";
        }
        return type;
    }

    /**
     * A null or empty input is returned as is. For example, "float" gives "Float", which the
     * doGenerate methods use to build wrapper-class and method names.
     */
    public static String capitalizeFirst( String in ){
        if( in == null || in.length() == 0 )return in;
        if( in.length() == 1 ){
            return in.toUpperCase();
        }

        String temp = in.substring( 0, 1 );
        return temp.toUpperCase() + in.substring( 1, in.length() );
    }

    /** *******************************************************
    * Type coverter methods
    * *********************************************************
    */
    public static String getDeserializerMethodName( TypeEntry te ){
        // The type name must contain '['. Otherwise indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. For example, "a.b.Item[]" gives "deserialize_a_b_Item".
        return "deserialize_" + te.getName().substring(0, te.getName().indexOf('[') ).replace('.', '_');
    }
    public static boolean isPredefinedType( TypeEntry type ){
        // The dimension suffix is stripped only when getDimensions is non-empty. A name with
        // brackets but no dimensions is looked up whole, which is how "byte[]" matches.
        String typeName = type.getName();
        //only look for the name minus the dimensions
        String dims = type.getDimensions();
        if ((dims != null) && (dims.length() > 0)) {
            int index = typeName.indexOf('[');
            if (index != -1)
                typeName = typeName.substring(0, index);
        }
        return predefinedTypes.containsKey(typeName);
    }

    /*
     * here a refType should be considered,
     * if refType is of complexType it will need an extra nested element
     */
    public static boolean isComplexCase( TypeEntry type ){
        boolean complexCase = false;
        // The result is true only for a predefined type name whose schema node has the local name
        // complexType, compared without regard to case. A null node always gives false.
        if( isPredefinedType(type) && (type.getNode() != null) ){
            if( type.getNode().getLocalName().equalsIgnoreCase("ComplexType") ){
                complexCase = true;
            }
        }
        return complexCase;
    }

    public static TypeEntry getRefType( TypeEntry type ){
        //the minimun simple types defined in the schema
        String dims = type.getDimensions();

        // Array types are returned unchanged even if they have a ref type. A non-array type gives
        // its ref type if there is one, otherwise itself.
        if ((dims != null) && (dims.length() > 0)) {
            return type;
        } else {
            if( type.getRefType() != null ){
                return type.getRefType();
            }else{
                return type;
            }
        }
    }
        
	/**
	 * Strips the dimension suffix the same way isPredefinedType does, so "java.lang.Integer[]" is
	 * nillable and "int[]" is not.
	 */
	public static boolean isNillable(TypeEntry type) {
		String typeName = type.getName();

		//only look for the name minus the dimensions
		String dims = type.getDimensions();
		if ((dims != null) && (dims.length() > 0)) {
			int index = typeName.indexOf('[');
			if (index != -1)
				typeName = typeName.substring(0, index);
		}
		return nillableTypes.containsKey(typeName);
	}

	/**
	 * Every array is reduced to its base name plus a single "[]", so "int[][]" is looked up as
	 * "int[]" and gives Type.INT.
	 */
	public static String typeToValueType(TypeEntry type) {
		boolean arrayType = false;
		String typeName = type.getName();

		//only look for the name minus the dimensions
		String dims = type.getDimensions();
		if ((dims != null) && (dims.length() > 0)) {
			int index = typeName.indexOf('[');
			if (index != -1){
				typeName = typeName.substring(0, index);
				typeName = typeName + "[]";
				arrayType = true;
			}
		}
		String result = (String)valueTypeMappings.get(typeName);
		// Unmapped types fall back to ValueType.COMPLEXTYPE, or COMPLEXTYPE_ARRAY for arrays,
		// instead of a Type constant.
		if (result == null) {
			result = "javax.microedition.xml.rpc.ValueType.COMPLEXTYPE" 
			+ (arrayType ? "_ARRAY" : "");
		}
		return result;
	}
    
	/**
	 * Unpacks the declaration's type and its minOccurs flag, then delegates to the TypeEntry
	 * overload.
	 */
	public static String typeToBaseElement(String qname, org.apache.axis.wsdl.symbolTable.ElementDecl elem) {
		TypeEntry te = elem.getType();
		return typeToBaseElement(qname,te,elem.getMinOccursIs0());
	}

	/**
	 * Emits a braced block that declares one element, or one Type when isReturn is true, and
	 * stores it in ElementArray[j]. When j is -1, ElementArray itself is assigned with no index.
	 * Predefined types use their Type constant, wrapped in a single-item ComplexType when
	 * complexCase is set; non-predefined simple types produce only a banner; anything else is
	 * built through populateTypeMap.
	 */
	public static String typeEntryToElement(org.apache.axis.wsdl.symbolTable.TypeEntry te, QName qn, String ElementArray, boolean minOccursIs0, int j, boolean isReturn, boolean complexCase){
        StringBuffer sb=new StringBuffer();
        // For a return value the variable is declared as Type, named __TYPE_<local>, and the
        // Element is cast to Type. Otherwise it is an Element named __ELEM_<local>, with no cast.
        String cast = "(javax.microedition.xml.rpc.Type)";
        String name = "javax.microedition.xml.rpc.Type ";
        String endName = Helper.toTypeName(qn);
        if (!isReturn) {
            cast = "";
            name = "javax.microedition.xml.rpc.Element ";
            endName = toElemName(qn);
        }
        
		// The braces give each generated block its own scope, so __QNAME_ constants and local
		// names declared by repeated calls do not collide.
		sb.append("          {" +NEWLINE);
        if (isPredefinedType(te)) { //just apply the code in base element
            if (  complexCase ) {
                // The index keeps the inner names distinct: j = 2 gives __QNAME_Item2 and
                // __ELEM_Item2, and j = -1 gives __QNAME_Item and __ELEM_Item.
                String Item = "Item"+Integer.toString(j);
                if (j==-1) Item = "Item";
                String tmpItem = "__QNAME_" +Item;
                String tmpElem = "__ELEM_" +Item;
                // The inner item reuses the namespace of qn with the local part "item". This
                // statement has no line break, so the next declaration follows it on the same
                // generated line.
                sb.append("          javax.xml.namespace.QName "+tmpItem +" = new javax.xml.namespace.QName ( "+"\""+ qn.getNamespaceURI()+"\", \"item\");");
                sb.append("          "+ getNewQName(qn)+ NEWLINE);
                sb.append("          javax.microedition.xml.rpc.Element " +tmpElem +" = "+typeToBaseElement(tmpItem,te,minOccursIs0) + NEWLINE);
                // Dots are replaced so the derived name is a plain Java identifier for the wrapper
                // ComplexType.
                String LocalVar = toLocalVar(qn).replace('.','_');
                sb.append("          javax.microedition.xml.rpc.ComplexType "+LocalVar+" = new javax.microedition.xml.rpc.ComplexType();" + NEWLINE);
                sb.append("          "+LocalVar +".elements = new javax.microedition.xml.rpc.Element[] { "+tmpElem +" };" +NEWLINE );
	            // The wrapping element always has minOccurs 1, maxOccurs 1 and nillable false. The
	            // array and nillable settings apply to the inner item only.
	            sb.append("          " + name + endName + " = " +cast +"new javax.microedition.xml.rpc.Element ("+ toConstant(qn) +", " +LocalVar + "," +"1 ,1, false);" + NEWLINE);
    	    } else {
                // With j = -1 the type prefix is dropped, so the generated line assigns to a
                // variable named endName declared elsewhere instead of declaring one.
                if (j==-1) name = "";
                sb.append("          " + getNewQName(qn)+ NEWLINE);
	            sb.append("          " + name + endName + " = " +cast + Helper.typeToBaseElement(toConstant(qn),te,minOccursIs0) + NEWLINE);
            }
		} else if (te.isSimpleType()){
			
				// This branch declares no element. Only this banner goes into the generated
				// source.
				sb.append("/************************************************************/" + NEWLINE);
				sb.append("/************************************************************/" + NEWLINE);
				sb.append("/************************************************************/" + NEWLINE);
				sb.append("/          Enumerated Types are not supported                /" + NEWLINE);
				sb.append("/************************************************************/" + NEWLINE);
				sb.append("/************************************************************/" + NEWLINE);
				sb.append("/************************************************************/" + NEWLINE);
			 
		} else {
            // A return value's QName constant is not declared in this block.
            if (! isReturn) {
                // extend the qname
                sb.append("          "+getNewQName(qn)+NEWLINE);
            }
            // isReturn is passed as the typeMap flag. A return value therefore gets the bare
            // "Foo.populateTypeMap( null, typeMap ) ;" statement, while a parameter gets it
            // wrapped in a new Element.
            sb.append("           " + name + endName + " = " +typeToComplexElement(toConstant(qn),te,minOccursIs0,isReturn) + NEWLINE);
		
	
		}

		String str="";
		// For example, j = 3 gives "ElementArray[3] = __ELEM_x;".
		if (j!=-1) str="["+j+"]";
		sb.append("          "+ElementArray+str+" = "+endName +";"+NEWLINE);
	
		sb.append("          }"+NEWLINE);
		return sb.toString();

	}

	/**
	 * The lookup uses the full name without stripping dimensions, so "int[]" finds Type.INT. An
	 * unmapped name gives null, which concatenation prints as the text "null".
	 */
	public static String typeToBaseElement(String qname, org.apache.axis.wsdl.symbolTable.TypeEntry te, boolean minOccursIs0) {
		String typeName = te.getName();
		String contents = (String)Helper.valueTypeMappings.get(typeName);
		return typeToElement(qname, te, contents, minOccursIs0);
	}

	public static String typeToComplexElement(String qname, org.apache.axis.wsdl.symbolTable.ElementDecl elem) {
		TypeEntry te = elem.getType();
		return typeToComplexElement(qname,te,elem.getMinOccursIs0(),false);
	}	
	
	/**
	 * A ref type's name, if there is one, replaces the entry's own name. The contents call the
	 * generated class's static populateTypeMap with a literal null and the generated variable
	 * typeMap.
	 */
	public static String typeToComplexElement(String qname, org.apache.axis.wsdl.symbolTable.TypeEntry te, boolean minOccursIs0, boolean typeMap) {
		String typeName = te.getName();
		TypeEntry refType = te.getRefType();
		String stringFunction = "null";
		if (refType!=null) typeName=refType.getName();

		String contents = typeName + ".populateTypeMap( " + stringFunction + ", typeMap ) ";
        if (typeMap) {
        	return contents + ";";
        }
		return typeToElement(qname, te, contents, minOccursIs0);
	}	


	/**
	 * Assembles "new javax.microedition.xml.rpc.Element (qname, contents, min, max, nillable);"
	 * with the trailing semicolon. For example, a "java.lang.Float" entry with minOccursIs0 set
	 * gives min 0, max 1 and nillable true. An "int[]" entry with dimensions gives min 1, max -1
	 * and nillable false.
	 */
	public static String typeToElement(String qname, org.apache.axis.wsdl.symbolTable.TypeEntry te, String contents, boolean minOccursIs0) {
        	String array = "false";
        	String minOccurs = "1";
		if (minOccursIs0) minOccurs = "0";
        	String maxOccurs = "1";
		String nillable = "false";

		if (isNillable(te)) nillable = "true";

		String typeName = te.getName();
		String dims = te.getDimensions();
		if ((dims != null) && (dims.length() > 0)) {
			int index = typeName.indexOf('[');
			if (index != -1){
				array = "true";
				// When the entry has dimensions, maxOccurs -1 is what marks the element as
				// unbounded in the generated constructor call.
				maxOccurs = "-1";
				typeName = typeName.substring(0, index);
			}
        	}
		return "new javax.microedition.xml.rpc.Element ("+qname+", " +contents + ", " + minOccurs + ", " +maxOccurs+", "+nillable+");";

	}	
        
	/**
	 * Prefixes the local part after Axis turns it into a Java identifier; for example, local part
	 * "price" gives "__QNAME_price". getNewQName declares a constant under the same name, so the
	 * two always refer to one variable.
	 */
	public static String toConstant(javax.xml.namespace.QName qName) {
		return "__QNAME_"+JavaUtils.xmlNameToJava(qName.getLocalPart());
	}
	    
	/**
	 * Turns a dotted name into an identifier; for example, "java.lang.String" gives
	 * "__QNAME_java_lang_String".
	 */
	public static String toConstant(String typeName) {
		return "__QNAME_"+typeName.replace('.','_');
	}

	public static String toElemName(javax.xml.namespace.QName qName) {
        // A missing QName yields the literal text "null", which is placed in the generated code.
        if (qName == null) return "null";
		return "__ELEM_"+toLocalVar(qName);
	}

	public static String toTypeName(javax.xml.namespace.QName qName) {
		return "__TYPE_"+toLocalVar(qName);
	}

	public static String toLocalVar(javax.xml.namespace.QName qName) {
		return JavaUtils.xmlNameToJava(qName.getLocalPart());
	}

	/**
	 * Builds a complete declaration statement. The right-hand side is the QName constructor text
	 * produced by Axis Utils, and the variable name comes from toConstant.
	 */
	public static String getNewQName(javax.xml.namespace.QName qn){
		return "javax.xml.namespace.QName " +toConstant(qn)+" = "+Utils.getNewQName(qn)+";";
	}

	/**
	 * Prints a protected method named convert<Type>[Object]toString; for example, ("double", pw,
	 * true) prints convertDoubletoString(double o). The value is widened to double only to detect
	 * NaN and the infinities, which become "NaN", "INF" and "-INF". Any other value is printed
	 * with the object's own toString.
	 */
	public static void doGenerateConvertFloatDouble(String typeName, java.io.PrintWriter pw, boolean primitive){
		String parm = "";
		if( !primitive ){
			parm = "Object";
		}
		pw.println();
		pw.println("   protected String convert"+capitalizeFirst(typeName)+parm+"toString ( "+ typeName + " o )" );
		pw.println("   {");
		if( primitive ){
			// capitalizeFirst must produce the wrapper class name, as in "float" to "Float",
			// because the primitive is boxed with that constructor.
			pw.println("       Object obj = (Object)new "+capitalizeFirst(typeName)+"(o);" );
		}else{
			pw.println("       Object obj = (Object)o;" );
		}
		pw.println("       double data = 0.0;" );
		pw.println("       if (obj instanceof Float) {" );
		pw.println("           data = ((Float) obj).doubleValue();" );
		pw.println("       } else {" );
		// The generated code treats any value that is not a Float as a Double, so other types
		// would throw ClassCastException at run time.
		pw.println("           data = ((Double) obj).doubleValue();" );
		pw.println("       }" );
		pw.println("       if (Double.isNaN(data)) {" );
		pw.println("           return \"NaN\";" );
		pw.println("       } else if (data == Double.POSITIVE_INFINITY) {" );
		pw.println("           return \"INF\";" );
		pw.println("       } else if (data == Double.NEGATIVE_INFINITY) {" );
		pw.println("           return \"-INF\";" );
		pw.println("       }" );
		pw.println("       return obj.toString();" );
		pw.println("   }");
		
		pw.println();
	}

	/**
	 * Prints parseTo<javaClass>(Object); for example, ("float", "Float", pw) prints float
	 * parseToFloat(Object o). A null input, or text that fails to parse, returns 0 because the
	 * generated catch ignores any Throwable. "NaN", "INF" and "-INF" map to the class constants.
	 */
	public static void doGenerateParseFloatDouble(String typeName, String javaClass, java.io.PrintWriter pw){
		pw.println();
		pw.println("   protected "+typeName+" parseTo"+javaClass+"( Object o )" );
		pw.println("   {");
		pw.println("        "+typeName+" result = 0;" );
		pw.println("        if (o != null) {" );
		pw.println("           if (o instanceof String) {" );
		pw.println("              String s = (String)o;" );
		pw.println("              if (\"NaN\".equals( s )) {" );
		pw.println("                 result = "+javaClass+".NaN;" );
		pw.println("              } else if (\"INF\".equals( s )) {" );
		pw.println("                 result = "+javaClass+".POSITIVE_INFINITY;" );
		pw.println("              } else if (\"-INF\".equals( s )) {" );
		pw.println("                 result = "+javaClass+".NEGATIVE_INFINITY;" );
		pw.println("              } else {" );
		pw.println("                  try {" );
		pw.println("                     result = "+javaClass+".parse"+javaClass+"( s );" );
		pw.println("                  } catch (Throwable t) {" );
		pw.println("                  }" );
		pw.println("              }" );
		pw.println("           } else {" );
		// A non-String argument is cast to the wrapper class and unwrapped; for example,
		// ((Float)o).floatValue().
		pw.println("              result = (("+javaClass+")o)."+typeName+"Value();" );
		pw.println("           }" );
		pw.println("        }" );
		pw.println("        return result;" );
		pw.println("   }");
		
		pw.println();
	}

	/**
	 * This is the wrapper-returning form of the parser, named parseTo<javaClass>Object. A null
	 * input or unparseable text gives null instead of 0.
	 */
	public static void doGenerateParseFloatDoubleObject(String javaClass, java.io.PrintWriter pw){

		pw.println();
		pw.println("   protected "+javaClass+" parseTo"+javaClass+"Object( Object o )" );
		pw.println("   {");
		pw.println("        "+javaClass+" result = null;" );
		pw.println("        if (o != null) {" );
		pw.println("           if (o instanceof String) {" );
		pw.println("              String s = (String)o;" );
		pw.println("              if (\"NaN\".equals( s )) {" );
		pw.println("                 result = new "+javaClass+"("+javaClass+".NaN);" );
		pw.println("              } else if (\"INF\".equals( s )) {" );
		pw.println("                 result = new "+javaClass+"("+javaClass+".POSITIVE_INFINITY);" );
		pw.println("              } else if (\"-INF\".equals( s )) {" );
		pw.println("                 result = new "+javaClass+"("+javaClass+".NEGATIVE_INFINITY);" );
		pw.println("              } else {" );
		pw.println("                  try {" );
		pw.println("                     result = new "+javaClass+"( s );" );
		pw.println("                  } catch (Throwable t) {" );
		pw.println("                  }" );
		pw.println("              }" );
		pw.println("           } else {" );
		pw.println("              result = (("+javaClass+")o);" );
		pw.println("           }" );
		pw.println("        }" );
		pw.println("        return result;" );
		pw.println("   }");
		
		pw.println();
	}

	/**
	 * Prints parseTo<javaClass>Array, which requires an Object[] argument and parses each element
	 * with parseTo<javaClass>. That method must also be printed into the stub. A null argument
	 * gives null.
	 */
	public static void doGenerateParseFloatDoubleArray( String typeName, String javaClass, java.io.PrintWriter pw){
		pw.println();
		pw.println("   protected "+typeName+"[] parseTo"+javaClass+"Array( Object o )" );
		pw.println("   {");
		pw.println("      "+typeName+"[] result = null;");
		pw.println("      if (o != null) {" );
		pw.println("         Object[] objs = (Object[])o;" );
		pw.println("         result\t= new "+typeName+"[ objs.length ];" );
		pw.println("         for (int i = 0; i < result.length; i++ ) {" );

		pw.println("         \tresult[ i ] = parseTo"+javaClass+" ( objs[i] );" );

		pw.println("         }");
		pw.println("      }");
		pw.println("      return result;");
		pw.println("   }");
	}
	
	/**
	 * ("float", pw, true) emits "convertFloatArraytoStringArray", the name in conversionMappings.
	 * The argument must be a typeName[] array.
	 */
	public static void doGenerateConvertFloatDoubleArray( String typeName, java.io.PrintWriter pw, boolean primitive){
		String parm = "";
		if( !primitive ){
			parm = "Object";
		}
		pw.println();
		// With primitive false and typeName "Float", the name becomes
		// convertFloatObjectArraytoStringArray and the cast becomes (Float[]), matching the
		// Float[] entries in conversionMappings. Each element goes through the matching
		// ...toString method, which must also be printed.
		pw.println("   protected String[] convert"+capitalizeFirst(typeName)+parm+"ArraytoStringArray( Object o )" );
		pw.println("   {");
		pw.println("      String[] result = null;" );
		pw.println("      if (o != null) {" );
		pw.println("         "+typeName+"[] objs = ("+typeName+"[])o;" );
		pw.println("         result\t= new String[ objs.length ];" );
		pw.println("         for (int i = 0; i < result.length; i++ ) {" );
		pw.println("         \tresult[ i ] = convert"+capitalizeFirst(typeName)+parm+"toString ( objs[i] );" );
		pw.println("         }" );
		pw.println("      }" );
		pw.println("      return result;" );
		pw.println("   }" );
	}

	/**
	 * Prints parseTo<javaClass>ObjectArray, which casts its argument to Object[] and converts each
	 * element with parseTo<javaClass>Object. It returns null for a null argument.
	 */
	public static void doGenerateParseFloatDoubleObjectArray (String javaClass, java.io.PrintWriter pw){
		pw.println();
		pw.println("   protected "+javaClass+"[] parseTo"+javaClass+"ObjectArray( Object o )" );
		pw.println("   {");
		pw.println("      "+javaClass+"[] result = null;");
		pw.println("      if (o != null) {" );
		pw.println("         Object[] objs = (Object[])o;" );
		pw.println("         result\t= new "+javaClass+"[ objs.length ];" );
		pw.println("         for (int i = 0; i < result.length; i++ ) {" );

		pw.println("         \tresult[ i ] = parseTo"+javaClass+"Object( objs[i] );" );

		pw.println("         }");
		pw.println("      }");
		pw.println("      return result;");
		pw.println("   }");
	}

    /**
     * Only "int" and "boolean" get a literal ("0" and "false"). Every other type name, including
     * long or double, gives an empty string.
     */
    public static String getDefaultValue(TypeEntry type){
        String defaultValue="";
        if  (type.getName().equals("int"))
            defaultValue="0";
        else if  (type.getName().equals("boolean"))
            defaultValue="false";
        return defaultValue;
    }
}
