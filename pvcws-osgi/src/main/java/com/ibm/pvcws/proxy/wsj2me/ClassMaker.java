/*
 * Binds a Java class to an ordered list of property names so that instances, arrays and member
 * values can be created, read and written by index through reflection. Construction resolves, for
 * each name, a getter (get or is prefix) and a setter, and looks up a public field only when
 * either accessor is missing. The index-based getMember and setMember then prefer the accessor and
 * fall back to the field, so slot i matches fieldNames[i]. The static overloads do one-off
 * reflective reads and writes without using the tables.
 */
package com.ibm.pvcws.proxy.wsj2me;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClassMaker {

    /**
     * The class whose instances, arrays and members this object handles; init sets it, and the
     * no-argument constructor leaves it null.
     */
    Class clazz;

    /**
     * Parallel tables indexed like the fieldNames given to init; a null entry means that accessor
     * or field was not found or not needed.
     */
    Field[] fields;
    Method[] getMethods, setMethods;

    /**
     * Fills the three tables slot by slot. A name with both a getter and a setter gets no field
     * entry. Any other name must be a public field of the class, or the NoSuchFieldException is
     * rethrown and construction fails. Example: for count with getCount and setCount, fields[i]
     * stays null; with only getCount, clazz.getField("count") must succeed.
     */
    private void init (Class clazz, String fieldNames[]) throws NoSuchFieldException {

        this.clazz     = clazz;
        setMethods      = new Method[fieldNames.length];
        getMethods      = new Method[fieldNames.length];

        fields      = new Field[fieldNames.length];
        for (int i = 0 ; i < fieldNames.length ; i++) {

            getMethods[i] = getMethod("get", fieldNames[i]);
            // Boolean properties expose isX instead of getX, so the is prefix is the second try.
            if (getMethods[i] == null)
             getMethods[i] = getMethod("is", fieldNames[i]);


            setMethods[i] = getMethod("set", fieldNames[i]);


            if (getMethods[i] != null  &&  setMethods[i] != null) {
                fields[i] = null;
                continue;
            }

            try {
                fields[i] = clazz.getField(fieldNames[i]);
            } catch (NoSuchFieldException e) {
                String msg =
                 "Unable to access field '" + fieldNames[i] + "'"
                 + " of class '" + clazz.getName() + "'.";
                throw e;
            }
        }
    }

    /**
     * The tables stay null, so on such an instance only the static methods work.
     */
    public ClassMaker () {}


    public ClassMaker (Class clazz, String fieldNames[])
     throws NoSuchFieldException {
        init(clazz, fieldNames);
    }


    /**
     * Capitalises the first character after the prefix, so set and count give setCount, then
     * returns the first public method with that name whatever its parameters. It returns null when
     * none matches or reflection throws. fieldName must be non-empty, since substring runs before
     * the try.
     */
    private Method getMethod (String prefix, String fieldName) {

    	String first = fieldName.substring(0, 1);
    	String last = fieldName.substring(1);
    	String methodName = prefix + first.toUpperCase() + last;

    	try {
            Method[] methods = clazz.getMethods();
            for(int i = 0; i < methods.length; i++) {
                if(methods[i].getName().equals(methodName))
                    return methods[i];
            }
    	    return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs an accessible no-argument constructor on clazz; Class.newInstance reports its absence
     * as InstantiationException or IllegalAccessException.
     */
    public Object getInstance () throws IllegalAccessException, InstantiationException {
        return clazz.newInstance();
    }


    /**
     * The result's component type is clazz, and for reference types every slot starts null.
     */
    public Object newArray (int size) throws IllegalAccessException, InstantiationException {
        return Array.newInstance(clazz, size);
    }

    /**
     * Looks for a public method named set plus name as given, whose single parameter type is
     * exactly value's runtime class, so a setter declared for a supertype or a primitive is not
     * matched. NoSuchMethodException or SecurityException fall back to the public field called
     * name. Any other failure, including one thrown by the setter, becomes a RuntimeException.
     */
    public static void setMember (Object instance, String name, Object value)
     throws NoSuchFieldException, IllegalAccessException {


	Class c = instance.getClass();
	try {

        Method method =
         c.getMethod("set" + name,
                  new Class[] { value.getClass() } );

            setMember(method, instance, value);
	}
	catch (Exception e) {
            // fall back to direct field access when no usable setter exists
            if (e instanceof NoSuchMethodException || e instanceof SecurityException)
                setMember( c.getField(name), instance, value);
            else
                throw new RuntimeException("Error; Unexpected exception trying to set field: " + name);
	}

    }


    /**
     * Uses the setter resolved by init when there is one, otherwise the public field; index must
     * be within the fieldNames given at construction.
     */
    public void setMember (int index, Object intance, Object value)
     throws IllegalAccessException, InvocationTargetException {


		if (setMethods[index] != null)
            setMember(setMethods[index], intance, value);
		else
            setMember(fields[index], intance, value);
    }


    public static void setMember (Method method, Object intance, Object value)
     throws IllegalAccessException, InvocationTargetException {
		method.invoke (intance, new Object[] { value } );
    }

    public static void setMember (Field field, Object intance, Object value)
     throws IllegalAccessException {
        field.set(intance, value);
    }


    /**
     * Mirrors setMember by index: the getter first, otherwise the public field.
     */
    public Object getMember (int index, Object intance)
     throws IllegalAccessException, InvocationTargetException, InvocationTargetException {

        if (getMethods[index] != null)
            return getMember(getMethods[index], intance);
        else
            return getMember(fields[index], intance);
    }


    /**
     * Exceptions thrown by the getter arrive wrapped in InvocationTargetException.
     */
    public static Object getMember (Method method, Object intance)
     throws IllegalAccessException, InvocationTargetException {
        return method.invoke(intance, new Object[] {} );
    }


    public static Object getMember (Field field, Object intance)
     throws IllegalAccessException {
        return field.get (intance);
    }


    /**
     * Reads the public field directly by name, without trying any getter.
     */
    public static Object getMember (String name, Object instance)
     throws IllegalAccessException, NoSuchFieldException {

        Field field = instance.getClass().getField(name);
        return getMember(field, instance);
    }




}
