/*
 * Keeps the method table of the generated class. Each method's name and descriptor become Utf8
 * entries in the shared pool. The "Code" name is added once, in the constructor, and every method
 * reuses that index. write emits methods in insertion order, with a Code attribute only for those
 * given byte code.
 */
package com.ibm.util.byteCodeMaker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class Methods {

  /**
   * The fixed part of the Code attribute after its length word: max_stack, max_locals,
   * code_length, exception table length and attribute count, 2+2+4+2+2 bytes.
   */
  static final int STRUCT_LENGTH = 12;

  private class MethodInfo {
    short access;
    short name_index;
    short descriptor_index;
    short attributes_count = 1;
    short code_name_index;
    /**
     * Every method gets a stack of 128 and 4 local slots. This covers this plus a long or double
     * parameter, which take three slots.
     */
    short max_stack = 128;
    short max_locals = 4;
    short exception_table_length = 0;
    short code_attributes_count = 0;
    byte[] byteCode;
  }

  private ConstantPool pool;
  private short code_name_index;
  private short count;
  private Vector members;

  Methods (ConstantPool pool)
    throws IOException
  {
    this.pool = pool;
    count = 0;
    members = new Vector();
    code_name_index = pool.addName("Code");
  }

  void addMethod (String name, String sig,
    short access, byte[] byteCode)
    throws IOException
  {
    MethodInfo m = new MethodInfo();

    m.access = access;
    m.name_index = pool.addName(name);
    m.descriptor_index = pool.addName(sig);
    // Null code marks an abstract method; attribute count 0 makes writeMethod skip the Code
    // attribute.
    m.attributes_count = (byteCode == null ? (short)0 : (short)1);
    m.code_name_index = code_name_index;
    m.max_stack = 128;
    m.max_locals = 4;
    m.exception_table_length = 0;
    m.code_attributes_count = 0;
    m.byteCode = byteCode;

    members.add(m);
    count++;
  }

  void write (DataOutputStream d)
    throws IOException
  {
    d.writeShort(count);
    for (int i=0; i<count; i++) {
      writeMethod(d, (MethodInfo) members.elementAt(i));
    }
  }

  private void writeMethod (DataOutputStream d, MethodInfo m)
    throws IOException
  {
    d.writeShort(m.access);
    d.writeShort(m.name_index);
    d.writeShort(m.descriptor_index);
    d.writeShort(m.attributes_count);
    if (m.attributes_count > 0) {
      d.writeShort(m.code_name_index);
      // attribute_length counts the bytes after this int, so a 5-byte getter gives 5 + 12 = 17.
      d.writeInt(m.byteCode.length + STRUCT_LENGTH);
      d.writeShort(m.max_stack);
      d.writeShort(m.max_locals);
      d.writeInt(m.byteCode.length);
      d.write(m.byteCode);
      d.writeShort(m.exception_table_length);
      d.writeShort(m.code_attributes_count);
    }
  }
}
