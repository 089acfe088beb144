package com.garnetor.wasp.tools.common.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Answers questions about the public methods of one class.
 */
public class MethodUtil {

    /** method name -> Set of parameter lists */
    private Map methodParameters = UtilFactory.getMap();

    public MethodUtil(Class clazz) {
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getDeclaringClass() == Object.class)
                continue;
            Set parameters = (Set) methodParameters.get(methods[i].getName());
            if (parameters == null)
                methodParameters.put(methods[i].getName(), parameters = UtilFactory.getSet());
            parameters.add(Arrays.asList(methods[i].getParameterTypes()));
        }
    }

    /**
     * True when the class has another public method (not declared by Object) of the same name
     * and other parameters.
     */
    public boolean isOverloaded(Method method) {
        Set parameters = (Set) methodParameters.get(method.getName());
        return parameters != null && parameters.size() > 1;
    }
}
