/*
 * Holds one portType operation as the WSDL handler builds it: its message parts, the ordered call
 * signature, and index maps between them.
 */
package com.ibm.pvcws.wsdlgleaner;

import java.util.Hashtable;

import javax.xml.namespace.QName;

public class WSDLOperation {
  public String name;
  public QName qname;
  public QName qRequest;
  public QName qResponse;
  public QPart[] in;
  public QPart[] out;
  public QName[] signature;
  /**
   * These four arrays map a signature slot to a part index, or for inSigPos and outSigPos a part
   * to a slot, with -1 where none matches.
   */
  public int[] sigInPos;
  public int[] sigOutPos;
  public int[] inSigPos;
  public int[] outSigPos;
  public QName result;
  public int resultPos;
  public Hashtable types;
  public String soapAction;
}
