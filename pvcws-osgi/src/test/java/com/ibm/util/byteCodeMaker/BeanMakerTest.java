/*
 * Builds a bean class with ten properties and an interface that refers to it from generated
 * bytecode, defines both in one class loader, and exercises them by reflection. Each field gets a
 * capitalized setter and getter. Every value is set and then read back, and boxing through invoke
 * lets the primitive cases compare with equals.
 */
package com.ibm.util.byteCodeMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** Classes made by BeanMaker and InterfaceMaker load, verify and work. */
public class BeanMakerTest {

    /**
     * defineClass is protected, so a subclass exposes it. Defining both classes in one loader lets
     * gen.Port resolve gen.Bean.
     */
    static class Loader extends ClassLoader {
        Class define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }

    @Test
    public void madeBeanAndInterfaceLoadAndWork() throws Exception {
        BeanMaker bm = new BeanMaker("gen.Bean");
        bm.addField("count", "I");
        bm.addField("ratio", "D");
        bm.addField("size", "J");
        bm.addField("name", "Ljava/lang/String;");
        // Fields are given either as JVM descriptors or as Class objects, and both forms are
        // covered.
        bm.addField("boxed", Integer.class);
        bm.addField("values", "[I");
        bm.addField("flag", "Z");
        bm.addField("small", "S");
        bm.addField("letter", char.class);
        bm.addField("names", String[].class);
        InterfaceMaker im = new InterfaceMaker("gen.Port");
        im.addMethod("call", "(Lgen/Bean;I)Ljava/lang/String;");

        Loader l = new Loader();
        Class bean = l.define("gen.Bean", bm.generateClass());
        Class port = l.define("gen.Port", im.generateClass());

        Object o = bean.getConstructor().newInstance();   // verified here
        Object[][] values = { { "Count", int.class, 42 }, { "Ratio", double.class, 2.5 },
                              { "Size", long.class, 1L << 40 }, { "Name", String.class, "yowza!" },
                              { "Boxed", Integer.class, 7 }, { "Values", int[].class, new int[] { 3 } },
                              { "Flag", boolean.class, true }, { "Small", short.class, (short) -2 },
                              { "Letter", char.class, 'q' }, { "Names", String[].class, new String[] { "a" } } };
        for (int i = 0; i < values.length; i++) {
            bean.getMethod("set" + values[i][0], (Class) values[i][1]).invoke(o, values[i][2]);
        }
        for (int i = 0; i < values.length; i++) {
            // The arrays compare by reference, which holds only while the getter returns the
            // stored array itself.
            assertEquals(values[i][2], bean.getMethod("get" + values[i][0]).invoke(o));
        }

        assertTrue(port.isInterface());
        // This lookup matches only if the descriptor Lgen/Bean; resolved to the bean class loaded
        // above.
        Method call = port.getMethod("call", bean, int.class);
        assertEquals(String.class, call.getReturnType());
        assertTrue(Modifier.isAbstract(call.getModifiers()));
    }
}
