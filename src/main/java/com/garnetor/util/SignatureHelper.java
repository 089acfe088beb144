package com.garnetor.util;

import java.lang.reflect.Method;

/**
 * The signature of a method in the JVM's letters, with class names as Class.getName writes them:
 * "(ILjava.lang.String;[B)V".
 */
public class SignatureHelper
{
	public static String getSignature(Method method)
	{
		StringBuffer sb = new StringBuffer("(");
		Class[] params = method.getParameterTypes();
		for (int i = 0; i < params.length; i++)
		{
			sb.append(getSignature(params[i]));
		}
		return sb.append(')').append(getSignature(method.getReturnType())).toString();
	}

	/**
	 * The signature of a method given by the source names of its return type and parameters;
	 * each parameter entry is a list of "type name" declarations, commas between them.
	 */
	public static String methodTypeToSignature(String returnType, String[] paramDecls)
	{
		StringBuffer sb = new StringBuffer("(");
		for (int i = 0; paramDecls != null && i < paramDecls.length; i++)
		{
			java.util.StringTokenizer st = new java.util.StringTokenizer(paramDecls[i] == null ? "" : paramDecls[i], ",");
			while (st.hasMoreTokens())
			{
				String decl = st.nextToken().trim();
				int space = decl.lastIndexOf(' ');
				if (decl.length() > 0)
				{
					sb.append(getSignature(space < 0 ? decl : decl.substring(0, space).trim()));
				}
			}
		}
		return sb.append(')').append(getSignature(returnType == null ? "void" : returnType.trim())).toString();
	}

	/**
	 * The source name of the class: "int", "java.lang.String", "int[][]", "a.B$C".
	 */
	public static String convertName(Class c)
	{
		return c.isArray() ? convertName(c.getComponentType()) + "[]" : c.getName();
	}

	private static String getSignature(String typeName)
	{
		if (typeName.endsWith("[]"))
		{
			return "[" + getSignature(typeName.substring(0, typeName.length() - 2).trim());
		}
		String[] primitives = {"boolean", "byte", "char", "short", "int", "long", "float", "double", "void"};
		for (int i = 0; i < primitives.length; i++)
		{
			if (primitives[i].equals(typeName))
			{
				return String.valueOf("ZBCSIJFDV".charAt(i));
			}
		}
		return "L" + typeName + ";";
	}

	private static String getSignature(Class c)
	{
		return c.isArray() ? c.getName() : getSignature(c.getName());
	}
}
