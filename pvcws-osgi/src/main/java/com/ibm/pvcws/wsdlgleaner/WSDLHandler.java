package com.ibm.pvcws.wsdlgleaner;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles the WSDL.
 */
public class WSDLHandler extends DefaultHandler {

  //
  // Saves the parse results here.
  //
  WSDLGleaner gleaner;

  //
  // This maps the QName (namespace, local name) of a binding to the QName
  // of its wsdl:portType.
  //
  Hashtable bindings = new Hashtable();

  //
  // This maps the QName (namespace, local name) of a binding to the actual
  // URI of the backend.
  //
  Hashtable locations = new Hashtable();

  //
  // This is the "parsing context" to determine where we are in the document.
  //
  WSDLContext ctx;

  //
  // This holds the parts for the current wsdl:message or xsd:complexType.
  //
  Vector parts;

  //
  // This is the name of the current wsdl:message or xsd:complexType.
  //
  String name;

  //
  // This is the current wsdl:operation.
  //
  WSDLOperation op;

  //
  // Corresponds to the WSDL name space.
  //
  public static String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

  //
  // Corresponds to the WSDL name space for SOAP.
  //
  public static String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";

  //
  // Corresponds to the WSDL-defined SOAP encoding namespace.
  //
  public static String SOAPENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";

  //
  // Corresponds to the XSD name space.
  //
  public static String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  /**
   * Constants with only a local part name attributes, which carry no namespace. The rest name
   * elements in the WSDL, SOAP binding or XSD namespaces and are compared against the tag built in
   * startElement.
   */
  public static QName DEFINITIONS = new QName(WSDL_NS, "definitions");
  public static QName MESSAGE = new QName(WSDL_NS, "message");
  public static QName messageAttribute = new QName("message");
  public static QName PART = new QName(WSDL_NS, "part");
  public static QName PORTTYPE = new QName(WSDL_NS, "portType");
  public static QName OPERATION = new QName(WSDL_NS, "operation");
  public static QName INPUT = new QName(WSDL_NS, "input");
  public static QName OUTPUT = new QName(WSDL_NS, "output");
  public static QName SERVICE = new QName(WSDL_NS, "service");
  public static QName BINDING = new QName(WSDL_NS, "binding");
  public static QName bindingAttribute = new QName("binding");
  public static QName ADDRESS = new QName(SOAP_NS, "address");
  public static QName LOCATION = new QName("location");
  public static QName COMPLEXTYPE = new QName(XSD_NS, "complexType");
  public static QName ELEMENT = new QName(XSD_NS, "element");
  public static QName elementAttribute = new QName("element");
  public static QName ATTRIBUTE = new QName(XSD_NS, "attribute");
  public static QName nillableAttribute= new QName("nillable");

  //
  // Used to check for a soap encoded array.
  //
  public static QName soapEncArray = new QName(SOAPENC_NS, "Array");

  //
  // This is the attribute that define whether an element we parse is
  // qualified or unqualified.
  //
  public static QName elementFormDefault = new QName("elementFormDefault");
  /**
   * The paired constants are equal QNames (both targetNamespace, both name, both type). The prefix
   * only tells which part of the document each use is meant for.
   */
  public static QName wsdlTargetNSQName = new QName("targetNamespace");
  public static QName xsdTargetNSQName = new QName("targetNamespace");
  public static QName nameQName = new QName("name");
  public static QName xsdNameQName = new QName("name");
  public static QName xsdTypeQName = new QName("type");
  public static QName typeQName = new QName("type");
  /**
   * Unlike the other attribute names, this one lives in the WSDL namespace.
   */
  public static QName arrayTypeQName = new QName(WSDL_NS, "arrayType");
  public static QName maxOccursQName = new QName("maxOccurs");
  public static QName minOccursQName = new QName("minOccurs");
  public static QName baseQName = new QName("base");
  public static QName parameterOrderQName = new QName("parameterOrder");
  public static QName soapActionQName = new QName("soapAction");
  public static QName soapOperationQName = new QName(SOAP_NS, "operation");
  public static QName itemQName = new QName("item");

  //
  // This determines whether the current xsd:complexType is anonymous, i.e.
  // belongs to an xsd:element.
  //
  private boolean isElement = false;

