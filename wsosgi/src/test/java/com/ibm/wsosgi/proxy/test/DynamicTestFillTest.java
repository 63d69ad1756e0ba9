/*
 * Checks DynamicTest against plain local objects. Each test builds it from a map of operation name
 * to parameter names, reads the field names from the form getTestInput returns, and feeds values
 * under those names to runTest. A field name is the operation, argument index and parameter name,
 * then a bean property or an array index, as in describe.arg0.p.x or describe.arg1.n.2.
 */
package com.ibm.wsosgi.proxy.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** DynamicTest: the input form's field names are the keys runTest fills a bean and an array from. */
public class DynamicTestFillTest
{
    /**
     * Gives two input fields, x before label, as the expected names show.
     */
    public static class Point
    {
        private int x;
        private String label;
        public int getX() { return x; }
        public void setX(int x) { this.x = x; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
    }

    public static class Service
    {
        public String describe(Point p, int[] n)
        {
            // Lets a test make the call itself fail.
            if (p.getLabel().length() == 0)
                throw new IllegalArgumentException("no label");
            return p.getLabel() + "@" + p.getX() + "+" + (n[0] + n[1] + n[2]);
        }
    }

    public static class Tagged
    {
        /**
         * The static field gets no input field: the form lists only join.arg2.t.tag for this bean.
         */
        private static final long serialVersionUID = 1L;
        private String tag;
        public String getTag() { return tag; }
        public void setTag(String tag) { this.tag = tag; }
    }

    public static class Letters
    {
        /**
         * A char and a Character each take a single field named after the parameter.
         */
        public Tagged join(char a, Character b, Tagged t)
        {
            Tagged r = new Tagged();
            r.setTag(t.getTag() + a + b);
            return r;
        }
    }

    @Test
    public void fillsCharAndBeanWithStaticField()
    {
        Hashtable sig = new Hashtable();
        sig.put("join", new String[] {"a", "b", "t"});
        DynamicTest dt = new DynamicTest(sig);
        Letters svc = new Letters();

        String form = dt.getTestInput(svc, "join", new Properties());
        Matcher m = Pattern.compile("name=\"([^\"]+)\"").matcher(form);
        StringBuilder names = new StringBuilder();
        while (m.find())
            names.append(m.group(1)).append(' ');
        assertEquals("join.arg0.a join.arg1.b join.arg2.t.tag ", names.toString());

        Properties values = new Properties();
        values.put("join.arg0.a", "x");
        values.put("join.arg1.b", "y");
        values.put("join.arg2.t.tag", "t");
        WSProxyTestService.TestResult r = dt.runTest(svc, "join", values);
        assertTrue(r.htmlResult, r.success);
        // The result's tag is "t" followed by 'x' and 'y', so "txy".
        assertTrue(r.htmlResult, r.htmlResult.contains("</b> txy<br>"));
    }

    @Test
    public void fillsBeanAndArrayFromFormValues()
    {
        Hashtable sig = new Hashtable();
        sig.put("describe", new String[] {"p", "n"});
        DynamicTest dt = new DynamicTest(sig);
        Service svc = new Service();

        Properties remembered = new Properties();
        // A remembered value comes back as that field's value in the form.
        remembered.put("describe.arg0.p.label", "old");
        String form = dt.getTestInput(svc, "describe", remembered);
        Matcher m = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(form);
        Properties values = new Properties();
        StringBuilder names = new StringBuilder();
        int i = 0;
        while (m.find())
        {
            names.append(m.group(1)).append(' ');
            if (m.group(1).endsWith(".label"))
                assertEquals("old", m.group(2));
            // The label gets "pt" and the other fields 1 to 4 in form order, so x is 1 and the
            // array holds 2, 3 and 4, and the call returns pt@1+9.
            values.put(m.group(1), m.group(1).endsWith(".label") ? "pt" : String.valueOf(++i));
        }
        assertEquals("describe.arg0.p.x describe.arg0.p.label describe.arg1.n.0 describe.arg1.n.1 describe.arg1.n.2 ",
            names.toString());

        WSProxyTestService.TestResult r = dt.runTest(svc, "describe", values);
        assertTrue(r.success);
        assertTrue(r.htmlResult, r.htmlResult.contains("pt@1+9"));

        values.put("describe.arg0.p.label", "");
        assertEquals(false, dt.runTest(svc, "describe", values).success); // the call fails
        values.put("describe.arg0.p.x", "not a number");
        assertEquals(false, dt.runTest(svc, "describe", values).success); // no argument
    }
}
