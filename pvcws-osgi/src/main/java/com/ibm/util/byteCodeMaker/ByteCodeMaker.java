/*
 * Builds a class file in memory. The constructor creates one ConstantPool and hands it to Methods
 * and Fields, so every entry they add lands in the same pool and the indexes they return point
 * into it. Subclasses fill the tables through addField, addMethod and addSuperMethodRef. Then
 * generateClass writes the magic, version, pool, class header, fields and methods in class-file
 * order. Nothing is serialized before generateClass, so the adds may come in any order before it.
 */
package com.ibm.util.byteCodeMaker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteCodeMaker {

  public static final short ACC_PUBLIC = 0x0001;
  public static final short ACC_PRIVATE = 0x0002;
  public static final short ACC_FINAL = 0x0010;
  public static final short ACC_SUPER = 0x0020;
  public static final short ACC_INTERFACE = 0x0200;
  public static final short ACC_ABSTRACT = 0x0400;

  private int magic = 0xCAFEBABE;
  private short minor_version = 0;
  /**
   * Major 45 with minor 0 is the class-file version of the earliest Java releases.
   */
  private short major_version = 45;

  private short access_flags;
  private short this_class = 0;
  private short super_class = 0;

  private ConstantPool pool;
  private Methods methods;
  private Fields fields;

  protected ByteCodeMaker (String className,
    short access_flags, String superClass)
  {
    this.access_flags = access_flags;
    if (superClass == null) {
      // A null superclass means the class extends Object directly.
      superClass = "java.lang.Object";
    }
    try {
      pool = new ConstantPool();
      // Names go into the pool in internal form with slashes. Each addClass writes a Utf8 then a
      // Class entry, so the superclass Class is index 2 and this class is index 4.
      super_class = pool.addClass(superClass.replace('.', '/'));
      this_class = pool.addClass(className.replace('.', '/'));
      methods = new Methods(pool);
      // Fields needs this_class so that each Fieldref it builds points at the generated class
      // itself.
      fields = new Fields(pool, this_class);
    } catch (IOException e) {
    }
  }

  protected short addField(String name, String sig,
                           short access_flags)
  {
    try {
      return fields.addField(name, sig, access_flags);
    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * Adds a Methodref to a method of the superclass, e.g. its constructor, and returns its index.
   */
  protected short addSuperMethodRef(String name, String sig)
  {
    try {
      // Adds four entries (Utf8 name, Utf8 descriptor, NameAndType, Methodref on super_class) and
      // returns the last one's index.
      return pool.addMethodRef(super_class,
        pool.addNameAndType(pool.addName(name), pool.addName(sig)));
    } catch (IOException e) {
      return 0;
    }
  }

  protected void addMethod (String name, String sig,
      short access_flags, byte[] code)
  {
    try {
      methods.addMethod(name, sig, access_flags, code);
    } catch (IOException e) {
    }
  }

  public byte[] generateClass ()
  {
    try {
      ByteArrayOutputStream fileData = new ByteArrayOutputStream();
      DataOutputStream file = new DataOutputStream(fileData);

      file.writeInt(magic);
      file.writeShort(minor_version);
      file.writeShort(major_version);
      // The pool precedes the header, whose this_class and super_class are indexes into it.
      pool.write(file);

      file.writeShort(access_flags);
      file.writeShort(this_class);
      file.writeShort(super_class);
      file.writeShort(0); // no interfaces
      fields.write(file);
      methods.write(file);
      file.writeShort(0); // no attributes
      file.close();

      return fileData.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }
}
