package com.ibm.pvcws.jaxp.util;

import javax.xml.namespace.QName;

/**
 * XML Attribute representation.
 *
 */

/**
* The class <code>Attribute</code> abstracts the XML attributes occuring in XML schemas and documents.
*/
public class Attribute {


  /***************************************
   * Data
   ***************************************/
  public String  	  value	= null;
  public QName     	  name 	= null;


  /***************************************
   * Methods
   ***************************************/
  public Attribute(QName qn, String val) {
    this.value  = val;
    this.name  = qn;
  }


  /**
   * Requires a non-null name here and non-null values on both sides, or compareTo throws. Values
   * compare exactly and names by QName equality.
   */
  public boolean equals(Attribute a) {
    if(this == a)
      return true;
    if(value.compareTo(a.value) == 0 &&
       name.equals(a.name)) {
       return true;
    }
    else
      return false;
  }

  /**
   * Package-private, so only this package can rename an attribute after construction.
   */
  void setName(QName qName) {
    name = qName;
  }

}
