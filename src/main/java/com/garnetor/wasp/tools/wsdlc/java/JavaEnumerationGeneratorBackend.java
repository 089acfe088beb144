/*
 * Produces a Java source file for each schema enumeration type met in the "java-type" phase; every
 * other type kind and phase is passed on with CALL_NEXT. The class source is built from three
 * message templates, top, one item per XML value, and bottom, which come from a resource bundle.
 * It writes this through the compiler's writer for the file path that JavaBackendData derives.
 * After writing, it stores the generated class's fully qualified name in the "java-type-name"
 * variable.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;

public class JavaEnumerationGeneratorBackend extends AbstractWSDLCompilerBackend
{
    WSDLCompiler compiler;
    HashSet generatedStructures = new HashSet();
    HashSet generatedJavaTypes = new HashSet();
    HashSet generatedWrappers = new HashSet();
    JavaBackendData data;

    public void init(Map options, WSDLCompiler compiler, WSDLCompilerData cdata)
        throws WSDLCompilerException
    {
        this.compiler=compiler;
        // TODO do not generate same structure twice.
        data=null;
    }

    public WSDLCompilerBackend.ProcessingState processType(
        String phase,Type type,WSDLCompilerData cdata)
        throws WSDLCompilerException
    {
        // The shared backend data is looked up on the first call; init resets it to null.
        if(data==null)
            data=(JavaBackendData)cdata.variables
                .getVariable(JavaBackendData.JAVA_BACKEND_DATA_VARIABLE);
        if(phase.equals("java-type"))
        {
            // References are resolved before the kind check, so a reference to an enumeration is
            // also generated.
            type=XMLSchemaUtil.dereferenceType(type);
            switch(type.getKind())
            {
            // enumeration kind
            case Type.ENUMERATION:
                writeType(phase,type,cdata);
                return WSDLCompilerBackend.ProcessingState.OK;
            }
        }
        return WSDLCompilerBackend.ProcessingState.CALL_NEXT;
    }

    public String[] getRecognizedPhases()
    {
        return new String[] { "java-type" };
    }

    private void writeType(String phase,Type type,WSDLCompilerData cdata)
        throws WSDLCompilerException
    {
        String className=data.getClassName(type);
        PrintWriter writer = null;
        try
        {
            writer = cdata.compilerIO.getWriter(data.getFName(type));
            String structurePackage=data.getPackage(type);
            String formatter="wsdlcompiler.java.enum.top";
            // Template arguments are an integer flag (1 when a package is known, 0 when not), the
            // package, the class name and the " * " line prefix.
            writer.println(MessageFormat.format(_messages.getString(formatter),
                (structurePackage!=null?new Integer(1):new Integer(0)),
                structurePackage,
                className,
                " * "
            ));
            SimpleTypeEnumExtension ext=(SimpleTypeEnumExtension)
                type.getExtension("SimpleTypeEnumExtension");
            // An enumeration without the value extension stops compilation, because it has no
            // items to write.
            if(ext==null)
                throw new WSDLCompilerException("Do not have a list of values for "+type);
            int pos=0;
            // Items take ordinals from 0 in the order the extension's XML values iterate. Example:
            // values x, y give positions 0 and 1.
            for(Iterator iterator=ext.getXMLValues().iterator();
                iterator.hasNext();)
            {
                String xmlValueName=(String)iterator.next();
                String javaValueName=ext.getJavaValue(xmlValueName);
                writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.enum.item"),
                    data.getJavaName(className),
                    data.getJavaName(javaValueName),
                    new Integer(pos++),
                    xmlValueName
                ));
            }
            formatter="wsdlcompiler.java.enum.bottom";
            writer.println(MessageFormat.format(_messages.getString(formatter),
                className
            ));
            writer.close();

            // Later steps read this variable to learn the Java type that now stands for the schema
            // type.
            cdata.variables.setVariable("java-type-name", data.getFullClassName(type));
        }
        catch (IOException e)
        {
            // I/O failures are wrapped, so callers only need to handle WSDLCompilerException.
            throw new WSDLCompilerException(e);
        }
        finally
        {
            if(writer!=null)
                writer.close();
        }
    }

    /**
     * The bundle is loaded once when the class loads, using the default locale; a missing bundle
     * makes class initialisation fail.
     */
    static ResourceBundle _messages=ResourceBundle.getBundle(
        "com/garnetor/wasp/tools/wsdlc/java/MessagesBundle",
        Locale.getDefault()
    );
}
