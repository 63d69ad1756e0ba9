/*
 * Builds HTML fragments as plain strings for the web UI. Attribute values go through attr, which
 * escapes the five HTML-special characters. Every form_ helper ends with a newline, so their
 * results can be joined into the fields argument of form.
 */
package com.ibm.wsosgi.ui.util;

public class HtmlGen
{
    public static String error(String message)
    {
        return "<font color=\"red\">Error:</font> " + message + "<br>";
    }
    
    public static String hlink(String url, String name)
    {
        return "<a href=\"" + attr(url) + "\">" + name + "</a>\n";
    }

    /**
     * Turns each special character into its entity; for example, a"b&c becomes a&quot;b&amp;c. A
     * null input returns null, which string concatenation renders as the text "null".
     */
    protected static String attr(String s)
    {
        if(s == null)
            return null;
        // Starts with capacity equal to the input length and grows when entities lengthen the
        // output.
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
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
     * Repeats the space entity i times, so a zero or negative count yields an empty string.
     */
    public static String space(int i)
    {
        String s = "";
        for(int ii = 0; ii < i; ii++)
            s += "&nbsp";
        return s;
    }

    public static String space()
    {
        return space(1);
    }
    
    public static String form(String action, String fields)
    {
        return "<form method=\"POST\" action=\"" + attr(action) + "\">\n" + fields + "</form>\n";
    }
    
    public static String form_hidden(String name, String value)
    {
        return "<input type=\"hidden\" name=\"" + attr(name) + "\" value=\"" + attr(value) + "\">\n";
    }
    
    public static String form_text(String name, String value, int size, int maxlength)
    {
        // A null value becomes an empty attribute instead of going through attr.
        return "<input type=\"text\" name=\"" + attr(name) + "\" value=\"" + (value == null ? "" : attr(value)) + "\"size=\"" + size + "\" maxlength=\"" + maxlength + "\">\n";
    }
    
    public static String form_submit(String name, String label)
    {
        return "<input type=\"submit\" name=\"" + attr(name) + "\" value=\"" + attr(label) + "\">\n";
    }
    
    public static String form_radio(String name, String value)
    {
        return "<input type=\"radio\" name=\"" + attr(name) + "\" value=\"" + attr(value) + "\">\n";
    }
    
    public static String form_dropdown(String name, String options[], String selected)
    {
        String str = "<select name=\"" + attr(name) + "\" size=\"1\">\n";
        for(int i = 0; i < options.length; i++)
        {
            str += "<option";
            // An option is marked only when it is the very same String object as selected (==),
            // not just equal text. Because no value attribute is written, the browser submits the
            // option's text.
            if(options[i] == selected) str += " selected";
            str += ">" + attr(options[i]) + "</option>\n";
        }
        return str + "</select>\n";
    }
}
