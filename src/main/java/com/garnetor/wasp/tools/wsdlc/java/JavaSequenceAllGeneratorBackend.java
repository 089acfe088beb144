/*
 * Generates Java classes, or interfaces under the interface types mode, for named sequence and all
 * schema types during the "java-type" phase, and writes fields for anonymous ones into the
 * enclosing construct's buffer. A type whose kind has bit 0x10 is wrapped as a SEQUENCE clone
 * carrying one "value" attribute and dispatched through the compiler again. alreadyProcessed maps
 * each handled type to its Java name, so repeat requests just set "java-type-name".
 * generatedJavaTypes keeps emitted names unique with a numeric suffix. The shared options are read
 * lazily from "wsdl2java-options", so a backend whose init defines them must run first.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class JavaSequenceAllGeneratorBackend extends AbstractWSDLCompilerBackend
{
	WSDLCompiler compiler;
	/**
	 * Every full Java name written so far; consulted only in generateStructure.
	 */
	HashSet generatedJavaTypes = new HashSet();
	HashSet generatedWrappers = new HashSet();
	JavaBackendData data;

	public void init(Map options, WSDLCompiler c, WSDLCompilerData cdata)
			throws WSDLCompilerException
	{
		compiler = c;
		// Cleared so the next processType fetches the options from the compiler variables, after
		// other backends' init has defined them.
		data = null;
	}

	/**
	 * Type to generated Java name; entries are added before a structure is written so recursive
	 * references resolve to the cached name.
	 */
	Map alreadyProcessed = new com.garnetor.util.IdentityHashMap();

	public WSDLCompilerBackend.ProcessingState processType(String phase,
			org.garnetor.xml.schema.Type typein, WSDLCompilerData cdata)
			throws org.garnetor.wasp.tools.wsdlc.WSDLCompilerException
	{
		if (data == null)
			data = (JavaBackendData) cdata.variables
					.getVariable("wsdl2java-options");

		if (phase.equals("java-type"))
		{
			// Dereferenced first so both the cache lookup and the kind tests use the referenced
			// type.
			typein = com.garnetor.xml.schema.util.XMLSchemaUtil
					.dereferenceType(typein);

			if ((typein.getKind() & 0x10) != 0)
			{
				if (alreadyProcessed.containsKey(typein))
				{
					cdata.variables.setVariable("java-type-name",
							(String) alreadyProcessed.get(typein));
					return WSDLCompilerBackend.ProcessingState.OK;
				}

				// wrap the simple type into a structure with a single "value" attribute
				Type structType = (Type) typein.clone();
				// The clone keeps typein unchanged; only the clone becomes a SEQUENCE.
				structType.setKind(Type.SEQUENCE);
				org.garnetor.xml.schema.Attribute valueAttribute = new org.garnetor.xml.schema.Attribute(
						new javax.xml.namespace.QName(null, "value"));
				// The former base type becomes the type of "value", and clearing the base at the
				// next steps stops writeType treating it as a parent class.
				valueAttribute.setType(structType.getBaseType());
				structType.addAttribute(valueAttribute);
				structType.setBaseType(null);
				// The clone is a new object, so it does not hit the cache; the resulting name is
				// cached under the original typein.
				boolean processed = compiler.processType(phase, structType,
						cdata);
				if (processed)
				{
					String structName = (String) cdata.variables
							.getVariable("java-type-name");
					alreadyProcessed.put(typein, structName);
					return WSDLCompilerBackend.ProcessingState.OK;
				}
				else
				{
					// When no backend handled the clone, the request passes to the next backend.
					return WSDLCompilerBackend.ProcessingState.CALL_NEXT;
				}
			}
			else if ((typein.getKind() & 0x20) != 0
					&& (typein.getKind() == Type.SEQUENCE ||
					typein.getKind() == Type.ALL))
			{
				// Named types get their own class; anonymous ones are expanded inline into the
				// caller's structure.
				if (isJavaNamed(typein))
				{
					if ("objectreftype".equalsIgnoreCase(typein.getName().getLocalPart()))
					{
						System.out.println("" + System.identityHashCode(typein));
					}
					
					if (alreadyProcessed.containsKey(typein))
					{
						cdata.variables.setVariable("java-type-name",
								(String) alreadyProcessed.get(typein));
						return WSDLCompilerBackend.ProcessingState.OK;
					}

					else
					{
						// Isolates variables set while generating; java-type-name is set only
						// after leave, so it lands in the caller's scope.
						cdata.variables.enter();
						String structName;
						try
						{
							structName = generateStructure(phase, typein, cdata);
						}
						finally
						{
							cdata.variables.leave();
						}
						cdata.variables.setVariable("java-type-name", structName);
						typein.setJavaTypeName(Helper
								.convertToSignaturedArray(structName));
						return WSDLCompilerBackend.ProcessingState.OK;
					}
				}
				else
				{
					// Anonymous types return OK and set no java-type-name.
					generateStructureMembers(phase, typein, cdata);
					return WSDLCompilerBackend.ProcessingState.OK;
				}
			}
		}

		return WSDLCompilerBackend.ProcessingState.CALL_NEXT;
	}

	public String[] getRecognizedPhases()
	{
		String[] r =
		{ "java-type" };
		return r;
	}

	private boolean isJavaNamed(Type typein)
	{
		return (typein.getName() != null);
	}

	private void generateStructureMembers(String phase, Type typein,
			WSDLCompilerData cdata) throws WSDLCompilerException
	{
		// The buffer comes from whichever generator is building the enclosing structure.
		StringBuffer body = (StringBuffer) cdata.variables
				.getVariable("construct-body-buffer");
		generateStructureMembers(body, phase, typein, cdata);
	}

	private void generateStructureMembers(StringBuffer body, String phase,
			Type typein, WSDLCompilerData cdata)
			throws WSDLCompilerException
	{
		// Redefines the buffer in a new scope so nested field processing appends to this body.
		cdata.variables.enter();
		cdata.variables.defineVariable("construct-body-buffer", body);

		Type baseType = typein.getBaseType();

		SchemaConstruct[] subconstructs = typein.getSubconstructs();
		if (subconstructs != null)
		{
			for (int i = 0; i < subconstructs.length; i++)
			{
				// Fields the base type already declares are skipped because the parent class holds
				// them; base fields a, b and own fields a, b, c give only c.
				if (baseType == null
						|| !contains(
								baseType.getSubconstructs(),
								subconstructs[i]))
				{
					compiler.processConstruct("create-subconstruct-field",
							subconstructs[i], cdata);
				}
			}
		}

		// Attributes are always processed, with no filtering against the base type.
		Helper.processAttributes(compiler, "create-subconstruct-field", typein, cdata, null);
		cdata.variables.leave();
	}

	private boolean contains(SchemaConstruct[] constructs,
			SchemaConstruct searched)
	{
		QName name = searched.getName();

		// A nameless construct, or a base with no subconstructs, counts as absent, so its field is
		// generated.
		if (name == null || constructs == null)
		{
			return false;
		}

		for (int i = 0; i < constructs.length; i++)
		{
			if (name.equals(constructs[i].getName()))
			{
				return true;
			}
		}

		return false;
	}

	private String generateStructure(String phase, Type typein,
			WSDLCompilerData cdata) throws WSDLCompilerException
	{
		String structName = getFullClassName(typein);

		// Reachable only if the options return null; unnamed types already threw in
		// getFullClassName.
		if (structName == null)
		{
			return null;
		}

		String uniqueTypeMapping = structName;

		// Suffixes start at 1: with "p.Foo" taken the name becomes "p.Foo1", then "p.Foo2".
		int disambiguationIndex = 1;
		while (generatedJavaTypes.contains(uniqueTypeMapping))
		{
			uniqueTypeMapping = structName + disambiguationIndex++;
		}
		generatedJavaTypes.add(uniqueTypeMapping);

		// Cached before writing, so member generation that refers back to this type gets the name
		// instead of generating it again.
		alreadyProcessed.put(typein, uniqueTypeMapping);
		writeType(phase, typein, cdata, uniqueTypeMapping);

		return uniqueTypeMapping;
	}

	private void writeType(String phase, Type typein, WSDLCompilerData cdata,
			String typeMapping) throws WSDLCompilerException
	{
		if ("box".equalsIgnoreCase(typein.getName().getLocalPart()))
		{
			System.err.println("writing type " + typein);
			Thread.dumpStack();
		}

		String parentClass = null;
		boolean parentClassIsClass = false;
		if (typein.getBaseType() != null)
		{
			// The parent name is resolved in its own scope with java-type-name reset to null, so a
			// stale value cannot be read back.
			cdata.variables.enter();
			cdata.variables.defineVariable("java-type-name", null);
			compiler.processType("java-type", typein.getBaseType(), cdata);
			parentClass = (String) cdata.variables
					.getVariable("java-type-name");
			// Set together with every parent name, so the template's fifth argument is 1 whenever
			// a parent exists and the sixth is always 0.
			parentClassIsClass = true;
			cdata.variables.leave();
		}

		String className = getClassName(typeMapping);
		try
		{
			// The file follows the unique name, so a suffixed duplicate gets its own file.
			PrintWriter writer = cdata.compilerIO.getWriter(data
					.getFName(typeMapping));
			try
			{
			String structurePackage = getPackage(typeMapping);
			String formatter;
			// The generating mode picks a matching top and bottom template pair.
			if (compiler.getTypesGeneratingMode() == WSDLCompiler.MODE_TYPES_AS_INTERFACES)
				formatter = "wsdlcompiler.java.struct.iface.top";
			else
				formatter = "wsdlcompiler.java.struct.top";
			writer.println(MessageFormat.format(_messages.getString(formatter),
					new Object[]
					{
							structurePackage != null ? new Integer(1)
									: new Integer(0),
							structurePackage,
							className,
							" * ",
							(parentClass != null && parentClassIsClass) ? new Integer(
									1)
									: new Integer(0),
							(parentClass != null && !parentClassIsClass) ? new Integer(
									1)
									: new Integer(0), parentClass }));

			StringBuffer body = new StringBuffer();

			generateStructureMembers(body, "create-subconstruct-field", typein, cdata);

			writer.println(body);
			if (compiler.getTypesGeneratingMode() == WSDLCompiler.MODE_TYPES_AS_INTERFACES)
				formatter = "wsdlcompiler.java.struct.iface.bottom";
			else
				formatter = "wsdlcompiler.java.struct.bottom";
			writer.println(MessageFormat.format(_messages.getString(formatter),
					new Object[]
					{}));
			}
			finally
			{
				// Closed even when a template lookup or member generation throws.
				writer.close();
			}

		}
		catch (IOException e)
		{
			throw new WSDLCompilerException(e);
		}
	}

	
	private String getFullClassName(Type typeinfo)
			throws WSDLCompilerException
	{
		String fullClassName = null;
	
		if (typeinfo.getName() != null)
		{
			fullClassName = data.getFullClassName(typeinfo);
		}
		else
		{
			throw new WSDLCompilerException(
					"Naming seq, all with out type name not supported yet.");
	
		}
	
		return fullClassName;
	}

	private String getClassName(String full)
	{
		// "a.b.Foo" gives "Foo"; a name without a dot is returned whole.
		return full.substring(full.lastIndexOf('.') + 1);
	}

	private String getPackage(String full)
	{
		int index = full.lastIndexOf('.');
		// No dot means no package, which makes the template's first argument 0.
		if (index < 0)
			return null;
		else
			return full.substring(0, index);
	}

	static ResourceBundle _messages = ResourceBundle.getBundle(
			"com/garnetor/wasp/tools/wsdlc/java/MessagesBundle", Locale.getDefault());
}
