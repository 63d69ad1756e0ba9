/*
 * Keeps the field table of the generated class. Each addField records a FieldInfo and adds name,
 * descriptor, NameAndType and a Fieldref against class_index to the shared pool. The returned
 * Fieldref index is the operand for getfield and putfield. write emits, in the order added, only
 * the access flags, name and descriptor indexes and a zero attribute count per field.
 */
package com.ibm.util.byteCodeMaker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class Fields {

  class FieldInfo {
    short access_flags;
    short name_index;
    short descriptor_index;
    short attributes_count;
    /**
     * ref and the two strings are kept for callers of getFields; writeField never emits them.
     */
    short ref;
    String protoType;
    String fieldName;
  }

  private ConstantPool pool;
  private short count;
  private short class_index;
  private Vector members;

  Fields (ConstantPool pool, short class_index)
  {
    this.pool = pool;
    this.class_index = class_index;
    count = 0;
    members = new Vector();
  }

  FieldInfo[] getFields ()
  {
    // Returns a new array of the recorded entries in the order they were added.
    return (FieldInfo[]) members.toArray(new FieldInfo[0]);
  }

  /**
   * Adds four pool entries (name, descriptor, NameAndType and Fieldref) and returns the Fieldref
   * index. After a BeanMaker constructor the first field takes 12, 13, 14 and 15.
   */
  short addField (String name, String protoType,
    short access_flags)
    throws IOException
  {
    FieldInfo f = new FieldInfo();

    f.protoType = protoType;
    f.fieldName = name;
    f.access_flags = access_flags;
    f.name_index = pool.addName(name);
    f.descriptor_index = pool.addName(protoType);
    f.attributes_count = 0;
    short nameAndType = pool.addNameAndType(f.name_index, f.descriptor_index);
    f.ref = pool.addFieldRef(class_index, nameAndType);

    members.add(f);
    count++;

    return f.ref;
  }

  void write (DataOutputStream d)
    throws IOException
  {
    d.writeShort(count);
    // count and members grow together in addField, so the loop reaches every recorded field.
    for (int i=0; i<count; i++) {
      writeField(d, (FieldInfo) members.elementAt(i));
    }
  }

  private void writeField (DataOutputStream d, FieldInfo f)
    throws IOException
  {
    d.writeShort(f.access_flags);
    d.writeShort(f.name_index);
    d.writeShort(f.descriptor_index);
    d.writeShort(f.attributes_count);
  }
}
