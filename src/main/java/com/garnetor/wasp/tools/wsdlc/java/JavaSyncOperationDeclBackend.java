/*
 * Builds the Java method declaration for one WSDL operation during the "operation-decl" compiler
 * phase. processOperation resolves the return type and the argument text for each part through the
 * static lookup helpers. Each helper opens a variable scope, runs a compiler type or element
 * phase, and reads back what that phase left in variables such as "java-argument-decl" or
 * "java-type-name". It then appends a throws clause and writes a file from a message template for
 * each declared exception outside java and javax. Finally it publishes the return type, the
 * per-part argument strings and the full declaration as variables.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.schema.Type;

public class JavaSyncOperationDeclBackend extends AbstractWSDLCompilerBackend
{
    /**
     * Set by init and used by processOperation for the type and element lookups and for the
     * beautifying check.
     */
    WSDLCompiler compiler;
    SerializationRepository serializationRepository;
    /**
     * Starts as null and is filled from the "wsdl2java-options" variable on the first
     * processOperation call; getFName and getPackage read it, so exception files can only be
     * written after that call.
     */
    JavaBackendData data;
    /**
     * Holds the message templates, including the one used to render generated exception classes,
     * loaded once for the default locale.
     */
    static ResourceBundle _messages =
        ResourceBundle.getBundle("com/garnetor/wasp/tools/wsdlc/java/MessagesBundle",
                                 Locale.getDefault());
    /**
     * Lazily filled by getTypeArgument or getHolderTypeArgument the first time an attachment part
     * is seen, then reused on later calls.
     */
    static Class messageAttachmentClass;

    public JavaSyncOperationDeclBackend() {
        serializationRepository = (SerializationRepository)
            Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");

    }

    /**
     * Only the compiler is kept here; the options map and the data argument are ignored, and the
     * backend data is fetched later in processOperation.
     */
    public void init(Map options, WSDLCompiler compiler, WSDLCompilerData data) throws WSDLCompilerException
    {
        this.compiler = compiler;
    }

    public WSDLCompilerBackend.ProcessingState processOperation(String phase, SOAPMethodInfo method, WSDLCompilerData data) throws WSDLCompilerException
    {
        // Cached after the first call, so later calls reuse whatever options object was present
        // the first time.
        if (this.data == null)
            this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
        // The scope is entered before the phase check so that the finally block's leave stays
        // balanced on the early CALL_NEXT return as well.
        data.variables.enter();
        try {
            if (!phase.equals("operation-decl"))
                return WSDLCompilerBackend.ProcessingState.CALL_NEXT;
            StringBuffer writeTo = new StringBuffer();
            String retType;
            // A declared return part sets the initial return type; without one it starts as "void"
            // and may still be replaced by the first output part further down.
            if (method.returnValuePart != null) {
                retType = getTypeName(method.returnValuePart, this.compiler, data);
            } else {
                retType = "void";
            }
            String methodName = JavaSyncInterfaceOperationBackend.getMethodName(this.data, method);
            writeTo.append(methodName);
            writeTo.append("(");

            // Sized for one entry per part; parts that yield no argument text leave slots unused,
            // and the array is trimmed after the loop.
            String[] argsa = new String[method.parts.length];
            int s;
            StringBuffer r;
            int j;

            // Shared across all parts, so a comma separates arguments coming from different parts
            // as well as the several arguments one part can produce.
            boolean writeComma = false;
            int argIndex = 0;
            boolean firstOutPart = true;
            data.variables.defineVariable("java-generate-holder", new Boolean(true));
            data.variables.defineVariable("java-should-flatten-arguments", new Boolean(false));
            for (int i = 0; i < method.parts.length; i++) {
                data.variables.setVariable("java-should-flatten-arguments", new Boolean(false));
                SOAPMethodInfo.PartInfo part = method.parts[i];
                // A part with no output type or element is an input-only part; its argument list
                // is read in triples, using the first entry as the Java type and the third as the
                // name.
                if (part.outSchemaType == null && part.outSchemaElement == null) {
                    List args = getTypeArgument(part, this.compiler, data);
                    s = args.size();
                    r = new StringBuffer();
                    // Each triple becomes "type name", for example the triple (int,
                    // x-holder-entry, x) gives "int x"; an empty list gives an empty string, which
                    // is not appended and does not advance argIndex.
                    for (j = 0; j < s; j += 3) {
                        if (writeComma)
                            r.append(", ");
                        writeComma = true;
                        r.append((String)args.get(j));
                        r.append(" ");
                        r.append((String)args.get(j + 2));
                    }
                    argsa[argIndex] = r.toString();
                    if (argsa[argIndex].length() > 0) {
                        writeTo.append(argsa[argIndex++]);
                        writeComma = true;
                    }
                } else {
                    boolean shouldFlatten = false;
                    // The first output part may become the return value only when there is no
                    // return part, no request encoding URI, exactly two parts, and the compiler is
                    // beautifying output structures.
                    boolean generateFirstOutAsReturn =
                        method.returnValuePart == null &&
                        method.requestMessageEncodingURI == null &&
                        method.parts.length == 2 &&
                        compiler.isBeautifyingOutputStructures();

                    // The part must also have no input type or element, so an in/out part is
                    // always kept as an argument; for parts [in x, out y] this yields a
                    // declaration like "op(int x)" with y's Java type as the return type.
                    if (firstOutPart && part.inSchemaType == null && part.inSchemaElement == null && generateFirstOutAsReturn) {
                        retType = getTypeName(part, this.compiler, data);
                        firstOutPart = false;
                        continue;
                    }

                    if (firstOutPart && shouldFlatten)
                        data.variables.setVariable("java-generate-holder", new Boolean(false));
                    else
                        data.variables.setVariable("java-generate-holder", new Boolean(true));

                    // Cleared for every output part that reaches this point, so only the first
                    // output part can ever be considered for the return-value shortcut.
                    firstOutPart = false;
                    List args = getHolderTypeArgument(part, this.compiler, data);
                    s = args.size();
                    r = new StringBuffer();
                    for (j = 0; j < s; j += 3) {
                        if (j == 0 && retType.equals("void") && shouldFlatten) {
                            retType = (String)args.get(j);
                        } else {
                            if (writeComma)
                                r.append(", ");
                            writeComma = true;
                            // Attachment parts take the first entry of each triple as the type,
                            // and other output parts take the second entry, then the third entry
                            // as the name.
                            if (part.isAttachment) {
                                r.append((String)args.get(j));
                                r.append(" ");
                                r.append((String)args.get(j + 2));
                            } else {
                                r.append((String)args.get(j + 1));
                                r.append(" ");
                                r.append((String)args.get(j + 2));
                            }
                        }
                    }
                    argsa[argIndex] = r.toString();
                    if (argsa[argIndex].length() > 0) {
                        writeTo.append(argsa[argIndex++]);
                        writeComma = true;
                    }
                }
            }
            // Trims argsa so that "args-types" holds exactly the non-empty argument strings, in
            // part order.
            if (argIndex != method.parts.length) {
                String[] n = new String[argIndex];
                System.arraycopy(argsa, 0, n, 0, argIndex);
                argsa = n;
            }
            writeTo.append(")");
            boolean throwsAppended = false;

            // Each Java exception is listed in the throws clause and also gets a generated file
            // unless its name starts with java. or javax.
            if (method.javaExceptions != null)
                for (int i = 0; i < method.javaExceptions.length; i++) {
                    if (!throwsAppended) {
                        writeTo.append(" throws ");
                        throwsAppended = true;
                    } else {
                        writeTo.append(", ");
                    }
                    writeTo.append(method.javaExceptions[i]);
                    generateExceptionInstance(data, method.javaExceptions[i]);
                }
            // All non-Java faults together add a single SoapFaultException to the throws clause,
            // however many there are.
            if (method.nonJavaFaults != null && method.nonJavaFaults.length > 0) {
                if (!throwsAppended) {
                    writeTo.append(" throws ");
                    throwsAppended = true;
                } else {
                    writeTo.append(", ");
                }
                writeTo.append("org.garnetor.wasp.SoapFaultException");
            }
            // These three variables are the result of the phase; "method-decl" holds the name, the
            // parameter list and the throws clause, but no return type.
            data.variables.setVariable("return-type", retType);
            data.variables.setVariable("args-types", argsa);
            data.variables.setVariable("method-decl", writeTo.toString());

            return WSDLCompilerBackend.ProcessingState.OK;
        } finally {
            data.variables.leave();
        }
    }

    public String[] getRecognizedPhases()
    {
        // Must match the phase string tested at the start of processOperation, which otherwise
        // returns CALL_NEXT.
        return new String[] { "operation-decl" };
    }

    private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();

    /**
     * Uses the generic request, response or plain attachment type when the content type has no
     * mapping or maps to one of the three generic attachment classes; DIR_IN picks the request
     * type and DIR_OUT the response type. Any other mapped class name becomes the local part of a
     * QName in the attachment namespace.
     */
    private static Type getAttachmentType(int partType, String contentType, TypeMappingContext ctx) {
        String mapped = ctx.getAttachmentClassName(contentType);
        if (mapped == null || mapped.equals("org.garnetor.wasp.MessageAttachment") ||
            mapped.equals("org.garnetor.wasp.RequestMessageAttachment") ||
            mapped.equals("org.garnetor.wasp.ResponseMessageAttachment")) {
            if (partType == SOAPMethodInfo.DIR_IN)
                return new Type(Helper.REQUEST_ATTACHMENT_TYPE);
            else if (partType == SOAPMethodInfo.DIR_OUT)
                return new Type(Helper.RESPONSE_ATTACHMENT_TYPE);
            return new Type(Helper.ATTACHMENT_TYPE);
        } else {
            return new Type(new QName(Helper.ATTACHMENT_NS, mapped));
        }
    }

    /**
     * Lookup order is attachment, input element, input type, output element, output type, and the
     * first that applies is processed with the "java-argument-decl" phase. A part matching none of
     * them returns the empty list defined here, and a failed mapping throws.
     */
    public static List getTypeArgument(SOAPMethodInfo.PartInfo part, WSDLCompiler compiler, WSDLCompilerData sdata) throws WSDLCompilerException {
        sdata.variables.enter();
        try {
            Object mappedObject = null;
            sdata.variables.defineVariable("java-argument-decl", new ArrayList());
            sdata.variables.defineVariable("java-argument-name", part.partName);
            if (part.isAttachment) {
                // The attachment class is resolved once and cached in the static field.
                mappedObject = (messageAttachmentClass == null) ? (messageAttachmentClass = classForName("org.garnetor.wasp.MessageAttachment")) : messageAttachmentClass;
                if (!compiler.processType("java-argument-decl",
                                          getAttachmentType(part.partType, part.mimeType, sdata.typeContext), sdata))
                    throw new WSDLCompilerException("No mapping for " + part.inSchemaElement);
            } else if (part.inSchemaElement != null) {
                mappedObject = part.inSchemaElement;
                if (!compiler.processElement("java-argument-decl", part.inSchemaElement, sdata))
                    throw new WSDLCompilerException("No mapping for " + part.inSchemaElement);
            } else if (part.inSchemaType != null) {
                mappedObject = part.inSchemaType;
                if (!compiler.processType("java-argument-decl", part.inSchemaType, sdata))
                    throw new WSDLCompilerException("No mapping for " + part.inSchemaType);
            } else if (part.outSchemaElement != null) {
                mappedObject = part.outSchemaElement;
                if (!compiler.processElement("java-argument-decl", part.outSchemaElement, sdata))
                    throw new WSDLCompilerException("No mapping for " + part.outSchemaElement);
            } else if (part.outSchemaType != null) {
                mappedObject = part.outSchemaType;
                if (!compiler.processType("java-argument-decl", part.outSchemaType, sdata))
                    throw new WSDLCompilerException("No mapping for " + part.outSchemaType);
            }
            return (ArrayList)sdata.variables.getVariable("java-argument-decl");
        } finally {
            sdata.variables.leave();
        }
    }

    /**
     * Follows the same lookup order as getTypeArgument but runs the "java-type" phase and expects
     * it to set "java-type-name". Attachments return their mapped class name directly, or the
     * generic MessageAttachment name when no mapping exists, without calling the compiler.
     */
    public static String getTypeName(SOAPMethodInfo.PartInfo part, WSDLCompiler compiler, WSDLCompilerData sdata) throws WSDLCompilerException {
        sdata.variables.enter();
        try {
            Object mappedObject = null;
            sdata.variables.defineVariable("java-type-name", null);
            if (part.isAttachment) {
                String s = sdata.typeContext.getAttachmentClassName(part.mimeType);
                if (s != null)
                    return s;
                return "org.garnetor.wasp.MessageAttachment";
            } else if (part.inSchemaElement != null) {
                mappedObject = part.inSchemaElement;
                if (!compiler.processElement("java-type", part.inSchemaElement, sdata))
                    throw new WSDLCompilerException("No mapping for " + mappedObject);
            } else if (part.inSchemaType != null) {
                mappedObject = part.inSchemaType;
                if (!compiler.processType("java-type", part.inSchemaType, sdata))
                    throw new WSDLCompilerException("No mapping for " + mappedObject);
            } else if (part.outSchemaElement != null) {
                mappedObject = part.outSchemaElement;
                if (!compiler.processElement("java-type", part.outSchemaElement, sdata))
                    throw new WSDLCompilerException("No mapping for " + mappedObject);
            } else if (part.outSchemaType != null) {
                mappedObject = part.outSchemaType;
                if (!compiler.processType("java-type", part.outSchemaType, sdata))
                    throw new WSDLCompilerException("No mapping for " + mappedObject);
            }
            // A phase that succeeds but leaves the name unset is treated as a mapping failure; a
            // part with no type information also reaches this point and throws.
            String s = (String)sdata.variables.getVariable("java-type-name");
            if (s == null)
                throw new WSDLCompilerException("No mapping for " + mappedObject);
            return s;
        } finally {
            sdata.variables.leave();
        }
    }

    /**
     * Only attachments and output parts are handled. Attachments still go through the plain
     * "java-argument-decl" phase, while output elements and types use "java-holder-argument-decl".
     * Any other part returns the empty list.
     */
    public static List getHolderTypeArgument(SOAPMethodInfo.PartInfo part, WSDLCompiler compiler, WSDLCompilerData sdata) throws WSDLCompilerException {
        sdata.variables.enter();
        try {
            Object mappedObject = null;
            sdata.variables.defineVariable("java-argument-name", part.partName);
            sdata.variables.defineVariable("java-argument-decl", new ArrayList());
            if (part.isAttachment) {
                mappedObject = (messageAttachmentClass == null) ? (messageAttachmentClass = classForName("org.garnetor.wasp.MessageAttachment")) : messageAttachmentClass;
                if (!compiler.processType("java-argument-decl",
                                          getAttachmentType(part.partType, part.mimeType, sdata.typeContext), sdata))
                    throw new WSDLCompilerException("No mapping for " + part.inSchemaElement);
            } else if (part.outSchemaElement != null) {
                mappedObject = part.outSchemaElement;
                if (!compiler.processElement("java-holder-argument-decl", part.outSchemaElement, sdata))
                    throw new WSDLCompilerException("No mapping for " + mappedObject);
            } else if (part.outSchemaType != null) {
                mappedObject = part.outSchemaType;
                if (!compiler.processType("java-holder-argument-decl", part.outSchemaType, sdata))
                    throw new WSDLCompilerException("No mapping for " + mappedObject);
            }
            return (ArrayList)sdata.variables.getVariable("java-argument-decl");
        } finally {
            sdata.variables.leave();
        }
    }

    /**
     * Unlike getTypeName, attachments always yield the generic MessageAttachment name, with no
     * lookup by MIME type.
     */
    public static String getHolderTypeName(SOAPMethodInfo.PartInfo part, WSDLCompiler compiler, WSDLCompilerData sdata) throws WSDLCompilerException {
        sdata.variables.enter();
        try {
            Object mappedObject = null;
            sdata.variables.defineVariable("java-type-name", null);
            if (part.isAttachment) {
                return "org.garnetor.wasp.MessageAttachment";
            } else if (part.outSchemaElement != null) {
                mappedObject = part.outSchemaElement;
                if (!compiler.processElement("java-type-holder", part.outSchemaElement, sdata))
                    throw new WSDLCompilerException("No mapping for " + mappedObject);
            } else if (part.outSchemaType != null) {
                mappedObject = part.outSchemaType;
                if (!compiler.processType("java-type-holder", part.outSchemaType, sdata))
                    throw new WSDLCompilerException("No mapping for " + mappedObject);
            }
            String s = (String)sdata.variables.getVariable("java-type-name");
            if (s == null)
                throw new WSDLCompilerException("No mapping for " + mappedObject);
            return s;
        } finally {
            sdata.variables.leave();
        }
    }

    /**
     * False for attachments and for parts with no output element or type; otherwise the output
     * element is checked first, then the output type, through Helper.
     */
    public static boolean shouldFlatten(SOAPMethodInfo.PartInfo part, WSDLCompilerData data) {
        if (part.isAttachment)
            return false;

        if (part.outSchemaElement != null) {
            boolean ret = Helper.shouldFlatten(data, part.outSchemaElement);
            return ret;
        }
        if (part.outSchemaType != null) {
            return Helper.shouldFlatten(data, part.outSchemaType);
        }
        return false;
    }

    public static String getArgumentName(SOAPMethodInfo.PartInfo part) {
        return part.partName;
    }

    /**
     * Names beginning with java. or javax. are skipped because no file is written for them. For
     * others, the template receives 1 or 0 for whether a package was found, then the package, the
     * simple class name and the " * " comment prefix. The writer is closed after one line, and an
     * IOException is rethrown as a compiler exception.
     */
    private void generateExceptionInstance(WSDLCompilerData cdata, String exceptionName) throws WSDLCompilerException {
        if (exceptionName.startsWith("java.") || exceptionName.startsWith("javax."))
            return;
        try {
            PrintWriter writer = cdata.compilerIO.getWriter(getFName(exceptionName));
            String exceptionPackage = getPackage(exceptionName);
            String className = getExceptionClassName(exceptionName);
            writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.exception"),
                                                new Object[] {
                                                    exceptionPackage != null ? new Integer(1):new Integer(0),
                                                    exceptionPackage,
                                                    className,
                                                    " * "
                                                }));
            writer.close();
        } catch (IOException e) {
            throw new WSDLCompilerException(e);
        }
    }

    private String getFName(String exceptionName) {
        return data.getFName(exceptionName, "");
    }

    private String getPackage(String exceptionName) { return data.getPackage(exceptionName); }

    /**
     * Takes the text after the last dot, so "a.b.Fault" gives "Fault"; a name with no dot is
     * returned unchanged.
     */
    private String getExceptionClassName(String exceptionName) {
        int dot = exceptionName.lastIndexOf('.');
        if (dot >= 0)
            return exceptionName.substring(dot + 1);
        return exceptionName;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
     * need no handler, and the failure still surfaces as an Error carrying the original message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
