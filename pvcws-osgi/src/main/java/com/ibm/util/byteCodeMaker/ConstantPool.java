/*
 * Appends constant-pool entries to an in-memory stream as they are added and numbers them from 1.
 * The index of each new entry is the running count after its increment. Entries that reference
 * others take indexes returned earlier, so the referenced Utf8 or Class entries must be added
 * first. Nothing is deduplicated, so adding the same name twice yields two separate entries.
 */
package com.ibm.util.byteCodeMaker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ConstantPool {

  static final byte CONSTANT_Class = 7;
  static final byte CONSTANT_Utf8 = 1;
  static final byte CONSTANT_FieldRef = 9;
  static final byte CONSTANT_MethodRef = 10;
  static final byte CONSTANT_NameAndType = 12;

  private short count;

  private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private DataOutputStream data = new DataOutputStream(bytes);

  ConstantPool ()
  {
    count = 0;
  }

  short addClass (String className)
    throws IOException
  {
    // The name's Utf8 entry is written first, so on an empty pool the name is index 1 and the
    // returned Class entry is index 2.
    short ret = addName(className);
    data.writeByte(CONSTANT_Class);
    data.writeShort(ret);
    count++;
    return count;
  }

  short addName (String name)
    throws IOException
  {
    data.writeByte(CONSTANT_Utf8);
    // The length is the char count, and writeBytes emits one byte per char, so the length matches
    // the bytes written.
    data.writeShort(name.length());
    data.writeBytes(name);
    count++;
    return count;
  }

  short addFieldRef (short class_index, short ref_index)
    throws IOException
  {
    data.writeByte(CONSTANT_FieldRef);
    data.writeShort(class_index);
    data.writeShort(ref_index);
    count++;
    return count;
  }
  short addMethodRef (short class_index, short ref_index)
    throws IOException
  {
    data.writeByte(CONSTANT_MethodRef);
    data.writeShort(class_index);
    data.writeShort(ref_index);
    count++;
    return count;
  }
  short addNameAndType (short name_index, short type_index)
    throws IOException
  {
    data.writeByte(CONSTANT_NameAndType);
    data.writeShort(name_index);
    data.writeShort(type_index);
    count++;
    return count;
  }

  void write (DataOutputStream ds)
    throws IOException
  {
    // The class-file count is one more than the number of entries because index 0 is unused. For
    // example, 11 entries give 12.
    ds.writeShort(count+1);
    bytes.writeTo(ds);
  }
}
