/*
 * Supplies the text of the SAX parser's error messages by numeric index. A single static table of
 * 59 strings is filled on the first call to getMessageText and kept for all later calls, so
 * callers only pass an index and get the raw text back. Some texts carry {0} and {1} placeholders
 * that are returned as they stand, since nothing here fills them in. The index, not the wording,
 * is what ties a message to the code that reports it.
 */
package com.ibm.xml.b2b.j2me;

/**
 * Holds the texts of the SAX parser's error messages, looked up by
 * message index.
 *
 */
public class J2MESAXMessages {

    //
    // Constants
    //

    /** Set to false to leave the message texts out of the table. */
    private static final boolean USE_ERROR_MESSAGE_TEXT = true;

    //
    // Data
    //

    /** Message texts, built on first use. */
    private static String[] fgMessageText;

    //
    // Static methods
    //

    /** Returns a message corresponding to the given index. */
    public static String getMessageText(int index) {
        // The table is null only until the first call, so the strings are created only when an
        // error message is first asked for.
        if (fgMessageText == null) {
            // Size 59 matches the highest index assigned below, 58, so valid indices run from 0 to
            // 58 and any other value fails at the lookup.
            String[] messages = new String[59];
            // With the switch off, the table stays all nulls but is still cached, so every call
            // then returns null instead of text.
            if (USE_ERROR_MESSAGE_TEXT) {
                // Indices 0 to 31 cover document-level, declaration and namespace errors, all with
                // fixed text and no placeholders.
                messages[0] = "The root element is required.";
                messages[1] = "Invalid XML character.";
                messages[2] = "Invalid content: \"]]>\".";
                messages[3] = "Unexpected end of input.";
                messages[4] = "The ''='' character is required.";
                messages[5] = "A quoted string is required.";
                messages[6] = "The version info is required in the XML declaration.";
                // Indices 41 to 47 belong to attribute-list declarations; where {0} appears it
                // names, per the wording, the element, and {1} names the attribute.
                messages[7] = "Markup must be well-formed.";
                messages[8] = "The standalone document declaration value must be \"yes\" or \"no\".";
                messages[9] = "An element start-tag must have a matching end-tag.";
                messages[10] = "Duplicate attribute.";
                messages[11] = "The element start-tag and end-tag must be contained within the same entity.";
                messages[12] = "The value of an attribute must not contain the ''<'' character.";
                messages[13] = "The string \"--\" is not permitted within comments.";
                messages[14] = "The processing instruction must begin with the name of the target.";
                messages[15] = "Required white space is missing.";
                messages[16] = "The processing instruction target matching \"[xX][mM][lL]\" is not allowed.";
                messages[17] = "Only XML version \"1.0\" is supported.";
                messages[18] = "Invalid digit in character reference.";
                messages[19] = "A reference must end with the ';' delimiter.";
                messages[20] = "Character references must be valid XML characters.";
                messages[21] = "The entity name must immediately follow the '&' in the entity reference.";
                messages[22] = "The encoding declaration is required in the text declaration.";
                messages[23] = "Encoding not supported.";
                messages[24] = "An entity was referenced that was not declared.";
                messages[25] = "Namespaces disallows ':' except in element types or attribute names.";
                messages[26] = "Namespaces allows only one ':' in element types or attribute names.";
                messages[27] = "The namespace prefix was not declared.";
                messages[28] = "The namespace prefix is not legal.";
                messages[29] = "The namespace name declared may not be empty.";
                messages[30] = "The character is not permitted in the public identifier.";
                messages[31] = "The root element type must appear after \"<!DOCTYPE\" in the document type declaration.";
                // From here on many texts hold {0} and sometimes {1}, which come back unreplaced;
                // for example, index 56 returns its words with "{0}" still in them.
                messages[32] = "The parameter entity reference \"%{0};\" cannot occur within markup in the internal subset of the DTD.";
                messages[33] = "Parameter entity references between declarations must consist of complete markup.";
                messages[34] = "The attribute declaration for \"xml:space\" must be given as an enumerated type whose only possible values are \"default\" and \"preserve\".";
                messages[35] = "The element type is required in the element type declaration.";
                messages[36] = "The constraint is required after the element type \"{0}\" in the element type declaration.";
                messages[37] = "A ''('' character or an element type is required in the declaration of element type \"{0}\".";
                messages[38] = "A '')'' is required in the declaration of element type \"{0}\".";
                messages[39] = "An element type is required in the declaration of element type \"{0}\".";
                messages[40] = "A '')'' is required in the declaration of element type \"{0}\".";
                messages[41] = "The element type is required in the attribute-list declaration.";
                messages[42] = "The attribute name must be specified in the attribute-list declaration for element \"{0}\".";
                messages[43] = "The attribute type is required in the declaration of attribute \"{1}\" for element \"{0}\".";
                messages[44] = "The attribute default is required in the declaration of attribute \"{1}\" for element \"{0}\".";
                messages[45] = "The ''('' character must follow \"NOTATION\" in the \"{1}\" attribute declaration.";
                messages[46] = "The notation name is required in the notation type list for the \"{1}\" attribute declaration.";
                messages[47] = "The name token is required in the enumerated type list for the \"{1}\" attribute declaration.";
                messages[48] = "The entity name must immediately follow the '%' in the parameter entity reference.";
                messages[49] = "The parameter entity reference \"%{0};\" must end with the '';'' delimiter.";
                messages[50] = "The name of the entity is required in the entity declaration.";
                messages[51] = "The notation name is required after \"NDATA\" in the declaration for the entity \"{0}\".";
                messages[52] = "The external entity declaration must begin with either \"SYSTEM\" or \"PUBLIC\".";
                messages[53] = "The fragment identifier should not be specified as part of the system identifier \"{0}\".";
                messages[54] = "The name of the notation is required in the notation declaration.";
                messages[55] = "The external entity reference \"&{0};\" is not permitted in an attribute value.";
                messages[56] = "The parameter entity \"{0}\" was referenced, but not declared.";
                messages[57] = "The unparsed entity reference \"&{0};\" is not permitted.";
                // Index 58 fills the last of the 59 slots; its {0} and {1}, naming by their
                // wording an entity and a reference path, are left for the caller.
                messages[58] = "Recursive reference \"&{0};\". (Reference path: {1})";
            }
            // The table is stored only after every slot is set, so later calls skip the whole
            // block and reuse this same array.
            fgMessageText = messages;
        }
        
        // There is no bounds check here: getMessageText(10) returns "Duplicate attribute.", while
        // -1 or 59 throw ArrayIndexOutOfBoundsException.
        return fgMessageText[index];
    } 
} // class J2MESAXMessages
