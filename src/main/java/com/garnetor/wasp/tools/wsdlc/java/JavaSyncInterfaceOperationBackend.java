/*
 * Generates one interface method declaration for each request-response or one-way WSDL operation
 * during the "java-iface" phase. Inside a variable scope opened by enter() and closed by leave(),
 * it runs the "operation-decl" phase through the compiler to get the return type, argument types
 * and declaration text. It ends the declaration with a semicolon and rejects an operation whose
 * mapped Java name and argument types are already in the shared
 * "already-defined-method-signatures" set. For each accepted operation it records an
 * OperationMapping in the shared "operation-mapping" list. It then appends the declaration to the
 * shared "interface-body" buffer.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.util.Base64;
import com.garnetor.util.SignatureHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend.ProcessingState;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

public class JavaSyncInterfaceOperationBackend extends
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
        if(this.data == null)
			this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
    	try{
    		data.variables.enter();
                // process only java-iface
                if (!section.equals("java-iface"))
                    return ProcessingState.CALL_NEXT;

                // getMethodName below dereferences this.data, so the cached JavaBackendData must
                // be present by the time a java-iface operation is handled.
                if(this.data == null)
                	this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
                
                // process only operation types 0 and 1
                if(soo.operationType == SOAPMethodInfo.OPERATION_REQUEST_RESPONSE ||
                   soo.operationType == SOAPMethodInfo.OPERATION_ONEWAY)
                {
                	// 1. copy the java method declaration
                	// using the java doc comments
                	StringBuffer commentSB = new StringBuffer();
                    // These appends build an empty Javadoc block and then indent the declaration
                    // line that follows.
                    commentSB.append("    /**\n");
                    commentSB.append("\n     */\n");
                    commentSB.append("    ");
                    
                	// Resets the outputs of the "operation-decl" phase to null in the current
                	// scope before that phase fills them.
                	data.variables.defineVariable("return-type", null);
                	data.variables.defineVariable("args-types", null);
                	data.variables.defineVariable("method-decl", null);
                	// A false result means no backend handled the signature, so no declaration can
                	// be produced.
                	if (!compiler.processOperation("operation-decl", soo, data))
                		throw new WSDLCompilerException("No backend for processing operation signature");
                	
                	// Get the method declaration, the return type and the argument types.
                	StringBuffer  sbMethodDecl = new StringBuffer();
                	// Only the name and parameter part goes into this buffer; the return type is
                	// written separately when the body is appended.
                	sbMethodDecl.append((String) data.variables.getVariable("method-decl"));
                	
                	String  sJavaReturnType = (String) data.variables.getVariable("return-type");
                	String[] sJavaParamType = (String[]) data.variables.getVariable("args-types");
                	
                	// The semicolon makes this a bodyless interface declaration, and the extra
                	// newline leaves a blank line before the next member.
                	sbMethodDecl.append(";\n\n");
                	// checking whether there are no colisions in naming with previous method signatures
                	String methodSignature = SignatureHelper.methodTypeToSignature(sJavaReturnType, sJavaParamType);
                    // The key uses the mapped Java name and the argument types, so two WSDL operations
                    // that map to the same Java name and argument types collide, whatever they return.
                    String methodSignatureFull = getMethodName(this.data, soo) + "#" + SignatureHelper.methodTypeToSignature(null, sJavaParamType);
                    // The set is shared across operations in the run, so a second operation that
                    // maps to the same Java name and argument types is rejected here.
                    Set methodSignatures = 
                    	(Set) data.variables.getVariable("already-defined-method-signatures");
                  
                    if(methodSignatures.contains(methodSignatureFull))
                    {
                    	// The message shows the mapped Java name together with the full signature,
                    	// including the return type.
                    	throw new WSDLCompilerException( "Duplicate method signature.\nMethod " + getMethodName(this.data, soo) + 
                    									" with signature " + methodSignature +
                                                         " has already been generated.\n" +
                                                         "Either the wsdl is invalid or there is ambiguous\n"+
                                                         "mapping from XMLSchema to java" );
                    }
                    
                    // The key is recorded only after the check, so the first operation with a
                    // given key wins and later ones fail.
                    methodSignatures.add(methodSignatureFull);

                    // Register the operation in the "operation-mapping" list
                    try
                    {
                        // The list collects one entry per accepted operation across calls and
                        // links the WSDL operation with its input and output names to the
                        // generated Java method.
                        List operationMapping = 
                            (List)data.variables.getVariable("operation-mapping");
                        // The full signature, including the return type, is turned into US-ASCII
                        // bytes, Base64-encoded, and stored back as a US-ASCII String.
                        operationMapping.add( new OperationMapping(soo.operationName, soo.inputName,
                        		soo.outputName, getMethodName(this.data, soo),
                        		new String(Base64.encode(methodSignature.getBytes("US-ASCII"), false), "US-ASCII")));
                    }
                    catch (UnsupportedEncodingException errx)
                    {
                        // US-ASCII is a charset every Java platform must support, so this path
                        // only satisfies the checked exception declared by getBytes and the String
                        // constructor.
                        throw new WSDLCompilerException(errx);
                    }
                    
                    // Append the declaration of the new method to the "interface-body" buffer
                    StringBuffer interfaceBody = (StringBuffer)data.variables.getVariable("interface-body");
                    interfaceBody.append(commentSB.toString());
                    interfaceBody.append(sJavaReturnType);
                    interfaceBody.append(" ");
                    interfaceBody.append(sbMethodDecl.toString());
                    
                    // OK_CALL_NEXT marks the operation as handled and still lets later backends
                    // process it.
                    return ProcessingState.OK_CALL_NEXT;
                }
                
                return ProcessingState.CALL_NEXT;
    	}
    	finally{
    		data.variables.leave();
    	}
    }
    
    public String[] getRecognizedPhases()
    {
        // Only "java-iface" is offered, matching the section test in processOperation.
        return new String[] {"java-iface"};
    }

    /**
     * Maps the WSDL operation name through JavaBackendData.getJavaName, so the generated method
     * and the collision key use the Java name.
     */
    static String getMethodName(JavaBackendData data, SOAPMethodInfo soo)
    {
        String methodName = soo.operationName;
        return data.getJavaName(methodName);
    }

}