  //
  // This is the list of soap actions for the operations of the current
  // binding.
  //
  Hashtable actionTable = new Hashtable(6);
  //
  // This maps each binding in the WSDL to its table of soap actions.
  //
  Hashtable bindingsActionTable = new Hashtable(6);

  //
  // A vector of PrefixMapping to handle name resolution.
  //
  Vector prefixList = new Vector();

  /*
   * It sets the main object of the gleaner. Most information gleaned are stored
   * there.
   */
  public WSDLHandler(WSDLGleaner gleaner) {
    // The gleaner's messages, elements, types and ports tables are filled as the document is
    // parsed.
    this.gleaner = gleaner;
  }


  /*
   * This is the main routine called from the parser.
   */
  public void startElement(String namespace, 
                           String localname, 
                           String qname, 
                           Attributes attributes) throws SAXException {

    super.startElement(namespace, localname, qname, attributes);

    // Contexts form a stack through their parent link: each start tag pushes one and endElement
    // pops it. The branches below also share name, parts and op, which an enclosing element must
    // have set first.
    WSDLContext oldCtx = ctx;
    // A null namespace gives a tag with an empty namespace, which never equals any of the WSDL,
    // SOAP or XSD tag constants.
    ctx = new WSDLContext((namespace == null) 
                          ? new QName(localname) 
                          : new QName(namespace, localname),
                          attributes, oldCtx);

    if (ctx.tag.equals(MESSAGE)) {
      //
      // This collects each part of the WSDL:MESSAGE
      //
      name = ctx.getLocalAttribute(nameQName);
      // endElement for MESSAGE turns this Vector into the QPart[] stored under the message name.
      parts = new Vector();
    } else if (ctx.tag.equals(PART)) {
      String typeName, nillable;
      boolean isNillable = false;

      //
      // We need to do something else if we have a part referring to an element
      // instead of a type.
      //
      boolean isElement = false;

      // The local isElement shadows the field and leaves the complexType flag untouched. type=
      // wins when both type= and element= are present.
      typeName = ctx.getLocalAttribute(typeQName);
      if (typeName == null) {
        //
        // This part refers to an element.
        //
        isElement = true;
        typeName = ctx.getLocalAttribute(elementAttribute);
      }

      nillable = ctx.getLocalAttribute(nillableAttribute);
      // Only the exact string "true" counts; "1" or "TRUE" leave the part non-nillable.
      if (nillable != null && nillable.equals("true"))
        isNillable = true;

      QName qType = resolveQName(typeName);
      String partName = ctx.getLocalAttribute(nameQName);
      QName qName = resolveQName(partName);
      QPart part;

      // Wrapping the name in QNameElement marks the part as element-based. endElement for MESSAGE
      // tests for this to unwrap single-element messages.
      if (isElement) {
        //
        // If there is an element, we have a Document/Literal style (for the
        // most part).
        //
        part = new QPart(new QNameElement(qName), qType, 1, 1, 
                         isNillable, true);
      } else {
        part = new QPart(qName, qType, 1, 1, isNillable, 
                         isQualified(ctx, partName));
      }
      // For an element part, elements maps the part name to the element, e.g. part p with element
      // tns:Req stores p to Req in the tns namespace.
      parts.add(part);
      if (isElement) {
        //
        // Let's save this off as an element.
        //
        gleaner.elements.put(qName, qType);
      }
    } else if (ctx.tag.equals(PORTTYPE)) {
      //
      // Let's set up to collect the operations.
      //
      name = ctx.getLocalAttribute(nameQName);
      // For a portType, parts collects the WSDLOperation objects added as each operation ends.
      parts = new Vector();
    } else if (ctx.tag.equals(OPERATION) && ctx.parent.tag.equals(PORTTYPE)) {
      //
      // We're starting to process a new operation within some ports.
      //
      op = new WSDLOperation();
      op.name = ctx.getLocalAttribute(nameQName);
      // This key must match the one the soap:operation branch builds from targetNamespace and the
      // operation name, so the soapAction can be found later.
      op.qname = new QName(ctx.getAttribute(wsdlTargetNSQName), op.name);
    } else if (ctx.tag.equals(INPUT) && inPortType(ctx) == true) {
      //
      // We're now processing a input for a portType
      //
      String incoming = ctx.getLocalAttribute(messageAttribute);
      // An unprefixed message name falls back to the namespace of this input tag, not to the
      // target namespace.
      QName qName = resolveQName(incoming, namespace);
      // For a single-element message, elements maps the message to that element, so qRequest
      // becomes the element name. Otherwise it stays the message name.
      op.qRequest = (QName)gleaner.elements.get(qName);
      if (op.qRequest == null) {
        op.qRequest = qName;
      }
      // Messages must be declared before the portType that uses them. An unknown input or output
      // (below) message aborts the parse.
      op.in = (QPart[])gleaner.messages.get(qName);
      if (op.in == null)
        throw new SAXException("Couldn't find " + qName);
    } else if (ctx.tag.equals(OUTPUT) && inPortType(ctx) == true) {
      //
      // We're processing the output.
      //
      String incoming = ctx.getLocalAttribute(messageAttribute);
      QName qName = resolveQName(incoming, namespace);
      op.qResponse = (QName)gleaner.elements.get(qName);
      if (op.qResponse == null) {
        op.qResponse = qName;
      }
      op.out = (QPart[])gleaner.messages.get(qName);
      if (op.out == null)
        throw new SAXException("Couldn't find " + qName);
    } else if (ctx.tag.equals(ADDRESS)) {
      //
      // We have the location (URI) for a port.
      //
      String location = ctx.getLocalAttribute(LOCATION);
      String binding = ctx.getAttribute(bindingAttribute);

      // The DEFINITIONS end joins this location to a port type through the bindings table, keyed
      // by the same binding QName.
      locations.put(resolveQName(binding, namespace), location);
    } else if (ctx.tag.equals(BINDING)) {
      String name = ctx.getLocalAttribute(nameQName);
      String type = ctx.getLocalAttribute(typeQName);
      String targetNS = ctx.getAttribute(wsdlTargetNSQName);
      
      // Keys use the targetNamespace, so a port's prefixed binding reference must resolve to that
      // same namespace to be joined.
      bindings.put(new QName(targetNS, name), resolveQName(type));

      //
      // Refresh the action Table for each binding.
      //
      actionTable = new Hashtable(6);
      // The soap:operation branch writes into whichever table is current, so each soap:operation
      // is credited to the most recently opened binding.
      bindingsActionTable.put(new QName(targetNS, name), actionTable);
    } else if (ctx.tag.equals(COMPLEXTYPE)) {
      //
      // This marks the beginning of a new type. An anonymous type keeps
      // the name of its enclosing element.
      //
      String typeName = ctx.getLocalAttribute(xsdNameQName);
      // A named type resets the flag. An unnamed one keeps the name that the enclosing xsd:element
      // set through the null-name branch below.
      if (typeName != null) {
        isElement = false;
        name = typeName;
      } else {
        isElement = true;
      }
      parts = new Vector();
    } else if (ctx.tag.equals(ELEMENT)) {
      String partName = ctx.getLocalAttribute(xsdNameQName);
      String partType = ctx.getLocalAttribute(xsdTypeQName);

      // With no name pending, an element without type= only supplies the name for the anonymous
      // complexType that follows. Otherwise it is a member of the current type and needs type=.
      if (name == null) {
        if (partType == null)
          name = partName;
      } else {
        if (partType == null)
          throw new SAXException("Couldn't get the type! For " + partName);

        //
        // Element
        // This sets what we need to setup things so we can do a look up.
        //
        String targetNS = ctx.getAttribute(wsdlTargetNSQName);
        QName eName;

        //
        // Create an empty name for elements that aren't named.
        //
        if (partName == null)
          partName = "unnamed";

        // A member without a name is called "unnamed". Without a targetNamespace attribute, an
        // unprefixed name gets the empty namespace.
        if (targetNS == null) {
          eName = resolveQName(partName);
        } else {
          //
          // Create the qName using the wsdl namespace.
          //
          eName = resolveQName(partName, targetNS);
        }
        int maxOccurs = 1;
        int minOccurs = 1;

        //
        //maxOccurs
        //
        String max = ctx.getLocalAttribute(maxOccursQName);
        if (max != null) {
          try {
            // e.g. "unbounded" fails to parse and becomes Integer.MAX_VALUE.
            maxOccurs = Integer.parseInt(max);
          } catch (NumberFormatException e) {
            //
            // A non-numeric value (e.g. "unbounded") is treated as
            // unlimited so we can keep on going.
            //
            maxOccurs = Integer.MAX_VALUE;
          }
        }

        //
        // minOccurs
        //
        String min = ctx.getLocalAttribute(minOccursQName);
        if (min != null) {
          try {
            minOccurs = Integer.parseInt(min);
          } catch (NumberFormatException e) {
            //
            // A non-numeric value is treated as optional.
            //
            minOccurs = 0;
          }
        }

        //
        // If we have a type, we can set things up.
        //
        QName qName = resolveQName(partType);

        //
        // We need to check the array type here so that we can have
        // an array noted as unbounded. This doesn't really change much
        // -- except it allows us to model soap arrays.
        //
        String base = ctx.getAttribute(baseQName);
        if (base != null) {
          QName baseQName = resolveQName(base);
          // SOAP-encoded arrays get MAX_VALUE - 1, which keeps them distinct from the MAX_VALUE
          // given to a non-numeric maxOccurs.
          if(baseQName.equals(soapEncArray)) {
            //
            // Let's set it to unbounded.
            //
            maxOccurs = QPart.BOGUS_ARRAY;
          }
        }

        //
        // Setup for nillable.
        //
        String nillable = ctx.getLocalAttribute(nillableAttribute);
        boolean isNillable = false;
        if (nillable != null && nillable.equals("true"))
          isNillable = true;
        
        //
        // Save off the part.
        //
        QPart part = new QPart(eName, qName, minOccurs, maxOccurs, 
                               isNillable, isQualified(ctx, partName));

        parts.add(part);
      }
    } else if (ctx.tag.equals(ATTRIBUTE) && ctx.getLocalAttribute(arrayTypeQName) != null) {
      //
      // It happens in some cases in the WSDL that we can have an array.
      //
      String type = ctx.getLocalAttribute(arrayTypeQName);
      // e.g. "xsd:string[]" becomes "xsd:string" before the prefix is resolved.
      if (type.endsWith("[]")) {
        // Strip the []
        type = type.substring(0, type.length()-2);
      }

      // The array member is always named item, optional, and bounded like a SOAP-encoded array.
      QPart part = new QPart(itemQName, resolveQName(type), 0, 
                             QPart.BOGUS_ARRAY, false, isQualified(ctx, "item"));
      parts.add(part);
    } else if (ctx.tag.equals(soapOperationQName)) {
      // The key is the enclosing wsdl:operation's name plus targetNamespace, matching
      // WSDLOperation.qname. Operations without soapAction get no entry.
      QName operation = new QName(ctx.getAttribute(wsdlTargetNSQName),
                                  ctx.parent.getLocalAttribute(nameQName));
      if (ctx.getLocalAttribute(soapActionQName) != null) {
        actionTable.put(operation, 
                        ctx.getLocalAttribute(soapActionQName));
      }
    }
  }

