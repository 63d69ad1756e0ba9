/*
 * Exercises both generators end to end. It builds a bean with six fields, writes it to
 * GeneratedClass.class, and loads it by name through this class's loader. It then round-trips a
 * String through setMyString and getMyString by reflection. Last, it writes an interface with two
 * abstract methods to GeneratedInterface.class. Any exception from writing, loading or
 * instantiating is printed by the outer catch.
 */
package com.ibm.util.byteCodeMaker;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class Test {

  public static void main (String[] args)
  {
    try {

      BeanMaker m1 = new BeanMaker("GeneratedClass");
      // With the BeanMaker constructor entries at 1 to 11, this field's Fieldref is index 15, so
      // getVariable reads it with getfield 0x00 0x0F.
      m1.addField("variable", "I");
      m1.addField("x", "D");
      m1.addField("myInt", "Ljava/lang/Integer;");
      m1.addField("myString", "Ljava/lang/String;");

      m1.addField("test", "I");
      // The Class overload derives the descriptor Ljava/lang/Integer;, so ctest gets the same type
      // as myInt.
      m1.addField("ctest", Integer.class);

      byte[] generatedClass = m1.generateClass();
      FileOutputStream out1 = new FileOutputStream("GeneratedClass.class");
      out1.write(generatedClass);
      out1.close();
      System.out.println("Generated class.");

      ClassLoader l = m1.getClass().getClassLoader();
      Class c = l.loadClass("GeneratedClass");
      if (c == null) {
        System.out.println("Unable to load GeneratedClass.");
        return;
      }

      Method set = null;
      Method get = null;

      // getMethods lists public methods, inherited ones included, so the generated getters and
      // setters appear among Object's.
      Method[] mm = c.getMethods();
      for (int i=0; i<mm.length; i++) {
        Method m = mm[i];
        System.out.println("Method: " + m.getName());
        if (m.getName().equals("getMyString")) {
          get = m;
        }
        if (m.getName().equals("setMyString")) {
          set = m;
        }
      }

      if (set != null && get != null) {
        // newInstance runs the generated no-argument constructor, which only invokes Object's.
        Object o = c.newInstance();
        if (o == null) {
          System.out.println("Unable to create a new instance.");
        }
        try {
          System.out.println("O's class: " + o.getClass().getName());
          System.out.println("Set: " + set.toString());
          // One String argument matches setMyString's (Ljava/lang/String;)V descriptor.
          set.invoke(o, new Object[] { new String("yowza!") } );
          Object ret = get.invoke(o, null);
          System.out.println("Ret: " + ret);
        } catch (Exception ex) {
          System.out.println("Exception when trying to invoke methods.");
          ex.printStackTrace();
        }
      } else {
        System.out.println("Unable to find get and set methods.");
        return;
      }

      InterfaceMaker m2 = new InterfaceMaker("GeneratedInterface");;
      m2.addMethod("foo", "(Ljava/lang/String;)I");
      m2.addMethod("bar", "(IDF)I");

      byte[] generatedInterface = m2.generateClass();
      FileOutputStream out2 = new FileOutputStream("GeneratedInterface.class");
      out2.write(generatedInterface);
      out2.close();
      System.out.println("Generated interface.");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
