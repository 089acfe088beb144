/*
 * Generates a Java interface source and a companion mapping file for each SOAP port that has an
 * endpoint URI. Ports reach processPort through the compiler's dispatch from processService.
 * processPort publishes an empty interface-body buffer and operation-mapping list in its own
 * variable scope, then runs the "java-iface" phase on every operation; nothing here appends to
 * them. The filled buffer is wrapped in the interface top and bottom templates. The mapping file
 * is then built from every parsed schema and each collected OperationMapping. init must come
 * first, since it sets the compiler and defines the shared options.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.Constants;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.w3c.dom.Element;

/**
 * This backend generates Java interfaces and mapping files for SOAP ports.
 *
 */
public class JavaInterfaceBackend extends AbstractWSDLCompilerBackend
{
	/**
	 * Assigned only in init; used by every processing method.
	 */
	WSDLCompiler compiler;
	JavaBackendData data = new JavaBackendData();
	/**
	 * Full interface name to originating port type QName, kept for the lifetime of this backend
	 * instance.
	 */
	HashMap generatedInterfaces = new HashMap();

	public void init(Map options, WSDLCompiler c, WSDLCompilerData cdata)
			throws WSDLCompilerException
	{
		compiler = c;
		data.init(c, options);
		// Shares the naming options with later backends through the compiler variables.
		cdata.variables.defineVariable("wsdl2java-options", data);
	}

	public WSDLCompilerBackend.ProcessingState processService(String phase,
			org.garnetor.wasp.wsdl.SOAPServiceInfo servicein,
			WSDLCompilerData cdata) throws org.garnetor.wasp.tools.wsdlc.WSDLCompilerException
	{
		org.garnetor.wasp.wsdl.SOAPPortInfo[] pinfos = servicein.getPortInfos();

		boolean ok = true;

		for (int i = 0; i < pinfos.length; i++)
		{
			// Ports lacking an endpoint URI are reported as skipped and leave ok unchanged.
			if (pinfos[i].getEndpointURI() != null)
			{
				// Every port is processed even after a failure; any false result downgrades the
				// state to CALL_NEXT.
				ok &= compiler.processPort(phase, pinfos[i], cdata);
			}
			else
			{
				compiler.verbosePrint("Skipping " + pinfos[i].getPortName()
						+ " since not a SOAP port");
			}
		}

		return (ok ? WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT
				: WSDLCompilerBackend.ProcessingState.CALL_NEXT);
	}