  //
  // isQualified is a helper method that informs us if an element is a qualified
  // or non-qualified element.
  // The check is to check the elementFormDefault attribute. If this isn't
  // present, we're going to check whether we have some ":" marking our element
  // name. If it isn't there, we know it is unqualified.
  //
  private boolean isQualified(WSDLContext ctx, String name) {
    // An elementFormDefault of "qualified" decides alone. Otherwise only a prefixed name counts as
    // qualified.
    String qualified = ctx.getAttribute(elementFormDefault);
    
    if (qualified != null && qualified.equals("qualified")) {
      return true;
    }
   
    if (name.indexOf(':') != -1) {
      //
      // This was explicitly qualified. 
      //
      return true;
    }

    return false;
  }

  /**
   * True only when the grandparent is a portType, i.e. input/output inside a portType operation.
   * Binding inputs and outputs are skipped.
   */
  private boolean inPortType(WSDLContext ctx) {
    if (ctx.parent == null)
      return false;
    if (ctx.parent.parent == null)
      return false;

    if (ctx.parent.parent.tag.equals(PORTTYPE)) 
      return true;

    return false;
  }

  /**
   * This is part of the parser. It is in this flow that we end the processing
   * of a tag. This allows us to fill in the lists and create the HashTables.
   * At the end of this, we fill in the gleaner that tracks all of the parsed
   * elements for the WSDL.
   */
  public void endElement(String namespace, String localname, String qname) 
    throws SAXException {

    super.endElement(namespace, localname, qname);

    try {
      //
      // Restore the context.
      //
      WSDLContext curContext = ctx;
      // Pop first. curContext.parent is still needed for the operation test below.
      ctx = curContext.parent;

      if (curContext.tag.equals(MESSAGE)) {
        //
        // End the message.
        //
        QName newName = new QName(curContext.getAttribute(wsdlTargetNSQName), 
                                  this.name);
        // For a message made of one element part, the message is stored as that element's type
        // entry, which can be a QPart or a QPart[]. The type must already be in gleaner.types.
        if (parts.size() == 1 && 
            ((QPart)parts.firstElement()).name instanceof QNameElement) {
          //
          // We need to take the type of this if the message consists of 
          // one part that is an element. We need to do this as this is for
          // Document/Literal
          //

          QName theElement = ((QPart)parts.firstElement()).qType;
          gleaner.elements.put(newName, theElement);

          // An element declared with type= has no types entry, so its message is left out.
          if (gleaner.types.get(theElement) != null)
            gleaner.messages.put(newName, gleaner.types.get(theElement));
        } else {
          gleaner.messages.put(newName, 
                               parts.toArray(new QPart[0]));
        }
      } else if (curContext.tag.equals(PORTTYPE)) {
        WSDLPort port = new WSDLPort();
        port.qname = new QName(curContext.getAttribute(wsdlTargetNSQName),
                               curContext.getAttribute(nameQName));
        // Here parts holds only the WSDLOperation objects added at each operation end.
        port.ops = (WSDLOperation[])parts.toArray(new WSDLOperation[0]);
        gleaner.ports.put(port.qname, port);
      } else if (curContext.tag.equals(OPERATION) && 
                 curContext.parent.tag.equals(PORTTYPE)) {
        //
        // We need to calculate the arguments based on current information.
        //
        Vector tmpOut = new Vector();
        //
        // Use the parameterOrder if we can.
        //
        String parameterOrder = curContext.getLocalAttribute(parameterOrderQName);
        // Names are split on single spaces, e.g. "a b c" yields a, b, c, each resolved like a part
        // name.
        if (parameterOrder != null) {
          int currentIndex = 0;
          int lastIndex = 0;

          //
          // Find all the tokens in the parameters.
          //
          currentIndex = parameterOrder.indexOf(' ', lastIndex);         
          while (currentIndex != -1) {
            String name = parameterOrder.substring(lastIndex, currentIndex);
            QName qName = resolveQName(name);
            tmpOut.add(qName);
            lastIndex = currentIndex + 1;
            currentIndex = parameterOrder.indexOf(' ', lastIndex);
          }
          
          //
          // If we didn't get to the end of the string, read in the last one.
          //
          if (lastIndex < parameterOrder.length()) {
            String tmpParam = parameterOrder.substring(lastIndex);
            tmpOut.add(resolveQName(tmpParam));
          }

          //
          // If we have input parameters that aren't referenced in the
          // parameter order, append them in the order of the input message.
          //
          if (op.in != null) {
            // Input parts missing from parameterOrder are appended in message order.
            for (int i = 0; i < op.in.length; i++) {
              if (!tmpOut.contains(op.in[i].name)) {
                tmpOut.add(op.in[i].name);
              }
            }
          }
        } else {
          if (op.in != null) {
            //
            // Use the ordering in the message. We'll collect this into the first
            // index.
            //
            for (int i = 0; i < op.in.length; i++) {
              tmpOut.add(op.in[i].name);
            }
          }
        }
        
        // A one-way operation (no output message) has no output parts.
        if (op.out == null)
          op.out = new QPart[0];

        // Output parts not already in the signature are appended and counted as results. E.g. in
        // {a,b}, out {b,r} gives [a,b,r], one result, lastResultPos 1.
        int numResults = 0;
        int lastResultPos = -1;
        if (op.out != null) {
          //
          // We need to collect returns from messages that we don't get or need
          // for a parameterOrder.  We need to determine if these are arguments
          // or results. If they are results, we need to add it as a return code
          // and increment the counter.  If it is an argument, we need to add it
          // in after the ones the parameterOrder.
          //
          for (int i = 0; i < op.out.length; i++) {
            if (!tmpOut.contains(op.out[i].name)) {
              tmpOut.add(op.out[i].name);
              numResults++;
              lastResultPos = i;
            }
          }
        }

        // Only a single extra output becomes the return value, removed from the signature, with
        // resultPos as its index in op.out. With two or more, all stay in the signature. Example:
        // signature [a,b], result r, resultPos 1.
        if (numResults == 1) {
          // We have one result, we'll save it.
          op.result = (QName)tmpOut.lastElement();
          tmpOut.remove(op.result);
          op.resultPos = lastResultPos;
        }

        // sigInPos and sigOutPos map signature slots to part indexes; inSigPos and outSigPos map
        // back. -1 means absent. Example: sigInPos [0,1], sigOutPos [-1,0], inSigPos [0,1],
        // outSigPos [1,-1].
        op.sigInPos = new int[tmpOut.size()];
        op.sigOutPos = new int[tmpOut.size()];
        op.inSigPos = new int[op.in.length];
        op.outSigPos = new int[op.out.length];

        //
        // Setup these arrays to cheaply figure out where to look for the
        // data.
        //
        for (int i = 0; i < op.inSigPos.length; i++) 
          op.inSigPos[i] = -1;

        for (int i = 0; i < op.outSigPos.length; i++) 
          op.outSigPos[i] = -1;

        //
        // Setup the signature and find the argument position.
        //
        op.signature = new QName[tmpOut.size()];
        for (int i = 0; i < op.sigInPos.length; i++) {
          QName tmpName = (QName)tmpOut.elementAt(i);
          op.signature[i] = tmpName;
          op.sigInPos[i] = -1;
          for (int j = 0; j < op.in.length; j++) {
            if (tmpName.equals(op.in[j].name)) {
              op.sigInPos[i] = j;
              op.inSigPos[j] = i;
            }
          }
          op.sigOutPos[i] = -1;
          for (int j = 0; j < op.out.length; j++) {
            if (tmpName.equals(op.out[j].name)) {
              op.sigOutPos[i] = j;
              op.outSigPos[j] = i;
            }
          }
        }
        // The operation shares the gleaner's types table itself.
        op.types = gleaner.types;

        //
        // Add in our operation to the list of ops for this port type.
        //
        parts.add(op);
      } else if (curContext.tag.equals(COMPLEXTYPE)) {
        QName qName;
        
        // An anonymous type is keyed by QNameElement under its enclosing element's name.
        if (isElement) {
          qName = new QNameElement(curContext.getAttribute(xsdTargetNSQName), 
                                   name);
        } else {
          qName = new QName(curContext.getAttribute(xsdTargetNSQName),
                            name);
        }

        if (parts.size() > 0 && 
            parts.firstElement() instanceof QName) {
          //
          // In this case, we have a complex type that has a base which 
          // we want to unwrap.
          //
          QPart part = new QPart(qName, (QName)parts.firstElement(),
                                 0, Integer.MAX_VALUE, false, 
                                 isQualified(curContext, this.name));
          gleaner.types.put(qName, part);
        } else {                         
          //
          // In this case, we have an array that'll propagate either
          // prefixed or unprefixed elements that'll be matched against
          // the elements that we have. Otherwise, we got an array of complex
          // types to deal with.
          //
          gleaner.types.put(qName, parts.toArray(new QPart[0]));
        }
        // Clearing name lets the next top-level xsd:element start a new name.
        name = null;
      } else if (curContext.tag.equals(DEFINITIONS)) {
        //
        // We wait until we have the pieces to be able to have 
        // all of the information on what is being used and how.
        //
        // This adds the ports into the gleaner.
        //
        Enumeration locKeys = locations.keys();
        // Ports are completed only at the document end, once bindings, port types and service
        // addresses are all known. Each location leads through its binding to a port type.
        while (locKeys.hasMoreElements()) {
          QName binding = (QName)locKeys.nextElement();
          String loc = (String)locations.get(binding);
          
          //
          // Now map this to a port and save it off.
          //
          QName portType = (QName)bindings.get(binding);
          if (portType == null) {
            throw new SAXException("Couldn't find port for " + binding);
          }
                                      
          WSDLPort thePort = (WSDLPort)gleaner.ports.get(portType);
          if (thePort == null) {
            throw new SAXException("Couldn't find port " + portType);
          }

          //
          // Pull from the binding the needed information.
          //
          Hashtable actionTable = (Hashtable)bindingsActionTable.get(binding);

          //
          // Get the SOAP Actions for each operation in the port.
          //
          WSDLOperation[] ops = thePort.ops;
          // Operations without a soapAction in the binding keep a null soapAction. If several
          // bindings share a port type, the location seen last in Hashtable order is kept.
          for (int i = 0; i < ops.length; i++) {
            String action = (String)actionTable.get(ops[i].qname);
            if (action != null) {
              ops[i].soapAction = action;
            } else {
              System.out.println("No action for " + ops[i].qname);
            }
          }

          //
          // Save off the new location for this port.
          //
          thePort.location = loc;
        }

        //
        // This removes the ports that didn't get a location, one at a time,
        // restarting the enumeration after each removal.
        //
        boolean removePorts = true;
        // Each removal restarts the enumeration rather than walking a table that just changed. The
        // loop ends after a full pass in which every port has a location.
        while (removePorts != false) {
          removePorts = false;

          Enumeration ports = gleaner.ports.keys();
          while (ports.hasMoreElements()) {
            QName portQName = (QName)ports.nextElement();
            WSDLPort thePort = (WSDLPort)gleaner.ports.get(portQName);
            
            if (thePort.location == null) {
              removePorts = true;
              gleaner.ports.remove(portQName);
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      throw (e instanceof SAXException) ? (SAXException)e : new SAXException(e);
    }
  }

  void dumpTags(Vector av) {
    Enumeration ev = av.elements();
    while (ev.hasMoreElements()) 
      System.out.println(ev.nextElement());
  }

  /**
   * This resolves if there is a prefix by looking up if the prefix is there
   * (if neccessary) and appending to the local name.  Note that this will
   * not resolve the default name space.
   */
  public QName resolveQName(String name) {
    // e.g. "tns:Foo" gives Foo in the namespace bound to tns. "Foo" gives Foo in the empty
    // namespace. An unknown prefix throws a RuntimeException.
    int index = name.indexOf(':');
    
    if (index != -1) {
      // Has a namespace
      String prefix = name.substring(0, index);
      String local = name.substring(index+1);

      return new QName(resolvePrefix(prefix), local);
    }
    return new QName("", name);
  }

  /**
   * This resolves if there is a prefix by looking up if the prefix is there
   * (if neccessary) and appending to the local name.  Note that this will
   * not resolve the default name space.
   */
  public QName resolveQName(String name, String defaultNamespace) {
    int index = name.indexOf(':');
    
    if (index != -1) {
      // Has a namespace
      String prefix = name.substring(0, index);
      String local = name.substring(index+1);
      return new QName(resolvePrefix(prefix), local);
    }
    // Only unprefixed names take defaultNamespace; prefixed ones resolve as above.
    return new QName(defaultNamespace, name);
  }

  /**
   * This code gets the namespace from the prefix. This cannot be used for the
   * default namespace since the prefix parameter will be null.
   */
  private String resolvePrefix(String prefix) {
    // The newest mapping is at the head, so an inner redeclaration of a prefix shadows the outer
    // one.
    for (int i = 0; i < prefixList.size(); i++) {
      PrefixMap localPrefix = (PrefixMap)prefixList.elementAt(i);
      if ((prefix != null && localPrefix.prefix != null && 
           localPrefix.prefix.equals(prefix)) || 
          (prefix == null && localPrefix.prefix == null)) {
        return localPrefix.namespace;
      }
    }
    throw new RuntimeException("Couldn't resolve " + prefix);
  }

  public void endPrefixMapping(String prefix) throws SAXException {

    super.endPrefixMapping(prefix);

    // Removes the innermost mapping for the prefix, mirroring the nesting of start and end. An
    // unmatched prefix is printed and parsing goes on.
    for (int i = 0; i < prefixList.size(); i++) {
      PrefixMap localPrefix = (PrefixMap)prefixList.elementAt(i);
      if ((prefix != null && localPrefix.prefix != null && 
           localPrefix.prefix.equals(prefix)) || 
          (prefix == null && localPrefix.prefix == null)) {
        prefixList.remove(i);
        return;
      }
    }

    try {
      throw new RuntimeException("Couldn't find " + prefix);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void startPrefixMapping(String prefix, String namespace)
    throws SAXException {

    super.startPrefixMapping(prefix, namespace);

    // Inserting at index 0 keeps the newest binding first for resolvePrefix.
    prefixList.add(0, new PrefixMap(prefix, namespace));
  }

  static class PrefixMap {
    String prefix;
    String namespace;

    PrefixMap(String prefix, String namespace) {
      this.prefix = prefix;
      this.namespace = namespace;
    }
  }
}
