/*
 * Compiler backend that, in the "java-impl" phase, appends an asynchronous stub method for each
 * qualifying operation to the "implementation-body" buffer, followed by its receipt class
 * declaration. It first runs the "async-operation-decl" phase, which must fill the return-type,
 * args-types, method-decl and receipt-class-decl variables, then builds a method signature,
 * rejects duplicates through the shared "already-defined-method-signatures" set and records an
 * OperationMapping. Other phases and operation types pass through with CALL_NEXT.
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
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

public class JavaAsyncImplementationOperationBackend extends AbstractWSDLCompilerBackend {
  
  private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();
  
  WSDLCompiler compiler;
  SerializationRepository serializationRepository = (SerializationRepository)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");	
  JavaBackendData data;
  
  public JavaAsyncImplementationOperationBackend() {
  }
  
  public void init(Map options, WSDLCompiler compiler, WSDLCompilerData data) throws WSDLCompilerException {
    this.compiler = compiler;
  }
  
  public WSDLCompilerBackend.ProcessingState processOperation(String phase, SOAPMethodInfo method, WSDLCompilerData data) throws WSDLCompilerException {
    // Every call, whatever the phase, runs in its own variable scope, left again in the finally
    // block, so the four variables defined below stay local to this operation.
    data.variables.enter();
    try {
      if (phase.equals("java-impl")) {
        // Read from "wsdl2java-options" once and cached for later operations.
        if (this.data == null)
          this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
        // only operation types 0 and 1 are handled here
        if (method.operationType == SOAPMethodInfo.OPERATION_REQUEST_RESPONSE
                || method.operationType == SOAPMethodInfo.OPERATION_ONEWAY) {
          StringBuffer commentSB = new StringBuffer();
          
          commentSB.append("    /**\n");
          // The Javadoc names the synchronous method that JavaSyncInterfaceOperationBackend
          // derives for the same operation.
          commentSB.append("     * Asynchronous version of operation " + JavaSyncInterfaceOperationBackend.getMethodName(this.data, method));
          commentSB.append("\n     */\n");
          commentSB.append("    ");
               
          // Cleared before the sub-phase so values from an earlier operation cannot be taken for
          // this one's; only a false return from processOperation is checked, not whether each
          // variable was filled.
          data.variables.defineVariable("return-type", null);
          data.variables.defineVariable("args-types", null);
          data.variables.defineVariable("method-decl", null);
          data.variables.defineVariable("receipt-class-decl", null);
                              
          if (!compiler.processOperation("async-operation-decl", method, data)) {
            throw new WSDLCompilerException("No backend for processing operation signature");
          }
          
          StringBuffer sb = new StringBuffer();
   
          sb.append((String)data.variables.getVariable("method-decl"));

          String retType = (String)data.variables.getVariable("return-type");
          String[] argTypes = (String[])data.variables.getVariable("args-types");
          String receiptClass = (String)data.variables.getVariable("receipt-class-decl");
          String fullClassName = (String)data.variables.getVariable("current-full-class-name");
          // The return type is a nested class of the generated class, so its binary name joins the
          // two with '$', e.g. "a.b.ServiceImpl" and "Receipt" give "a.b.ServiceImpl$Receipt", and
          // that is what the signature encodes.
          String fullRetType = fullClassName + "$" + retType;
          
          // The emitted body is a placeholder telling the implementer to deliver the outcome
          // through the result object rather than a return statement.
          sb.append("{\n");
          sb.append("        // TODO: write the implementation of the method here\n");
          sb.append("\n");
          sb.append("        // instead of calling return ...\n");
          sb.append("        // call result.setResult(...);\n");
          sb.append("        //       result.finish()\n");
          sb.append("    }\n\n");

          sb.append(receiptClass);
          
          // The duplicate key joins method name and signature with '#', so methods whose argument
          // or return types differ are allowed while an exact repeat fails.
          String sig = SignatureHelper.methodTypeToSignature(fullRetType, argTypes);
          String fullSig = getMethodName(this.data, method) + "#" + sig;

          // do not generate duplicate method signatures
          Set alreadyDefinedMethodSignatures = (Set)data.variables.getVariable("already-defined-method-signatures");
          if (alreadyDefinedMethodSignatures.contains(fullSig))
            throw new WSDLCompilerException("Duplicate method signature.\n"
                                            +"Method with signature "+sig+" has already been generated.\n"
                                            + "Either the wsdl is invalid or there is ambiguous\n"
                                            +"mapping from XMLSchema to java");
          // Recorded before the mapping entry is added; the mapping stores the operation, input
          // and output names, the Java method name and the signature Base64-encoded from its
          // US-ASCII bytes.
          alreadyDefinedMethodSignatures.add(fullSig);
          
          // add the method to the operation mapping
          try {
            ((List)data.variables.getVariable("operation-mapping")).add(
              new OperationMapping(method.operationName,
                                   method.inputName,
                                   method.outputName,
                                   getMethodName(this.data, method),
                                   new String(Base64.encode(sig.getBytes("US-ASCII"), false), "US-ASCII")
              )
            );
          } catch (UnsupportedEncodingException ex) {
            // getBytes and the String constructor declare UnsupportedEncodingException; it is
            // rethrown as the compiler's own exception type.
            throw new WSDLCompilerException(ex);
          }
  
          // Emitted order is Javadoc comment, "public", return type, then method declaration, stub
          // body and receipt class.
          StringBuffer implBody = (StringBuffer)data.variables.getVariable("implementation-body");
          implBody.append(commentSB.toString());
          implBody.append("public ");
          implBody.append(retType);
          implBody.append(" ");
          implBody.append(sb.toString());
          
          // Returned only after code has been emitted; skipped operation types and other phases
          // return CALL_NEXT instead.
          return WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT;
        }
        return WSDLCompilerBackend.ProcessingState.CALL_NEXT;                  
         
      } 
      else {
        return WSDLCompilerBackend.ProcessingState.CALL_NEXT;
      }
    } finally {
      data.variables.leave();
    }
  }
  
  public String[] getRecognizedPhases() {
    return new String[] { "java-impl" };
  }

  /**
   * The operation's Java name from getJavaName with "Async" appended; used for both the duplicate
   * key and the OperationMapping.
   */
  static String getMethodName(JavaBackendData data, SOAPMethodInfo method) {
    return data.getJavaName(method.operationName) + "Async";
  }
}
