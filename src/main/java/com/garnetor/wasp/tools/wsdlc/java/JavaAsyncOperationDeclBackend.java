/*
 * Handles the "async-operation-decl" phase by building the text for one asynchronous operation and
 * returning it through scoped variables. It chooses a unique receipt interface name that extends
 * AsyncReceipt, adds a getResult() when the operation returns a value, and adds a nested Params
 * class with a constructor and getters for the out and inout parts. In parts become the method's
 * parameter list, and their type text is collected for the caller's signature check. The
 * getException() javadoc lists the operation's exceptions, and each one outside java./javax. is
 * written as its own source file through a template from a resource bundle.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

public class JavaAsyncOperationDeclBackend extends AbstractWSDLCompilerBackend {

	private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();

	WSDLCompiler compiler;

	SerializationRepository serializationRepository = (SerializationRepository) Context
			.getInstance(SerializationRepository.class.getName());

	JavaBackendData data;

	/**
	 * Used for the generation of names of async receipt interfaces. The names
	 * are based on the method names.
	 */
	static final String ARNAMES = 
        "JavaAsyncOperationDeclBackend.AsyncReceiptNames";

   /**
    * The name counter map is defined once per compile, so receipt names are numbered across all
    * operations instead of per operation.
    */
   public void init(
		Map options,
		WSDLCompiler compiler,
		WSDLCompilerData data)
		 throws WSDLCompilerException {
		 this.compiler = compiler;
		 data.variables.defineVariable(
			   ARNAMES, new HashMap());
   }
	
	public WSDLCompilerBackend.ProcessingState processOperation(
		String phase,
		SOAPMethodInfo method,
		WSDLCompilerData data)
		throws WSDLCompilerException {

		if (this.data == null)
			this.data =
				(JavaBackendData) data.variables.getVariable(
					"wsdl2java-options");

		data.variables.enter();
		try {

			// Other phases return before any variable is touched.
			if (!phase.equals("async-operation-decl"))
				return ProcessingState.CALL_NEXT;

			StringBuffer writeTo = new StringBuffer();

			// Generate interface for asynchronous call
			String methodName = JavaAsyncInterfaceOperationBackend.getMethodName(this.data, method);
			String syncMethodName =  
				JavaSyncInterfaceOperationBackend.getMethodName(this.data, method);
			
			// The receipt name is the synchronous method name plus "AsyncReceipt", passed through
			// Helper.capitalize, and it is also the async method's return type.
			String receiptClassName = 
                Helper.capitalize(syncMethodName + "AsyncReceipt");

			// See if a receipt class with this name have already been
			// defined.  If so, add an integer to the end of the name.
			Map arnames = (Map) 
				data.variables.getVariable(ARNAMES);

			// The first use of a name stores 0 and keeps the name as it is. The second use reads
			// 0, stores 1 and appends "0", and the third use appends "1".
			if (arnames.containsKey(receiptClassName)) {
				int cnt = ((Integer) arnames.get(receiptClassName)).intValue();
				arnames.put(receiptClassName, new Integer(cnt+1));
				receiptClassName = receiptClassName + cnt;
			} else {
				arnames.put(receiptClassName, new Integer(0));
			}			
			
			String retType =  receiptClassName;
			
            StringBuffer asyncSB = new StringBuffer();
			asyncSB.append("    interface ");
			asyncSB.append(receiptClassName);
			asyncSB.append("\n           extends ");
			asyncSB.append("org.garnetor.webservice.client.AsyncReceipt");
			asyncSB.append(" {\n\n");
			// getResult() is generated only when a return value part exists, so a receipt without
			// one has only getException() and possibly getParams().
			if (method.returnValuePart != null) {
				asyncSB.append("        /**\n");
				asyncSB.append(
					"         * Get the return value of the call.\n");
				asyncSB.append(
					"         * This call blocks until the results are available.\n");
				asyncSB.append("         */\n");
				asyncSB.append("        ");
				String rt = JavaSyncOperationDeclBackend.getTypeName(
					method.returnValuePart,
					compiler,
					data);
				asyncSB.append(rt);
				asyncSB.append(" getResult();\n\n");
			}

			writeTo.append(methodName);
			writeTo.append("(");

			String[] argsa = new String[method.parts.length];
			boolean writeComma = false;
			int argsap = 0;
			boolean firstOutPart = true;

			// Signal the serializator to generate Holder classes
			// instead of simple class names.
			data.variables.defineVariable("java-generate-holder", new Boolean(true));
			// Arguments are not flattened here.
			data.variables.defineVariable("java-should-flatten-arguments", new Boolean(false));

			StringBuffer paramsArgs = null;
			StringBuffer paramsBody = null;
			StringBuffer paramsDef = null;
			StringBuffer paramsConstr = new StringBuffer();
				
			for (int i = 0; i < method.parts.length; i++) {
				// The flag is reset for each part, so every getTypeArgument call in the loop
				// starts with it set to false.
				data.variables.setVariable("java-should-flatten-arguments", new Boolean(false));

				SOAPMethodInfo.PartInfo part = method.parts[i];
				// Out parts feed the Params class. An inout part matches both this check and the
				// in-part check below, so it appears in both places.
				if (part.outSchemaType != null
					|| part.outSchemaElement != null) {
					List args = JavaSyncOperationDeclBackend.getTypeArgument(part, compiler, data);
					int s = args.size();
					if (s > 0) {
						if (paramsBody == null)
							paramsBody = new StringBuffer();
						if (paramsDef == null)
							paramsDef = new StringBuffer();
						StringBuffer r = new StringBuffer();
						// Arguments come in triples: index j is the type, j+2 is the name, and j+1
						// is unused here. For the triple int, _, count the code emits "private int
						// count;", the constructor parameter "int count", the assignment
						// "this.count = count;" and the getter "public int getCount()".
						for (int j = 0; j < s; j += 3) {
							if (paramsArgs == null)
								paramsArgs = new StringBuffer();
							else
								paramsArgs.append(", ");
							paramsArgs.append(((String) args.get(j)));
							paramsArgs.append(" ");
							paramsArgs.append(((String) args.get(j + 2)));
                            
							paramsConstr.append(
								"                this."
									+ ((String) args.get(j + 2))
									+ " = "
									+ ((String) args.get(j + 2))
									+ ";\n");
								
							paramsDef.append(
								"            private "
									+ ((String) args.get(j))
									+ " "
									+ ((String) args.get(j + 2))
									+ ";\n");
							paramsBody.append(
								"            public "
									+ ((String) args.get(j))
									+ " get"
									+ Helper.capitalize(
										((String) args.get(j + 2)))
									+ "() {\n");
							paramsBody.append(
								"                return "
									+ ((String) args.get(j + 2))
									+ ";\n");
							paramsBody.append("            }\n\n");
						}
					}
				}

				// In parts become parameters of the async method, separated by ", ".
				if (part.inSchemaType != null
					|| part.inSchemaElement != null) {
					List args = JavaSyncOperationDeclBackend.getTypeArgument(part, compiler, data);
					int s = args.size();
					StringBuffer r = new StringBuffer();
					for (int j = 0; j < s; j += 3) {
						if (writeComma)
							r.append(", ");
						writeComma = true;
						r.append((String) args.get(j));
						r.append(" ");
						r.append((String) args.get(j + 2));
					}
					argsa[argsap] = r.toString();
					// argsap moves forward only when the part produced parameter text, so an empty
					// result is left in its slot and overwritten by the next in part.
					if (argsa[argsap].length() > 0) {
						writeTo.append(argsa[argsap++]);
						writeComma = true;
					}
				}
			}

			// paramsArgs becomes non-null only when an out part produced arguments, which is the
			// same condition that created paramsDef and paramsBody, so neither can be null here.
			if (paramsArgs != null) {
				asyncSB.append("        /**\n");
				asyncSB.append("         * Get the values of the [out] and [inout] parameters.\n");
				asyncSB.append("         * This call blocks until the results are available.\n");
				asyncSB.append("         */\n");
				asyncSB.append("        Params getParams();\n\n");
				asyncSB.append("        /**\n");
				asyncSB.append("         * This structure contains all the output\n");
				asyncSB.append("         * and input/output parameters of the call.\n");
				asyncSB.append("         */\n");
				asyncSB.append("        public static class Params {\n");
				asyncSB.append(paramsDef.toString());
				asyncSB.append("            public Params(");
				asyncSB.append(paramsArgs.toString());
				asyncSB.append(") {\n");
				asyncSB.append(paramsConstr.toString());
				asyncSB.append("            }\n\n");
				asyncSB.append(paramsBody.toString());
				asyncSB.append("        }\n\n");
			}

			asyncSB.append("        /**\n");
			asyncSB.append("         * Returns the exception thrown during or by the call.\n");
			asyncSB.append("         * Returns null if the call was successful.\n");
			asyncSB.append("         * This call blocks until the results are available.\n");
			boolean throwsAppended = false;
			// The first exception writes the javadoc heading, and every later one is preceded by
			// ", ".
			if (method.javaExceptions != null) {
				for (int i = 0; i < method.javaExceptions.length; i++) {
					if (!throwsAppended) {
						asyncSB.append("         * Exceptions returned include:\n");
						asyncSB.append("         * ");
						throwsAppended = true;
					} else {
						asyncSB.append(", ");
					}
					asyncSB.append(method.javaExceptions[i]);
					// Each declared exception also gets a generated source file, apart from the
					// java. and javax. classes, which generateExceptionInstance skips.
					generateExceptionInstance(
						data,
						method.javaExceptions[i]);
				}
			}
			// All non-Java faults appear as a single SoapFaultException entry, however many there
			// are.
			if (method.nonJavaFaults != null
				&& method.nonJavaFaults.length > 0) {
				if (!throwsAppended) {
					asyncSB.append("         * Exceptions returned include:\n");
					asyncSB.append("         * ");
					throwsAppended = true;
				} else {
					asyncSB.append(", ");
				}
				asyncSB.append("org.garnetor.wasp.SoapFaultException");
			}
			if (throwsAppended)
				asyncSB.append("\n");
			asyncSB.append("         */\n");
			asyncSB.append("        Exception getException();\n");
			asyncSB.append("    }");

			// The array is trimmed to the parameters actually written. For example, with three
			// parts of which one is out-only, argsap is 2 and args-types gets a length-2 array.
			if (argsap != method.parts.length) {
				String[] n = new String[argsap];
				System.arraycopy(argsa, 0, n, 0, argsap);
				argsa = n;
			}

			writeTo.append(")");

			// method-decl holds only the name and parameter list. The caller adds the return type
			// in front and ";" after it.
			data.variables.setVariable("return-type", retType);
			data.variables.setVariable("args-types", argsa);
			
			data.variables.setVariable("method-decl", writeTo.toString());
			data.variables.setVariable(
				"receipt-class-decl",
				asyncSB.toString());

			return ProcessingState.OK;
		} finally {
			data.variables.leave();
		}
	}

	public String[] getRecognizedPhases() {
		return new String[] { "async-operation-decl" };
	}

	/*
	 * Generate the source of a non-java exception class
	 * 
	 * @throws WSDLCompilerException
	 */
	private void generateExceptionInstance(
		WSDLCompilerData cdata,
		String exceptionName)
		throws WSDLCompilerException {
		// Platform exceptions that start with java. or javax. already exist, so no source file is
		// written for them.
		if (!exceptionName.startsWith("java.")
			&& !exceptionName.startsWith("javax.")) {
			try {
				PrintWriter writer =
					cdata.compilerIO.getWriter(getFName(exceptionName));
                String exceptionPackage = getPackage(exceptionName);
                String className = getExceptionClassName(exceptionName);
                // The template receives 1 or 0 depending on whether a package was found, then the
                // package, the simple class name and a " * " javadoc prefix.
                writer.println(
					MessageFormat.format(
						_messages.getString("wsdlcompiler.java.exception"),
						(exceptionPackage != null) ? new Integer(1) : new Integer(0),
						exceptionPackage,
						className,
                        " * "));
				writer.close();
			} catch (IOException e) {
				throw new WSDLCompilerException(e);
			}
		}
	}
    
    private String getFName(String exceptionName) {
        return data.getFName(exceptionName, "");
    }

    private String getPackage(String exceptionName) {
        return data.getPackage(exceptionName);
    }

    private String getExceptionClassName(String exceptionName) {
        // For example, "a.b.MyFault" gives "MyFault", and a name without a dot is returned
        // unchanged.
        int p = exceptionName.lastIndexOf('.');
        if (p >= 0)
            return exceptionName.substring(p + 1);
        else
            return exceptionName;
    }

	/**
	 * The bundle is loaded once, with the default locale, when the class is initialized.
	 */
	static ResourceBundle _messages =
		ResourceBundle.getBundle(
			"com/garnetor/wasp/tools/wsdlc/java/MessagesBundle",
			Locale.getDefault());

}