	public WSDLCompilerBackend.ProcessingState processPort(String phase,
			org.garnetor.wasp.wsdl.SOAPPortInfo portin, WSDLCompilerData cdata)
			throws org.garnetor.wasp.tools.wsdlc.WSDLCompilerException
	{
		compiler.setNothingGenerated(false);

		// Matching leave sits in the finally block, so definitions made for this port vanish
		// afterwards.
		cdata.variables.enter();

		try
		{
			// Reset per port so method-name and signature deduplication applies within one
			// interface only.
			cdata.variables.defineVariable("already-defined-methods",
					(Map) new HashMap());
			cdata.variables.defineVariable(
					"already-defined-method-signatures", new HashSet());

			QName portType = portin.getPortTypeQName();

			// No suffix here, so the interface takes the plain name mapped from the port type.
			String className = data.getClassName(portType);
			String fullClassName = data.getFullClassName(portType);
			String fname = data.getFName(portType, "");
			String mappingfname = data.getFName(portType, "",
					Constants.MAPPING_FILE_SUFFIX);
			compiler.verbosePrint("Generating " + fullClassName + " into "
					+ fname);

			// Storing first and then comparing lets the same port type appear on several ports;
			// only a different port type with the same name throws.
			Object clashing = generatedInterfaces.put(fullClassName, portType);
			if (clashing != null && !clashing.equals(portType))
			{
				throw new RuntimeException(
						"Java interface with name "
								+ className
								+ " has already beed generated.\n"
								+ "Please specify another name using --map option.");
			}

			StringBuffer interfaceBody = new StringBuffer();
			List mappingList = new ArrayList();

			SOAPMethodInfo[] methodInfos = portin
					.getMethodInfos(compiler.getSerializationId());

			cdata.variables.defineVariable("interface-body", interfaceBody);
			cdata.variables.defineVariable("operation-mapping", mappingList);
			cdata.variables.defineVariable("current-full-class-name",
					fullClassName);

			for (int i = 0; i < methodInfos.length; i++)
			{
				// Operations that fail are logged and left out of the interface; generation
				// continues.
				if (!compiler.processOperation("java-iface", methodInfos[i],
						cdata))
				{
					compiler.verbosePrint("Error processing operation "
							+ methodInfos[i] + ". Won't be generated.");
				}
			}

			PrintWriter writer = cdata.compilerIO.getWriter(fname);
			String localServicePackage = data.getPackage(portType);

			// Arguments: 1 when a package is known and 0 otherwise, the package, the interface
			// name and an empty string.
			writer.println(MessageFormat.format(
					_messages.getString("wsdlcompiler.java.interface.top"),
					new Object[] {
							localServicePackage != null ? new Integer(1)
									: new Integer(0), localServicePackage,
							className, "" }));

			writer.println(interfaceBody.toString());

			writer.println(MessageFormat.format(_messages
					.getString("wsdlcompiler.java.interface.bottom"),
					new Object[] {}));

			writer.close();

			// Runs after the interface file is closed and before the mapping file is opened.
			if (compiler.isGeneratingAllTypes())
			{
				compiler.generateAllTypes(portin, cdata);
			}

			writer = cdata.compilerIO.getWriter(mappingfname);
			writer.println("<mapping>");
			writer.println("    <schema-mapping>");

			// Schemas are written in the map's iteration order.
			Map allSchemas = compiler.getParsedSchemas().getAllSchemasAsElements();
			for (Iterator i = allSchemas.values().iterator(); i.hasNext();)
			{
				Element e = (Element) i.next();
				writer.println(DOMWriter.serialize(e, true, true, 8));
			}

			writer.println("    </schema-mapping>");
			writer.println("    <operation-mapping>");

			for (int i = 0; i < mappingList.size(); i++)
			{
				OperationMapping map = (OperationMapping) mappingList.get(i);
				// Each mapping becomes one self-closing operation element; optional attributes are
				// skipped when null.
				writer.print("        <operation name='" + map.wsdlOperationName
						+ "' ");
				if (map.wsdlInputName != null)
					writer.print("input='" + map.wsdlInputName + "' ");
				if (map.wsdlOutputName != null)
					writer.print("output='" + map.wsdlOutputName + "' ");

				writer.print("method='" + map.javaMethodName + "' ");
				writer.println("signature='" + map.javaMethodSignature + "'/>");
			}

			writer.println("    </operation-mapping>");
			writer.println("</mapping>");
			writer.close();

		}
		catch (javax.wsdl.WSDLException e)
		{
			// Wraps the checked exceptions so callers see only WSDLCompilerException.
			throw new WSDLCompilerException(e);
		}
		catch (org.garnetor.xml.schema.SchemaException e)
		{
			throw new WSDLCompilerException(e);
		}
		catch (java.io.IOException e)
		{
			throw new WSDLCompilerException(e);
		}
		finally
		{
			// Only the variable scope is restored here; writers are closed inline on the normal
			// path.
			cdata.variables.leave();
		}

		return WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT;

	}

	/**
	 * Contributes no options.
	 */
	public void getOpt(java.util.List optional)
	{
	}

	public String[] getRecognizedPhases()
	{
		// Declares only the "init" phase.
		String[] r =
		{ "init" };
		return r;
	}

	protected String getDocumentation(org.w3c.dom.Element operation)
	{
		return "";
	}

	/**
	 * Shared bundle, resolved once for the default locale at class load.
	 */
	static ResourceBundle _messages = ResourceBundle.getBundle(
			"com/garnetor/wasp/tools/wsdlc/java/MessagesBundle", Locale.getDefault());
}
