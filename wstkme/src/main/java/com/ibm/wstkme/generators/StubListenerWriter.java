/*
 * Generates a Java interface, named from the binding plus "_Listener", that declares a single
 * operationComplete callback taking an operation name and a result object.
 */
package com.ibm.wstkme.generators;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;

public class StubListenerWriter extends JavaClassWriter {
  
  protected StubListenerWriter(Emitter emitter, BindingEntry bindingEntry) {
    super(emitter, Helper.constructName(bindingEntry, "_Listener"), "stub");
  }
  
  /**
   * Returning "interface " makes the writer emit an interface rather than a class.
   */
  protected String getClassText() {
    return "interface ";
  }
  
  protected void writeFileBody(PrintWriter pw) throws IOException {
    pw.println("    public void operationComplete(java.lang.String operationName, java.lang.Object result);");
  }
  
}
