/*
 * Generates the asynchronous method declaration for each request-response or one-way operation
 * during the "java-iface" phase and appends it to the shared "interface-body" buffer. It clears
 * four scoped variables and delegates the "async-operation-decl" phase to the compiler, then reads
 * back the method text, return type, argument types and receipt interface source that another
 * backend wrote there. Before writing, it checks the method's name-plus-signature key against
 * "already-defined-method-signatures". It also records an OperationMapping entry so the WSDL
 * operation can later be matched to the generated method.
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

public class JavaAsyncInterfaceOperationBackend extends AbstractWSDLCompilerBackend {

	private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();

	WSDLCompiler compiler;

	SerializationRepository serializationRepository = (SerializationRepository) Context
			.getInstance(SerializationRepository.class.getName());

	JavaBackendData data;

	public void init(Map options, WSDLCompiler compiler,
			WSDLCompilerData data) throws WSDLCompilerException {
		this.compiler = compiler;
	}

	public WSDLCompilerBackend.ProcessingState processOperation(String phase,
			SOAPMethodInfo method, WSDLCompilerData data)
			throws WSDLCompilerException {
		// The scope is entered before the phase check, so every return, including the early
		// CALL_NEXT ones, passes through the finally block's leave().
		data.variables.enter();
		try {
			if (!phase.equals("java-iface"))
				return ProcessingState.CALL_NEXT;

			// The options object is fetched on the first call only and cached in the field for
			// later operations.
			if (this.data == null)
				this.data = (JavaBackendData) data.variables
						.getVariable("wsdl2java-options");

			// other operation types are left to the next backend
			if (method.operationType != SOAPMethodInfo.OPERATION_REQUEST_RESPONSE
					&& method.operationType != SOAPMethodInfo.OPERATION_ONEWAY) {
				return ProcessingState.CALL_NEXT;
			}

			StringBuffer commentSB = new StringBuffer();

			commentSB.append("    /**\n");
			commentSB
					.append("     * Asynchronous version of operation "
							+ JavaSyncInterfaceOperationBackend
									.getMethodName(this.data, method));
			commentSB.append("\n     */\n");
			commentSB.append("    ");

			// These are cleared here so the "async-operation-decl" backend can fill them; they are
			// read back right after that call.
			data.variables.defineVariable("return-type", null);
			data.variables.defineVariable("args-types", null);
			data.variables.defineVariable("method-decl", null);
			data.variables.defineVariable("receipt-class-decl", null);
			// A false result means no backend handled the declaration phase, and that is fatal for
			// this operation.
			if (!compiler.processOperation("async-operation-decl", method, data))
				throw new WSDLCompilerException(
						"No backend for processing operation signature");

			StringBuffer writeTo = new StringBuffer();
			writeTo.append((String) data.variables.getVariable("method-decl"));
			String retType = (String) data.variables
					.getVariable("return-type");
			String[] argsa = (String[]) data.variables
					.getVariable("args-types");
			String receiptClass = (String) data.variables
					.getVariable("receipt-class-decl");
			String fullClassName = (String) data.variables
					.getVariable("current-full-class-name");
			// The receipt interface is written into the interface body, so it is a nested type and
			// its binary name uses '$'. For example, "com.x.Svc" and "GetQuoteAsyncReceipt" give
			// "com.x.Svc$GetQuoteAsyncReceipt".
			String fullRetType = fullClassName + '$' + retType;

			writeTo.append(";\n\n");
			writeTo.append(receiptClass);
			writeTo.append(";\n\n");

			String sig = SignatureHelper.methodTypeToSignature(fullRetType,
					argsa);
			String fullSig = getMethodName(this.data, method) + '#' + sig;

			Set alreadyDefinedMethodSignatures = (Set) data.variables
					.getVariable("already-defined-method-signatures");
			// The key joins the method name and the signature, so a second operation that maps to
			// the same name and parameter types is rejected before any text is emitted.
			if (alreadyDefinedMethodSignatures.contains(fullSig)) {
				throw new WSDLCompilerException("Duplicate method signature.\n"
						+ "Method with signature " + sig
						+ " has already been generated.\n"
						+ "Either the wsdl is invalid or there is ambiguous\n"
						+ "mapping from XMLSchema to java");
			}
			alreadyDefinedMethodSignatures.add(fullSig);

			// operationName (inputName, outputName) -> methodName, Base64 encoded signature
			try {
				((List) data.variables.getVariable("operation-mapping")).add(new OperationMapping(method.operationName,
                        method.inputName, method.outputName, getMethodName(this.data, method), new String(
						Base64.encode(sig.getBytes("US-ASCII"), false), "US-ASCII")));
			} catch (UnsupportedEncodingException e) {
				throw new WSDLCompilerException(e);
			}

			StringBuffer body = (StringBuffer) data.variables
					.getVariable("interface-body");

			// The output is the javadoc, the return type and the declaration, which already ends
			// with ";", followed by the receipt interface.
			body.append(commentSB.toString());
			body.append(retType);
			body.append(" ");
			body.append(writeTo.toString());

			return ProcessingState.OK_CALL_NEXT;
		} finally {
			data.variables.leave();
		}
	}

	public String[] getRecognizedPhases() {
		return new String[] { "java-iface" };
	}

	/**
	 * For a Java name getQuote this yields getQuoteAsync. The declaration backend calls it too, so
	 * both files agree on the name.
	 */
	static String getMethodName(JavaBackendData data, SOAPMethodInfo method) {
		return data.getJavaName(method.operationName) + "Async";
	}
}
