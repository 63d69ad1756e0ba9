package com.ibm.util.byteCodeMaker;

/**
 * Class to generate simple beans.
 */
public class BeanMaker extends ByteCodeMaker {

  static final byte op_aload_0 = 42;
  static final byte op_aload_1 = 43;
  static final byte op_iload_1 = 27;
  static final byte op_lload_1 = 31;
  static final byte op_fload_1 = 35;
  static final byte op_dload_1 = 39;
  static final byte op_getfield = (byte) 0xB4;
  static final byte op_putfield = (byte) 0xB5;
  static final byte op_return = (byte) 0xB1;
  static final byte op_invokespecial = (byte) 0xB7;
  static final byte op_ireturn = (byte) 0xAC;
  static final byte op_lreturn = (byte) 0xAD;
  static final byte op_freturn = (byte) 0xAE;
  static final byte op_dreturn = (byte) 0xAF;
  static final byte op_areturn = (byte) 0xB0;

  /**
   * Flags 0x0021: public, with ACC_SUPER set.
   */
  static final short CLASS
    = (short) (ACC_PUBLIC | ACC_SUPER);

  /**
   * Create a BeanMaker.
   * @param	className	the name of the generated bean.
   */
  public BeanMaker (String className)
  {
    super (className, CLASS, null);
    // Every bean gets a public no-argument constructor, registered before any field or accessor.
    addMethod("<init>", "()V", ACC_PUBLIC, createConstructorCode());
  }

  /**
   * Add a field to the bean.  A get*() and set*() method
   * for the field will be created.
   * @param	name	the name of the field to be added.
   * @param	type	the type of the field (must be a java.lang.Class
   *            instance).
   */
  public void addField (String name, Class type)
  {
    // The class's field descriptor: for example Integer.class gives Ljava/lang/Integer;, int.class
    // gives I and int[].class gives [I.
    addField(name, type.descriptorString());
  }

  /**
   * Add a field to the bean.  A get*() and set*() method
   * for the field will be created.
   * @param	name	the name of the field to be added.
   * @param	sig	    the signature of the field to be added.
   */
  public void addField (String name, String sig)
  {
     // ref is the Fieldref pool index that both accessors embed as their getfield or putfield
     // operand.
     short ref = super.addField(name, sig, ACC_PRIVATE);
    // name must be non-empty, or substring throws. "myString" becomes "MyString", giving
    // getMyString and setMyString.
    String nameCap = name.substring(0,1).toUpperCase()
      + name.substring(1);
    addMethod("get" + nameCap, "()" + sig, ACC_PUBLIC,
      createGetCode(sig, ref));
    addMethod("set" + nameCap, "(" + sig + ")V", ACC_PUBLIC,
      createSetCode(sig, ref));
  }

  /**
   * Create a byteCode array for the empty constructor.
   * @return	The created byte code.
   */
  private byte[] createConstructorCode ()
  {
    // aload_0, invokespecial of the superclass's <init>()V, return: the verifier needs the call.
    short ref = addSuperMethodRef("<init>", "()V");
    byte[] code = new byte [5];
    code[0] = op_aload_0;
    code[1] = op_invokespecial;
    code[2] = (byte) ((ref >> 8) & 0xFF);
    code[3] = (byte) (ref & 0xFF);
    code[4] = op_return;
    return code;
  }

  /**
   * Create a byteCode array for the set*() method matching the specified
   * sig and field ref.
   * @param	sig	    the signature of the field to be added.
   * @param	ref	    the field ref index of the field constant pool entry
   *            that refers to the field that the set*() method
   *            will be assigning.
   * @return	The created byte code, or null for an unsupported signature.
   */
  private byte[] createSetCode (String sig, short ref)
  {
    int setType = 0;
    byte[] code;

    // Only the first descriptor char picks the load opcode; any class or array descriptor is a
    // reference and loads with aload_1.
    switch (sig.charAt(0)) {
    case 'I': case 'Z': case 'B': case 'S': case 'C':
      setType = op_iload_1;
      break;
    case 'J':
      setType = op_lload_1;
      break;
    case 'F':
      setType = op_fload_1;
      break;
    case 'D':
      setType = op_dload_1;
      break;
    case '[':
    case 'L':
      setType = op_aload_1;
      break;
    default:
      return null;
    }

    // aload_0 pushes this, the typed load pushes the argument from local 1, and putfield pops
    // both.
    code = new byte [6];

    code[0] = op_aload_0;
    code[1] = (byte) setType;
    code[2] = op_putfield;
    // The pool index is written big-endian; ref 0x010B gives bytes 0x01, 0x0B.
    code[3] = (byte) ((ref >> 8) & 0xFF);
    code[4] = (byte) (ref & 0xFF);
    code[5] = op_return;

    return code;
  }

  /**
   * Create a byteCode array for the get*() method matching the specified
   * sig and field ref.
   * @param	sig     the signature of the field to be added.
   * @param	ref	    the field ref index of the field constant pool entry
   *            that refers to the field that the get*() method
   *            will be returning.
   * @return	The created byte code, or null for an unsupported signature.
   */
  private byte[] createGetCode (String sig, short ref)
  {
    int getType = op_return;
    byte[] code;

    switch (sig.charAt(0)) {
    case 'I': case 'Z': case 'B': case 'S': case 'C':
      getType = op_ireturn;
      break;
    case 'J':
      getType = op_lreturn;
      break;
    case 'F':
      getType = op_freturn;
      break;
    case 'D':
      getType = op_dreturn;
      break;
    case 'L':
    case '[':
      getType = op_areturn;
      break;
    default:
      return null;
    }

    // aload_0, getfield with a two-byte index, then the typed return: 5 bytes.
    code = new byte [5];

    code[0] = op_aload_0;
    code[1] = op_getfield;
    code[2] = (byte) ((ref >> 8) & 0xFF);
    code[3] = (byte) (ref & 0xFF);
    code[4] = (byte) getType;

    return code;
  }
}
