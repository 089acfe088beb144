/*
 * Holds XML Schema namespace QNames that the parsers compare child tag names against or use to
 * look up built-in types.
 */
package com.garnetor.xml.schema.parser;

import javax.xml.namespace.QName;

public class Constants {

  /**
   * ANY_SIMPLE_TYPE is the base the simpleContent parsers fall back to when neither a base
   * attribute nor a simpleType child is given.
   */
  public static QName ANY_SIMPLE_TYPE = new QName("http://www.w3.org/2001/XMLSchema","anySimpleType");
  public static QName ANY_TYPE = new QName("http://www.w3.org/2001/XMLSchema","anyType");
  /**
   * ELEMENT through ANY are the particle tags that ChoiceParser matches its children against.
   */
  public static QName ELEMENT = new QName("http://www.w3.org/2001/XMLSchema","element");
  public static QName GROUP = new QName("http://www.w3.org/2001/XMLSchema","group");
  public static QName CHOICE = new QName("http://www.w3.org/2001/XMLSchema","choice");
  public static QName SEQUENCE = new QName("http://www.w3.org/2001/XMLSchema","sequence");
  public static QName ANY = new QName("http://www.w3.org/2001/XMLSchema","any");
  
}
