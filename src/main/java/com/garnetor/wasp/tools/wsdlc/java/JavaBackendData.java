/*
 * Holds naming and path helpers shared by the Java backends, published to them through the
 * compiler variable named by JAVA_BACKEND_DATA_VARIABLE. Schema names pass through
 * WaspSerializationHelper to get Java identifiers. Those identifiers are then capitalised,
 * qualified with the compiler's interface or types package, or turned into relative source file
 * paths. init must run before any full-class-name, package or type-processing call, because those
 * read the compiler field. It also escapes strings as Java literals and caches clones of anonymous
 * types, keyed by their parent construct.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.tools.ConfigWriter;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.File;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class JavaBackendData
{
    public static final String JAVA_BACKEND_DATA_VARIABLE = "wsdl2java-options";

    public ConfigWriter configWriter;
    public boolean generateAllTypes;
    private WSDLCompiler compiler;
    /**
     * Maps a parent construct to the clone made for its anonymous type, so every later request for
     * that parent returns the same clone.
     */
    private Map clonedTypes = new IdentityHashMap();

    public void init(WSDLCompiler compiler, Map initialParams)
    {
        this.compiler=compiler;
        // Taken from the initial parameters; it is null when the "config-writer" key is absent.
        this.configWriter=(ConfigWriter) initialParams.get("config-writer");
    }

    public String getJavaName(String name)
    {
        return WaspSerializationHelper.mapElementName(name);
    }

    public String getJavaName(QName name)
    {
        String ret=name.getLocalPart();
        return WaspSerializationHelper.mapElementName(ret);
    }

    public String getJavaName(Type type)
    {
        // References are resolved first, so a reference type yields the name of the type it points
        // to.
        String ret = XMLSchemaUtil.dereferenceType(type).getName().getLocalPart();
        return WaspSerializationHelper.mapElementName(ret);
    }

    public String getJavaName(Member member)
    {
        member=XMLSchemaUtil.dereferenceMember(member);
        String ret = member.getName().getLocalPart();
        return WaspSerializationHelper.mapElementName(ret);
    }

    /**
     * @param className class name expressed with dots
     */
    public String getFName(String className,String suffix)
    {
        // Example: "com.x.Foo" with suffix "Impl" gives "com/x/FooImpl.java" where the separator
        // is '/'.
        String fname=className.replace('.',File.separatorChar)+suffix+".java";
        return fname;
    }

    public String getFName(QName ifaceQName,String suffix)
    {
        String className=getFullClassName(ifaceQName);
        String fname=className.replace('.',File.separatorChar)+suffix+".java";
        return fname;
    }

    public String getFName(QName ifaceQName,String suffix,String fsuffix)
    {
        String className=getFullClassName(ifaceQName);
        // Like the two-argument form, but the file extension is the caller's fsuffix instead of
        // "java".
        String fname=className.replace('.',File.separatorChar)+suffix+"."+fsuffix;
        return fname;
    }

    public String getFName(String fullName)
    {
        return getFName(fullName, "");
    }

    public String getFName(Type type)
    {
        return getFName(type,"");
    }

    public String getFName(Type type,String suffix)
    {
        String className=getFullClassName(type);
        String fname=className.replace('.',File.separatorChar)+suffix+".java";
        return fname;
    }

    public String getClassName(QName portTypeName)
    {
        return getClassName(portTypeName,"");
    }

    public String getClassName(QName portTypeName,String suffix)
    {
        String className=getJavaName(portTypeName);
        int dotIndex=className.lastIndexOf('.');
        // Only the part after the last dot is kept; a name with its dot at index 0 is kept whole.
        // Example: "a.b" with suffix "Port" gives "BPort".
        if(dotIndex>0)
            className=className.substring(dotIndex+1);
        // charAt(0) throws StringIndexOutOfBoundsException on an empty name.
        className=""+Character.toUpperCase(className.charAt(0))+className.substring(1);
        return className+suffix;
    }

    public String getClassName(String fullClassName,String suffix)
    {
        String className=fullClassName;
        int dotIndex=className.lastIndexOf('.');
        if(dotIndex>0)
            className=className.substring(dotIndex+1);
        className=""+Character.toUpperCase(className.charAt(0))+className.substring(1);
        return className+suffix;
    }

    public String getClassName(Type type)
    {
        return getClassName(type,"");
    }

    public String getClassName(Type type,String suffix)
    {
        String className=getJavaName(type);
        int dotIndex=className.lastIndexOf('.');
        if(dotIndex>0)
            className=className.substring(dotIndex+1);
        className=""+Character.toUpperCase(className.charAt(0))
                                         +className.substring(1);
        return className+suffix;
    }

    public String getFullClassName(QName portTypeName)
    {
        return getFullClassName(portTypeName,"");
    }

    public String getFullClassName(QName portTypeName,String suffix)
    {
        String className=getJavaName(portTypeName);
        int dotIndex=className.lastIndexOf('.');
        String pre="";
        // The prefix keeps its dots, and only the last segment is capitalised. Example: "a.b" with
        // interface package "com.x" gives "com.x.a.B".
        if(dotIndex>0)
        {
            pre=className.substring(0,dotIndex+1);
            className=className.substring(dotIndex+1);
        }
        className=pre+Character.toUpperCase(className.charAt(0))
                     +className.substring(1);
        // TODO: support for java:package extesion!
        String packageName=compiler.getIfacesPackage();
        // With no interface package, the name is left unqualified.
        if(packageName!=null)
            className=packageName+"."+className;
        return className+suffix;
    }

    public String getFullClassName(Type type)
    {
        return getFullClassName(type,"");
    }

    public String getFullClassName(Type type,String suffix)
    {
        String className=getJavaName(type);
        int dotIndex=className.lastIndexOf('.');
        String pre="";
        if(dotIndex>0)
        {
            pre=className.substring(0,dotIndex+1);
            className=className.substring(dotIndex+1);
        }
        className=pre+Character.toUpperCase(className.charAt(0))
                     +className.substring(1);
        // TODO: support for java:package extesion!
        String packageName=compiler.getTypesPackage();
        if(packageName==null)
            packageName=compiler.getIfacesPackage();
        if(packageName!=null)
            className=packageName+"."+className;
        return className+suffix;
    }

    public String getPackage(QName ifaceName)
    {
        String className=getFullClassName(ifaceName);
        int dotIndex=className.lastIndexOf('.');
        // A class in the default package has no dot, so null is returned instead of an empty
        // string.
        if(dotIndex<0)
            return null;
        return className.substring(0,dotIndex);
    }

    public String getPackage(String className)
    {
        int dotIndex=className.lastIndexOf('.');
        if(dotIndex<0)
            return null;
        return className.substring(0,dotIndex);
    }

    public String getPackage(Type type)
    {
        String className=getFullClassName(type);
        int dotIndex=className.lastIndexOf('.');
        if(dotIndex<0)
            return null;
        return className.substring(0,dotIndex);
    }

    /**
     * Returns its argument unchanged; getJavaMemberName does the same.
     */
    public String getJavaTypeName(String typeName)
    {
        return typeName;
    }

    public String getJavaMemberName(String typeName)
    {
        return typeName;
    }

    /**
     * appends what to the buffer as a quoted java string,
     * escaping quotes and backslashes
     */
    public void writeJavaString(StringBuffer to,String what)
    {
        to.append("\"");
        int length=what.length();
        for(int i=0;i<length;i++)
        {
            // Only backslash and double quote get a preceding backslash, and every other character
            // is copied as is. Example: a"b is written as "a\"b" with the quotes.
            switch(what.charAt(i))
            {
            case '\\':
               to.append("\\");
            break;
            case '"':
               to.append("\\");
            break;
            }
            to.append(what.charAt(i));
        }
        to.append("\"");
    }

    /**
     * useful in processing of Garnetor extensions in wsdl, which can
     * reference construct from schema
     */
    public boolean processReferencedConstruct(
        Type refConstructType,String phase,WSDLCompilerData data)
        throws WSDLCompilerException
    {
        // The type is cloned first, so an anonymous type is compiled under its parent's name and
        // not under a null name.
        return compiler.processType(phase,cloneType(
            refConstructType),data);
    }

    public Type cloneType(Type type)
    {
        // if type is named, it is global and can be compiled
        // if not, there is only one outer schema element that refers
        // to it.
        if(type.getName()!=null)
            return type;
        return cloneUnnamedType(type);
    }

    /**
     * clonedTypes contains the parent constructs as keys
     * and the corresponding cloned anonymous types as values
     */
    private Type cloneUnnamedType(Type type)
    {
        SchemaConstruct typeParent=type.getParent();
        // The first request for a parent clones the type and gives it the parent's name; later
        // requests return that cached clone, so each anonymous type is compiled once per parent.
        if(!clonedTypes.containsKey(typeParent))
        {
            type=(Type)type.clone();
            // inner type should be compiled as top element
            // so that it get's real name for incapsulated elements
            type.setName(typeParent.getName());
            clonedTypes.put(typeParent, type);
        }
        else
            type=(Type)clonedTypes.get(typeParent);
        return type;
    }
}
