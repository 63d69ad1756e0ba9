/*
 * Navigation bar linking to the main and list pages, followed by a rule; its body forms the header
 * of every servlet page.
 */
package com.ibm.wsosgi.ui;

public class Toolbar extends Frame
{
	public void content() { 
		String out = "";

		out +="<center>";		
		out +=hlink("/wsman/index", "Main") + space(2);
		out +=hlink("/wsman/list", "List") + space(2);
		out +="</center>";		
		out +="<hr>";
		
		addContent(out);
	}	
}
