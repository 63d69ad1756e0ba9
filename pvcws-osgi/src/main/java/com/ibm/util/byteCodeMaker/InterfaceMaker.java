/*
 * Generates a public abstract interface whose methods are all public abstract. The null code makes
 * Methods write them with no Code attribute.
 */
package com.ibm.util.byteCodeMaker;

public class InterfaceMaker extends ByteCodeMaker {

  static final short INTERFACE = (short)(ACC_PUBLIC | ACC_SUPER | ACC_INTERFACE | ACC_ABSTRACT);
  static final short INTERFACE_METHOD = (short)(ACC_PUBLIC | ACC_ABSTRACT);

  public InterfaceMaker (String className)
  {
    super(className, INTERFACE, null);
  }

  public void addMethod (String name, String proto)
  {
    super.addMethod(name, proto, INTERFACE_METHOD, null);
  }
}
