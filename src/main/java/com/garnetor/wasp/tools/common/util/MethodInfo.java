package com.garnetor.wasp.tools.common.util;

import com.garnetor.util.ClassInfo;
import com.garnetor.util.SignatureHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Iterator;
import java.util.Set;

import javax.xml.rpc.holders.Holder;

import org.garnetor.wasp.serialization.TypeMappingContext;

/**
 * The parts of a method as a WSDL operation takes them: parameter names, types and directions,
 * attachments, return value and exceptions.
 */
public class MethodInfo {

    /** Parameter directions. */
    public static final int IN = 1;
    public static final int OUT = 2;
    public static final int INOUT = 3;

    private Method method;
    private Class[] parameterTypes;
    private String[] parameterNames;
    private int[] directions;
    private String[] mimeTypes;

    /**
     * @param method the method
     * @param multipartMethods entries "class.method(signature)" followed by "+" (output), "-"
     *        (input) or "+-" (input and output) giving the direction of the method's attachments
     * @param classInfo the source information of the method's class, or null
     * @param typeMappingContext the context that knows the attachment classes
     * @param inOutAttachments whether attachments of a method without an entry are input and
     *        output (otherwise input only)
     */
    public MethodInfo(Method method, Set multipartMethods, ClassInfo classInfo,
                      TypeMappingContext typeMappingContext, boolean inOutAttachments) {
        this.method = method;
        Class[] types = method.getParameterTypes();
        parameterTypes = new Class[types.length];
        directions = new int[types.length];
        mimeTypes = new String[types.length];
        parameterNames = classInfo == null ? null : classInfo.getParameterNames(method);
        if (parameterNames == null) {
            Parameter[] parameters = method.getParameters();
            parameterNames = new String[types.length];
            for (int i = 0; i < types.length; i++)
                parameterNames[i] = parameters[i].getName();
        }
        int attachmentDirection = getAttachmentDirection(multipartMethods, inOutAttachments);
        for (int i = 0; i < types.length; i++) {
            parameterTypes[i] = types[i];
            directions[i] = IN;
            if (Holder.class.isAssignableFrom(types[i])) {
                try {
                    parameterTypes[i] = types[i].getField("value").getType();
                    directions[i] = INOUT;
                } catch (NoSuchFieldException e) {
                    // not a JAX-RPC holder: an input parameter of its own type
                }
            }
            mimeTypes[i] = typeMappingContext.getAttachmentMimeType(parameterTypes[i].getName());
            if (mimeTypes[i] != null && directions[i] == IN)
                directions[i] = attachmentDirection;
        }
    }

    /** Reads the direction of the method's attachments from its multipart entry. */
    private int getAttachmentDirection(Set multipartMethods, boolean inOutAttachments) {
        String key = "." + method.getName() + SignatureHelper.getSignature(method);
        if (multipartMethods != null) {
            for (Iterator it = multipartMethods.iterator(); it.hasNext();) {
                String entry = (String) it.next();
                if (entry.endsWith("+-") && entry.substring(0, entry.length() - 2).endsWith(key))
                    return INOUT;
                if (entry.endsWith("+") && entry.substring(0, entry.length() - 1).endsWith(key))
                    return OUT;
                if (entry.endsWith("-") && entry.substring(0, entry.length() - 1).endsWith(key))
                    return IN;
            }
        }
        return inOutAttachments ? INOUT : IN;
    }

    public String getName() {
        return method.getName();
    }

    /** Returns the parameter types, the value types for holders. */
    public Class[] getParameterTypes() {
        return parameterTypes;
    }

    /** Returns the parameter names from the source, else those reflection knows. */
    public String[] getParameterNames() {
        return parameterNames;
    }

    /** Returns IN, OUT or INOUT. */
    public int getParameterDirection(int index) {
        return directions[index];
    }

    public Class getReturnValueType() {
        return method.getReturnType();
    }

    public Class[] getExceptionTypes() {
        return method.getExceptionTypes();
    }

    /** True when the parameter is sent as an attachment. */
    public boolean isMultipart(int index) {
        return mimeTypes[index] != null;
    }

    /** Returns the MIME type of an attachment parameter. */
    public String getMimeType(int index) {
        return mimeTypes[index];
    }
}
