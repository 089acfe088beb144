package com.garnetor.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the Java source of a class tells beyond its byte code: the parameter names of its
 * methods.
 */
public class ClassInfo {

    private static final Pattern COMMENTS_AND_LITERALS =
            Pattern.compile("//[^\\n]*|/\\*.*?\\*/|\"(\\\\.|[^\"\\\\])*\"|'(\\\\.|[^'\\\\])*'", Pattern.DOTALL);

    private String source;

    /**
     * @param source the text of the class's source file
     */
    public ClassInfo(String source) {
        this.source = COMMENTS_AND_LITERALS.matcher(source).replaceAll(" ");
    }

    /**
     * Returns the parameter names of the first declaration in the source with the method's name,
     * parameter count and parameter type names, or null if there is none.
     */
    public String[] getParameterNames(Method method) {
        Class[] types = method.getParameterTypes();
        Matcher matcher = Pattern.compile("\\b" + Pattern.quote(method.getName()) + "\\s*\\(([^()]*)\\)").matcher(source);
        while (matcher.find()) {
            List params = splitParameters(matcher.group(1));
            if (params.size() != types.length)
                continue;
            String[] names = new String[types.length];
            for (int i = 0; i < types.length && names != null; i++) {
                String param = ((String) params.get(i)).replaceAll("@[\\w.]+", " ").replaceAll("\\bfinal\\b", " ").trim();
                int nameStart = param.length();
                while (nameStart > 0 && Character.isJavaIdentifierPart(param.charAt(nameStart - 1)))
                    nameStart--;
                String type = param.substring(0, nameStart).replaceAll("<.*>|\\s", "").replace("...", "[]");
                if (nameStart == 0 || nameStart == param.length() || !sameType(type, types[i]))
                    names = null;
                else
                    names[i] = param.substring(nameStart);
            }
            if (names != null)
                return names;
        }
        return null;
    }

    /** Splits a parameter list at the commas outside type arguments. */
    private static List splitParameters(String list) {
        List params = new ArrayList();
        if (list.trim().length() == 0)
            return params;
        int depth = 0, start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (c == ',' && depth == 0) {
                params.add(list.substring(start, i));
                start = i + 1;
            }
        }
        params.add(list.substring(start));
        return params;
    }

    /** Compares a source type name (simple or qualified, with [] per dimension) to a class. */
    private static boolean sameType(String sourceType, Class type) {
        while (type.isArray()) {
            if (!sourceType.endsWith("[]"))
                return false;
            sourceType = sourceType.substring(0, sourceType.length() - 2);
            type = type.getComponentType();
        }
        String name = type.getName().replace('$', '.');
        return sourceType.equals(name) || name.endsWith("." + sourceType);
    }
}
