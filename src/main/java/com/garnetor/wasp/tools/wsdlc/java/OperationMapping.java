/*
 * Plain holder that ties a WSDL operation, identified by its name and its input and output names,
 * to the name and signature of the Java method generated for it.
 */
package com.garnetor.wasp.tools.wsdlc.java;

public class OperationMapping {
  public String wsdlOperationName;
  public String wsdlInputName;
  public String wsdlOutputName;
  public String javaMethodName;
  public String javaMethodSignature;


  public OperationMapping () {}

  public OperationMapping (String wsdlOperationName, String wsdlInputName, String wsdlOutputName,
      String javaMethodName, String javaMethodSignature) {

    this.wsdlOperationName = wsdlOperationName;
    this.wsdlInputName = wsdlInputName;
    this.wsdlOutputName = wsdlOutputName;
    this.javaMethodName = javaMethodName;
    this.javaMethodSignature = javaMethodSignature;
  }
}
