/*
 * Registers one factory instance per tool as an initial reference while loading: the WSDL
 * compiler, Java-to-WSDL, Java-to-schema, the deploy tool and the holder generator. Only load does
 * work. init and destroy are empty, so nothing is removed when the module is destroyed.
 */
package com.garnetor.wasp.tools;

import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.tools.deployment.deploytool.DeployToolFactoryImpl;
import com.garnetor.wasp.tools.holder.HolderGeneratorFactoryImpl;
import com.garnetor.wasp.tools.java2schema.Java2SchemaFactoryImpl;
import com.garnetor.wasp.tools.java2wsdl.Java2WSDLFactoryImpl;
import com.garnetor.wasp.tools.wsdlc.WSDLCompilerFactoryImpl;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

/**
 * This module registers the factories of the tools as initial references.
 */
public class ToolsModule implements Module {

    public void load(Configurable config) throws WaspInternalException {
        // Each factory is created eagerly and stored under a fixed name string; lookups must use
        // these exact names.
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory", new WSDLCompilerFactoryImpl());
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory", new Java2WSDLFactoryImpl());
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.java2schema.Java2SchemaFactory", new Java2SchemaFactoryImpl());
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.deployment.deploytool.DeployToolFactory", new DeployToolFactoryImpl());
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.tools.holder.HolderGenerator", new HolderGeneratorFactoryImpl());
    }

    public void init() throws WaspInternalException {
    }

    public void destroy() {
    }

}
