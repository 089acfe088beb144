package com.garnetor.wsdl.factory;

import com.garnetor.wsdl.DefinitionImpl;
import com.garnetor.wsdl.extensions.PopulatedExtensionRegistry;
import com.garnetor.wsdl.xml.WSDLReaderImpl;
import com.garnetor.wsdl.xml.WSDLWriterImpl;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;

/**
 * The WSDL factory of the project: its definitions, reader, writer and extension registry.
 */
public class WSDLFactoryImpl extends WSDLFactory {

    /**
     * Returns a new definition that carries a populated extension registry.
     */
    public Definition newDefinition() {
        Definition def = new DefinitionImpl();
        def.setExtensionRegistry(newPopulatedExtensionRegistry());
        return def;
    }

    public WSDLReader newWSDLReader() {
        return new WSDLReaderImpl();
    }

    public WSDLWriter newWSDLWriter() {
        return new WSDLWriterImpl();
    }

    public ExtensionRegistry newPopulatedExtensionRegistry() {
        return new PopulatedExtensionRegistry();
    }

    /**
     * Returns a new list for the collections of the WSDL model.
     */
    public static List getList() {
        return new ArrayList();
    }
}
