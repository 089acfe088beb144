package com.garnetor.wasp.tools.deployment.deploytool;

import java.io.File;
import java.io.InputStream;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;

/**
 * Holds the parsed command-line options for one run. A null field means the option was not given.
 */
class DeployParams {
    // url where to deploy
    public String url = null;

    // force to undeploy
    public boolean force = false;

    // class name of the service to create and deploy
    public String className = null;

    // service class  
    public Class serviceClass = null;

    // class loader for the service class
    public ClassLoader serviceClassLoader = null;

    // name of the package to deploy
    public QName packageName = null;

    // jar file to read package
    public File jarFile = null;

    // jar input stream to read package
    public InputStream jarInputStream = null;

    // endpoint URI 
    public String uri = null;

    // package context to be deployed
    public String packageContext = null;

    // deploy switch
    public boolean deploy = false;

    // undeploy switch
    public boolean undeploy = false;

    // list of packages switch
    public boolean list = false;

    // there is nothing to be done
    public boolean noAction = false;

    // user name (--username)
    public String userName = null;

    // password (--password)
    public String password = null;

    // security provider (--secprovider)
    public String provider = null;

    // classpath (--classpath)
    public String classPath = null;

    // disable the package switch (--disabled)
    public boolean disabled = false;

    // SOAP binding style (--sbs)
    public int bidStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;

    // SOAP encoding style (--ses)
    public int encStyle = Java2WSDL.SOAP_USE_LITERAL;

    // Verbose (--verbose)
    public boolean verbose = false;

    // SOAP protocol (--protocol)
    public int protocol = Java2WSDL.PROTOCOL_SOAP11;
}
