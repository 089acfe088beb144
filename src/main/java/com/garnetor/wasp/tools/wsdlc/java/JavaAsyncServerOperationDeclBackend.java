/*
 * Builds the Java source pieces for one asynchronous server operation during the
 * "async-operation-decl" phase. The pieces are the method declaration, whose first argument is a
 * receipt object followed by the input parts; the array of argument strings; and a nested receipt
 * interface that extends AsyncReturn. It puts these into the compiler variables "method-decl",
 * "args-types", "receipt-class-decl" and "return-type" for later steps to read. A counter map,
 * created in init and kept for the whole compilation, makes repeated receipt names unique.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;

public class JavaAsyncServerOperationDeclBackend extends AbstractWSDLCompilerBackend
{
	private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();
	WSDLCompiler compiler;
	SerializationRepository serializationRepository;
    JavaBackendData data;

	public JavaAsyncServerOperationDeclBackend()
	{
		this.serializationRepository=(SerializationRepository)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
	}

	/**
	 * Registers a fresh map under "JavaAsyncOperationDeclBackend.AsyncReceiptNames", so init must
	 * run before processOperation, which reads the map back by that name.
	 */
	public void init(Map p, WSDLCompiler compiler,WSDLCompilerData data)
		throws WSDLCompilerException
	{
		this.compiler=compiler;
		data.variables.defineVariable("JavaAsyncOperationDeclBackend.AsyncReceiptNames", new HashMap());
	}

	public WSDLCompilerBackend.ProcessingState processOperation(
		String phase, SOAPMethodInfo method, WSDLCompilerData data)
		throws WSDLCompilerException
	{
        // The backend data is looked up once on the first call and then cached in the field; the
        // local parameter named data is the compiler data, not this field.
        if ( this.data==null )
            this.data=(JavaBackendData)data.variables.getVariable(JavaBackendData.JAVA_BACKEND_DATA_VARIABLE);

        // contains the return and parameters for the asynchronous return
        data.variables.enter();

        // Every path through the try, including CALL_NEXT and exceptions, reaches the leave call
        // in finally, so enter and leave always stay paired.
        try {
	    	if( phase.equals("async-operation-decl"))
	    	{
	    		StringBuffer sb = new StringBuffer();
	    		StringBuffer sb2 = new StringBuffer();

	    		String syncMethodName = JavaSyncInterfaceOperationBackend.getMethodName(this.data,method);
	    		String methodName = Helper.capitalize(syncMethodName + "AsyncReturn");
	    		
	    		Map map = (Map)data.variables.getVariable("JavaAsyncOperationDeclBackend.AsyncReceiptNames");
	    		// Suffix counter per base name: the first use stores 0 and keeps the name, the
	    		// second reads 0, stores 1 and appends "0", and the third appends "1". Two
	    		// operations with the same sync name still get different receipt interfaces.
	    		if( map.containsKey(methodName) )
	    		{
	    			int our = ((Integer)map.get(methodName)).intValue();
	    			map.put(methodName, new Integer(our+1));
	    			methodName = methodName + our;
	    		} else {
	    			map.put(methodName, new Integer(0));
	    		}
	    		
	    		// The generated method always returns void; any result goes back through the
	    		// receipt's setResult.
	    		String returnDecl = "void";
	    		String argumentsDecl[];
	    		
	    		String name = JavaSyncInterfaceOperationBackend.getMethodName(this.data,method);
	    		sb.append(name);	    		

	    		sb.append("(");

				StringBuffer methodDecl = new StringBuffer();
				
				// Sized for the worst case, where every part adds an argument; it is trimmed after
				// the loop.
				argumentsDecl = new String[ method.parts.length ];
				int validParts = 0;

				methodDecl.append(methodName+" result");

				data.variables.defineVariable("java-generate-holder", new Boolean(true) );
				data.variables.defineVariable("java-should-flatten-arguments", new Boolean(false) );


				// process all parts
				for( int i=0; i<method.parts.length; ++i )
				{
					
					// Each part starts with flattening switched off, whatever an earlier part's
					// helper call left behind.
					data.variables.setVariable("java-should-flatten-arguments", new Boolean(false) );
					
					SOAPMethodInfo.PartInfo part =
						method.parts[i];

					// Parts with neither an out schema type nor an out element become plain typed
					// arguments; all other parts go through holder types.
					if( part.outSchemaType==null && part.outSchemaElement==null )
					{
						List plist = JavaSyncOperationDeclBackend.getTypeArgument(part, compiler, data);
						int sz2 = plist.size();
						StringBuffer argDecl = new StringBuffer();
						// The helper's list is read in triples: each triple becomes ", <type>
						// <name>" from its first and third entries.
						for( int j=0; j<sz2; j+=3 )
						{
							argDecl.append(", ");
							argDecl.append( (String)plist.get(j) );
							argDecl.append(" ");
							argDecl.append( (String)plist.get(j+2) );
						}
						argumentsDecl[validParts] = argDecl.toString();
						// A part that yields an empty declaration does not advance validParts, so
						// the next part overwrites that slot.
						if( argumentsDecl[validParts].length()>0 )
							methodDecl.append( argumentsDecl[validParts++] );
					}
					else
					{
						data.variables.setVariable("java-generate-holder", new Boolean(true) );
			    		// use holders
			    		List plist = JavaSyncOperationDeclBackend.getHolderTypeArgument(part, compiler, data);
			    		int sz2 = plist.size();
			    		StringBuffer argDecl = new StringBuffer();
			    		for( int j=0; j<sz2; j+=3 )
						{
							argDecl.append(", ");
							// Attachment parts take the type from the first entry of the triple;
							// other holder parts take the second entry.
							if( part.isAttachment )
							{
								argDecl.append( (String)plist.get(j) );
								argDecl.append(" ");
								argDecl.append( (String)plist.get(j+2) );
							} else {
								argDecl.append( (String)plist.get(j+1) );
								argDecl.append(" ");
								argDecl.append( (String)plist.get(j+2) );
							}
						}
						argumentsDecl[validParts] = argDecl.toString();
						if( argumentsDecl[validParts].length()>0)
							methodDecl.append( argumentsDecl[validParts++] );

					}
				}
				// Shrinks the array so that args-types holds only the non-empty declarations, in
				// part order.
				if( validParts!=method.parts.length )
				{
					String[] tmp = new String[validParts];
					System.arraycopy( argumentsDecl, 0, tmp, 0, validParts );
					argumentsDecl = tmp;
				}
				
				sb.append(methodDecl);
				sb.append(")");

				// finished w/ this method. All the rest is for the return object.

				sb2.append("    /**\n");
				sb2.append("     * Use this interface to return from the method " + syncMethodName + " asynchronously\n");
				sb2.append("     */\n");
				sb2.append("    public interface ");
				sb2.append(methodName);
				sb2.append("\n           extends ");
				sb2.append("org.garnetor.webservice.server.AsyncReturn {\n\n");
				// setResult is declared only when the operation has a return part; otherwise the
				// receipt interface has no members of its own.
				if (method.returnValuePart != null) {
					sb2.append("        /**\n");
					sb2.append("         * sets the return value. Must be called before calling finish.");
					sb2.append("         */\n");
					sb2.append("        void ");
					sb2.append(" setResult(");
					String rt=JavaSyncOperationDeclBackend.getTypeName(method.returnValuePart,compiler,data);
					sb2.append(rt);
					sb2.append(" result);\n\n");						    	
				}
				sb2.append("    }\n");

				// return type
				// method declaration (name and arguments)
				// method arguments declaration
				// receipt interface declaration

				data.variables.setVariable( "return-type", returnDecl );
				data.variables.setVariable( "args-types", argumentsDecl );
				data.variables.setVariable( "method-decl", sb.toString() );
				data.variables.setVariable( "receipt-class-decl", sb2.toString() );

				// OK stops the chain for this phase; any other phase returns CALL_NEXT so later
				// backends can handle it.
				return WSDLCompilerBackend.ProcessingState.OK;
	    	}
	    	return WSDLCompilerBackend.ProcessingState.CALL_NEXT;
        } finally {
            data.variables.leave();
        }
    }

	public String[] getRecognizedPhases()
	{
		return new String[] { "async-operation-decl" };
	}
}
