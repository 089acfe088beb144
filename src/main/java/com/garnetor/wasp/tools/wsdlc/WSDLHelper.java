/*
 * Turns the children of a WSDL element into the body of a Javadoc-style comment. Text nodes are
 * copied as they are, child elements are serialized with DOMWriter, and each line starts with the
 * indent plus " * ". A null element gives null.
 */
package com.garnetor.wasp.tools.wsdlc;

import com.garnetor.util.xml.DOMWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Class with purpose of creating additional javadoc for nodes from WSDL.
 */
public class WSDLHelper {

  public static String getDocumentation(Element element, String indent) {
    if (element == null) {
      return null;
    }

    indent = indent + " * ";

    StringBuffer b = new StringBuffer(indent);

    Node n = element.getFirstChild();

    while (n != null) {

      if (n instanceof Text) {
        b.append(((Text) n).getData());
      } else if (n instanceof Element) {
        b.append(DOMWriter.serialize((Element) n, true, true));
      }

      n = n.getNextSibling();
    }

    if (indent != null) {

      int l = b.length();
      int ll = indent.length();

      // prefix every following line with the indent
      for (int i = 0; i < l; i++) {
        if (b.charAt(i) == '\n') {
          b.insert(i + 1, indent);
          i += ll;
          l += ll;
        }
      }
    }

    return b.toString();
  }
}
