/*
 * Generates one implementation-class method for each request-response or one-way WSDL operation
 * during the "java-impl" phase. Inside a variable scope opened by enter() and closed by leave(),
 * it asks the compiler to run the "operation-decl" phase, which fills the return type, argument
 * types and declaration text. It then builds a public method with a body taken from the message
 * bundle. It checks the operation against the shared "already-defined-method-signatures" set and
 * appends the method to the shared "implementation-body" buffer. Any other phase or operation type
 * is passed on unchanged with CALL_NEXT.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.util.SignatureHelper;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend.ProcessingState;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

public class JavaSyncImplementationOperationBackend extends
        AbstractWSDLCompilerBackend
{
	private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();

    WSDLCompiler compiler;
    
    SerializationRepository serializationRepository = 
        (SerializationRepository) Context.getInstance(SerializationRepository.class.getName());
    
    JavaBackendData data;

    public void init(Map options,WSDLCompiler compiler,WSDLCompilerData data)
            throws WSDLCompilerException
    {
        this.compiler = compiler;
    }

    public ProcessingState processOperation(String section,SOAPMethodInfo soo,WSDLCompilerData data) throws WSDLCompilerException
    {
    	try{
    		// The scope is entered before the phase check, so every return path, including the
    		// early CALL_NEXT, still reaches the matching leave() in the finally block.
    		data.variables.enter();
                // process only java-impl
                if (!section.equals("java-impl"))
                    return ProcessingState.CALL_NEXT;

                if(this.data == null)
                	this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
                
                // process only operation types 0 and 1
                if(soo.operationType == SOAPMethodInfo.OPERATION_REQUEST_RESPONSE ||
                   soo.operationType == SOAPMethodInfo.OPERATION_ONEWAY)
                {
                	// 1. copy the java method declaration
                	// using the java doc comments
                	StringBuffer commentSB = new StringBuffer();
                    commentSB.append("    /**\n");
                    commentSB.append("\n     */\n");
                    commentSB.append("    ");
                    
                	// Resets the three outputs of the "operation-decl" phase to null in the
                	// current scope before that phase fills them.
                	data.variables.defineVariable("return-type", null);
                	data.variables.defineVariable("args-types", null);
                	data.variables.defineVariable("method-decl", null);
                	// A false result means no registered backend handled "operation-decl", so
                	// there is no declaration to copy and generation stops with an exception.
                	if (!compiler.processOperation("operation-decl", soo, data))
                		throw new WSDLCompilerException("No backend for processing operation signature");
                	
                	// Get the method declaration, the return type and the argument types.
                	String  sJavaReturnType = (String) data.variables.getVariable("return-type");
                	String[] sJavaParamType = (String[]) data.variables.getVariable("args-types");
                	StringBuffer  sbMethodDecl = new StringBuffer();
                	// The result has the form "public <return type> <declaration>", so the
                	// "method-decl" value must already hold the method name and parameter list,
                	// for example "add(int a, int b)".
                	sbMethodDecl.append("public ");
                	sbMethodDecl.append(sJavaReturnType);
                	sbMethodDecl.append(" ");
                	sbMethodDecl.append((String) data.variables.getVariable("method-decl"));
                    // The method body text comes from the bundle loaded once in _messages; a
                    // missing key makes getString throw MissingResourceException.
                    sbMethodDecl.append(_messages.getString("wsdlcompiler.java.implementation.methodbody"));
                    
                	// checking whether there are no colisions in naming with previous method signatures
                	String methodSignature = SignatureHelper.methodTypeToSignature(sJavaReturnType, sJavaParamType);
                    // The key is the raw operation name plus "#" plus the argument types. Two
                    // operations named "add" with identical argument types collide, whatever their
                    // return types; different argument types are kept as overloads.
                    String methodSignatureFull = getMethodName(soo) + "#" + SignatureHelper.methodTypeToSignature(null, sJavaParamType);
                    // The set is shared across all operations in the run, so collisions are
                    // detected between separate calls of this method.
                    Set methodSignatures = 
                    	(Set) data.variables.getVariable("already-defined-method-signatures");
                  
                    if(methodSignatures.contains(methodSignatureFull))
                    {
                    	throw new WSDLCompilerException( "Duplicate method signature.\n" +
                                                         "Method with signature " + methodSignature +
                                                         " has already been generated.\n" +
                                                         "Either the wsdl is invalid or there is ambiguous\n"+
                                                         "mapping from XMLSchema to java" );
                    }
                    
                    // The key is recorded only after the check passes, so a later operation with
                    // the same name and argument types fails at the contains test.
                    methodSignatures.add(methodSignatureFull);
                    
                    
                    // Append the implementation of the new method to the "implementation-body" buffer
                    StringBuffer methodSource = (StringBuffer)data.variables.getVariable("implementation-body");
                    methodSource.append(commentSB.toString());
                    methodSource.append(sbMethodDecl.toString());
                    
                    // OK_CALL_NEXT reports that the operation was handled and still lets later
                    // backends see it.
                    return ProcessingState.OK_CALL_NEXT;
                }
                
                // Operation types other than request-response and one-way generate nothing here.
                return ProcessingState.CALL_NEXT;
    	}
    	finally{
    		data.variables.leave();
    	}
    }
    
    public String[] getRecognizedPhases()
    {
        // Only the "java-impl" phase is offered, matching the section test in processOperation.
        return new String[] {"java-impl"};
    }

    /**
     * Returns the raw WSDL operation name unchanged, so collision keys here use WSDL names, not
     * mapped Java names.
     */
    static String getMethodName(SOAPMethodInfo soo)
    {
        return soo.operationName;
    }

    /**
     * Loaded once when the class initializes, using the JVM default locale.
     */
    static ResourceBundle _messages = 
        ResourceBundle.getBundle("com/garnetor/wasp/tools/wsdlc/java/MessagesBundle", 
                Locale.getDefault());

    
}
