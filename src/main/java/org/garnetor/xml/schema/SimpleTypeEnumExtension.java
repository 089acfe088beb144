package org.garnetor.xml.schema;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of an enumeration, each with the Java name it maps to.
 */
public class SimpleTypeEnumExtension extends Extension {
    private Map xmlToJava = new LinkedHashMap();
    private Map javaToXml = new HashMap();

    public SimpleTypeEnumExtension() {
    }

    public void addValue(String xmlValue, String javaName) {
        xmlToJava.put(xmlValue, javaName);
        javaToXml.put(javaName, xmlValue);
    }

    public String getJavaValue(String xmlValue) {
        return (String) xmlToJava.get(xmlValue);
    }

    public String getXMLValue(String javaName) {
        return (String) javaToXml.get(javaName);
    }

    /**
     * @return the XML values in the order they were added
     */
    public Collection getXMLValues() {
        return xmlToJava.keySet();
    }
}
