/*
 * Builds HTML test pages for a web service stub by reflection and runs its methods. getTests lists
 * the stub's public methods with an HTML signature each. getTestInput renders one text field per
 * leaf value of a method's parameters, descending into arrays and beans. runTest rebuilds the
 * arguments from the submitted Properties, invokes the method and renders the return value as
 * nested HTML lists. classToHtml and fillObject must build the same dotted keys, method + ".arg" +
 * index + "." + name, extended by "." + field or "." + array index, so that the submitted form
 * values line up with the arguments.
 */
package com.ibm.wsosgi.proxy.test;

import com.ibm.wsosgi.ui.util.HtmlGen;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class DynamicTest implements WSProxyTestService {

	/**
	 * Maps a method name to a String[] of its parameter names, indexed by parameter position; when
	 * null, signatures show only types and argument names are empty.
	 */
	Hashtable signatures = null;
	
	// Maps primitive types to their wrapper classes, which can be built from a String (Character
	// from its first character).
	static Hashtable primitiveClassMap = null;

	static {
		primitiveClassMap = new Hashtable();
		primitiveClassMap.put(Boolean.TYPE, Boolean.class);
		primitiveClassMap.put(Character.TYPE, Character.class);
		primitiveClassMap.put(Byte.TYPE, Byte.class);
		primitiveClassMap.put(Short.TYPE, Short.class);
		primitiveClassMap.put(Integer.TYPE, Integer.class);
		primitiveClassMap.put(Long.TYPE, Long.class);
		primitiveClassMap.put(Float.TYPE, Float.class);
		primitiveClassMap.put(Double.TYPE, Double.class);
	}

	public DynamicTest() {
		this.signatures = null;
	}

	public DynamicTest(Hashtable signatures) {
		this.signatures = signatures;
	}

	/**
	 * Skips methods declared by Object or Proxy, compared through the declaring class's toString
	 * text.
	 */
	public Test[] getTests(Object wsStub) {
		Class stubClass = wsStub.getClass();
		Vector testVector = new Vector();

		Method[] stubMethods = stubClass.getMethods();
		for (int i = 0; i < stubMethods.length; i++) {
			String stringInput = "";
			Method m = stubMethods[i];
			String className = m.getDeclaringClass().toString();
			if (className.compareTo("class java.lang.Object") != 0 && className.compareTo("class java.lang.reflect.Proxy") != 0) {
				// These three are dropped even when the stub itself declares them.
				if (m.getName().compareTo("equals") == 0 || m.getName().compareTo("hashCode") == 0 || m.getName().compareTo("toString") == 0) {
					continue;
				}

				Class[] parameters = m.getParameterTypes();
				String[] parameterNames = null;
				// A lookup by name alone, so overloaded methods share one name list.
				parameterNames = signatures == null ? null : (String[]) signatures.get(m.getName());

				stringInput += "<i>";
				if (m.getReturnType() != null) {
					stringInput += classString(m.getReturnType()) + " ";
				} else {
					stringInput += "void";
				}
				stringInput += "</i> <b>" + m.getName() + "</b>(";
				// An int method add(String s) with names ["s"] becomes "<i>int </i>
				// <b>add</b>(<i>String</i> s);".
				if (parameters.length > 0) {
					for (int l = 0; l < parameters.length; l++) {

						stringInput = stringInput + "<i>" + classString(parameters[l]) + "</i>";
						if (parameterNames != null) {
							stringInput = stringInput + " " + parameterNames[l];
						}
						if (l != parameters.length - 1) {
							stringInput += ", ";
						}
					}
				}
				stringInput += ");";

				testVector.add(new Test(m.getName(), stringInput));
			}
		}

		Test tests[] = new Test[testVector.size()];
		tests = (Test[]) testVector.toArray(tests);
		return tests;
	}

	/**
	 * Fixed element count for every array parameter; classToHtml renders exactly this many inputs
	 * so that fillObject finds a key for each element.
	 */
	static final int arraySize = 3;

	/**
	 * Keys nest by appending ".argName", so parameter 0 named "v" of type int[] in method add
	 * reads "add.arg0.v.0" through "add.arg0.v.2".
	 */
	protected Object fillObject(Properties tvProps, String testName, String argName, Class objectClass) throws Exception {
		Object result = null;
		String fullArgName = testName + "." + argName;

		if (objectClass.isArray()) {
			result = Array.newInstance(objectClass.getComponentType(), arraySize);
			for (int i = 0; i < arraySize; i++) {
				Array.set(result, i, fillObject(tvProps, fullArgName, i + "", objectClass.getComponentType()));
			}
		} else if (isBean(objectClass)) {
			// Needs a public no-argument constructor, and for each non-static declared field a
			// public setter "set" + capitalized name taking the field's exact type; getMethod
			// throws otherwise, and runTest reports that as an argument failure.
			result = objectClass.newInstance();
			Field[] fields = objectClass.getDeclaredFields();
			Field tempField;
			String tempName;
			Class tempClass;
			Method setMethod;
			Object tempObject;
			for (int i = 0; i < fields.length; i++) {
				tempField = fields[i];
				if (Modifier.isStatic(tempField.getModifiers())) {
					continue;
				}
				tempName = tempField.getName();
				tempClass = tempField.getType();
				setMethod = objectClass.getMethod("set" + capitalize(tempName), new Class[] { tempClass });
				tempObject = fillObject(tvProps, fullArgName, tempName, tempClass);
				setMethod.invoke(result, new Object[] { tempObject });
			}
		} else {
			// Leaf values go through the wrapper's String constructor; a missing key yields "",
			// which Integer rejects with NumberFormatException while Boolean turns it into false.
			if (objectClass.isPrimitive()) {
				objectClass = (Class) DynamicTest.primitiveClassMap.get(objectClass);
			}
			// Character has no String constructor: it takes the value's first character; "" throws.
			if (objectClass == Character.class) {
				return Character.valueOf(tvProps.getProperty(fullArgName, "").charAt(0));
			}
			Constructor primitiveConsructor;
			primitiveConsructor = objectClass.getConstructor(new Class[] { String.class });
			result = primitiveConsructor.newInstance(new String[] { tvProps.getProperty(fullArgName, "") });

		}

		return result;
	}

	/**
	 * Turns "name" into "Name" for building setter and getter names.
	 */
	protected String capitalize(String s) {
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * "java.lang.Integer" gives "java.lang"; a name with no dot gives "".
	 */
	protected String getPackageName(Class objectClass) {
		String cName = objectClass.getName();
		int index = cName.lastIndexOf('.');
		if (index < 0) {
			return "";
		}
		return cName.substring(0, index);
	}

	/**
	 * Any non-primitive class outside java.lang counts as a bean, so String and the wrappers are
	 * leaves while other classes are walked field by field.
	 */
	protected boolean isBean(Class objectClass) {

		if (objectClass.isPrimitive()) {
			return false;
		}
		String pName = getPackageName(objectClass);
		if (pName.equals(getPackageName(Integer.class))) {
			return false;
		}
		return true;

	}

	/**
	 * Mirrors fillObject but calls a public getter for each declared non-static field. Only leaf
	 * values are escaped.
	 */
	protected String objectToHtml(Object myObject, Class objectClass, String name) throws Exception {

		String newChar = "<br>";

		String result = "<i>" + classString(objectClass) + "</i> <b>" + name + "</b>";
		if (myObject == null) {
			result += " <i><b>null</i></b>";
		} else if (objectClass.isArray()) {
			// Unlike fillObject, arrays here use their real length rather than arraySize.
			int arrayLength = (myObject == null ? 0 : Array.getLength(myObject));
			result += "<b>[" + arrayLength + "]</b>";
			result += "<ul>";
			Object tempObject;
			for (int i = 0; i < arrayLength; i++) {
				tempObject = Array.get(myObject, i);
				result += objectToHtml(tempObject, objectClass.getComponentType(), i + "");
			}
			result += "</ul>";
		} else if (isBean(objectClass)) {
			result += "<ul>";
			Field[] fields = objectClass.getDeclaredFields();
			Field tempField;
			String tempName;
			Class tempClass;
			Method getMethod;
			Object tempObject;
			for (int i = 0; i < fields.length; i++) {
				tempField = fields[i];
				if (Modifier.isStatic(tempField.getModifiers())) {
					continue;
				}
				tempName = tempField.getName();
				// Each non-static declared field needs a public no-argument getter "get" +
				// capitalized name.
				getMethod = objectClass.getMethod("get" + capitalize(tempName), new Class[] {});
				tempObject = getMethod.invoke(myObject, new Object[] {});
				result += objectToHtml(tempObject, tempField.getType(), tempName);
			}
			result += "</ul>";
		} else {
			// Leaf text is escaped because it comes from the service's response.
			result += " " + escapeHtml(String.valueOf(myObject));
		}

		result += newChar;

		return result;
	}

	/**
	 * Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Walks the same shapes as fillObject so that each text field's name is the exact key
	 * fillObject will read; the current property value pre-fills the field.
	 */
	protected String classToHtml(Properties tvProps, String testName, String argName, Class myClass) {
		String result = "";
		String indent = "";
		String formInput = "";
		String fullArgName = testName + "." + argName;
		if (myClass.isArray()) {
			result += indent + "<i>" + classString(myClass) + "</i> <b>" + argName + "[" + arraySize + "]</b>";
			result += "<ul>";
			for (int i = 0; i < arraySize; i++) {
				result += classToHtml(tvProps, fullArgName, i + "", myClass.getComponentType());
			}
			result += "</ul>";
		} else if (isBean(myClass)) {
			result += indent + "<i>" + classString(myClass) + "</i> <b>" + argName + "</b>";
			result += "<ul>";
			Field[] fields = myClass.getDeclaredFields();
			Field tempField;
			for (int i = 0; i < fields.length; i++) {
				tempField = fields[i];
				if (Modifier.isStatic(tempField.getModifiers())) {
					continue;
				}
				result += classToHtml(tvProps, fullArgName, tempField.getName(), tempField.getType());
			}
			result += "</ul>";
		} else {
			// The field is named by fullArgName, the key under which the submitted value later
			// reaches fillObject.
			formInput = tvProps.getProperty(fullArgName, "");
			result += indent + "<i>" + classString(myClass) + "</i> <b>" + argName + "</b>: " + HtmlGen.form_text(fullArgName, formInput, 40, 180);
			result += "<br>";
		}
		return result;
	}

	/**
	 * Drops the package and marks one array level, so java.lang.String[] gives "String[]" and int
	 * gives "int".
	 */
	protected String classString(Class myClass) {
		String tempResult = "";
		Class tempClass = myClass;
		if (tempClass.isArray()) {
			tempResult += "[]";
			tempClass = tempClass.getComponentType();
		}
		String cName = tempClass.getName();
		int dotPlace;
		dotPlace = cName.lastIndexOf('.');
		if (dotPlace == -1) {
			dotPlace = 0;
		} else {
			dotPlace += 1;
		}
		String result = (cName.substring(dotPlace)) + tempResult;

		return result;
	}

	/**
	 * Uses the same prefix as runTest, method + ".arg" + index, so the rendered field names match
	 * the keys runTest reads.
	 */
	public String getTestInput(Object wsStub, String methodName, Properties tvProps) {
		System.out.println("In getTestInput");
		String result = "";
		Method wsMethod = findMethod(wsStub, methodName);
		Class[] classes = wsMethod.getParameterTypes();
		String argumentName = "";
		String[] parameterNames = null;
		parameterNames = signatures == null ? null : (String[]) signatures.get(methodName);

		result += "<i>";
		if (wsMethod.getReturnType() != null) {
			result += classString(wsMethod.getReturnType()) + " ";
		} else {
			result += "void";
		}
		result += "</i>";
		result += wsMethod.getName() + "(";
		if (classes.length > 0) {
			result += "<ul>";
			// Without signatures every argument name is "", giving keys like "add.arg0.", which
			// runTest builds in the same way.
			for (int i = 0; i < classes.length; i++) {
				if (parameterNames != null) {
					argumentName = parameterNames[i];
				}
				result += classToHtml(tvProps, wsMethod.getName() + ".arg" + i, argumentName, classes[i]);
			}
			result += "</ul>";
		}

		result += ");<br>\n";
		return result;

	}

	/**
	 * The parameter types come from the first method found by name, and every argument is built
	 * before the stub is called.
	 */
	public TestResult runTest(Object wsStub, String methodName, Properties tvProps) {
		System.out.println("In runMethod.");
		Method wsMethod = findMethod(wsStub, methodName);
		String[] parameterNames = signatures == null ? null : (String[]) signatures.get(methodName);
		Class[] parameterTypes = wsMethod.getParameterTypes();
		Object[] parameters = new Object[parameterTypes.length];
		String argumentName;
		for (int i = 0; i < parameters.length; i++) {
			argumentName = "";
			if (parameterNames != null) {
				argumentName = parameterNames[i];
			}
			try {
				parameters[i] = fillObject(tvProps, wsMethod.getName() + ".arg" + i, argumentName, parameterTypes[i]);
			} catch (Exception e) {
				System.out.println("Unable to set up arguments.");
				e.printStackTrace();
				// The first argument that cannot be built ends the run with a failed result.
				return new TestResult(false, "Unable to set up arguments.");
			}
		}

		String resultText = "error";

		try {
			Object result = wsMethod.invoke(wsStub, parameters);
			// Any null return, not only from a void method, is reported as a successful void
			// return.
			if (result == null) {
				return new TestResult(true, "<i>Void return</i>");
			}
			// Renders by the runtime class of the result rather than the declared return type, so
			// a subclass's own fields are shown.
			resultText = objectToHtml(result, result.getClass(), "");
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			// resultText is still "error" here whether invoke or the rendering failed.
			return new TestResult(false, resultText);
		}

		return new TestResult(true, resultText);
	}

	/**
	 * Matches on name only and returns the first match in the array from getMethods, or null when
	 * no method has that name.
	 */
	private Method findMethod(Object wsStub, String methodName) {
		Method[] wsStubMethods = wsStub.getClass().getMethods();
		Method wsMethod;
		for (int i = 0; i < wsStubMethods.length; i++) {
			wsMethod = wsStubMethods[i];
			if (wsMethod.getName().compareTo(methodName) == 0) {
				return wsMethod;
			}

		}
		return null;
	}

}
