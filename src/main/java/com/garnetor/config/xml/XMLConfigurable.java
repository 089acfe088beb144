/*
 * Wraps one DOM element of a configuration and gives typed access to it through interface views.
 * narrow caches one view per interface: a builtin class found by naming convention, or a dynamic
 * proxy whose calls invoke turns into getValue or setValue on a stored property name worked out
 * through the configurator's mappings. getValue reads attributes, child text or child elements and
 * converts them. setValue first asks the vetoable listeners, then rewrites the DOM, marks the
 * element dirty with the configurator and fires a property change. Views are cached under the
 * object's lock, and builtin constructors under the lock of their map.
 */
package com.garnetor.config.xml;

import com.garnetor.util.ElementHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A configuration element seen through config interfaces. narrow(X.class) gives the builtin view
 * com.garnetor.config.xml.builtin.XImpl (a nested X$Y as X_YImpl) when there is one, else a
 * proxy on which getP() reads property p, setP(v) writes it and newP() makes a new element for
 * it. A scalar is the attribute p or the text of the child element p; a config interface is the
 * child element p; an array is every child element p, where a getter's plural ending "s" is
 * dropped. The properties file next to an interface (Outer.properties for Outer and its nested
 * interfaces) may map "Outer.Nested.property" to another stored name.
 */
public class XMLConfigurable implements Configurable {

    /**
     * The classes of the builtin views made so far.
     */
    public static Set builtinProxyClasses = java.util.Collections.synchronizedSet(new HashSet());

    /**
     * Builtin constructors by simple interface name, including null for names without a builtin,
     * so Class.forName runs at most once per name; guarded by synchronizing on the map itself.
     */
    private static Map builtinConstructors = new HashMap();

    /**
     * The element every read and write goes to; elements made by new methods and setValue come
     * from its owner document.
     */
    private Element element;

    /**
     * Becomes tag name and name joined by a colon once setName runs; elements made by a new method
     * in invoke start with a null id.
     */
    private String id;

    /**
     * Taken from the name attribute at construction, then kept in step by setName or, for an
     * unregistered element, by setValue of the stored property name.
     */
    private String name;

    private XMLConfigurator configurator;

    /**
     * Whether the configurator indexes this element by id, so that a new name must be registered
     * with it.
     */
    private boolean registered;

    /**
     * Passed on unchanged to every element made from this one by a new method.
     */
    private String referenceLocation;

    /**
     * One view per interface class, so narrow gives the same object each time; read and written
     * only inside synchronized narrow.
     */
    private Map views = new HashMap();

    /**
     * Fired by setValue after the DOM is written, with the Java property name rather than the
     * stored one.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Consulted before any change, so a PropertyVetoException from a listener leaves the DOM
     * untouched.
     */
    private VetoableChangeSupport vetoableSupport = new VetoableChangeSupport(this);

    public XMLConfigurable(Element element, String id, XMLConfigurator configurator, boolean registered,
            String referenceLocation) {
        this.element = element;
        this.id = id;
        this.configurator = configurator;
        this.registered = registered;
        this.referenceLocation = referenceLocation;
        // Only the attribute is read here; a name held in a child element is not seen.
        this.name = ElementHelper.getAttribute(element, "name");
    }

    public Element getConfigElement() {
        return element;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return element.getTagName();
    }

    public String getName() {
        return name;
    }

    /**
     * Rebuilds the id from the tag name and the new name, e.g. tag service and name echo give
     * service:echo.
     */
    void setName(String name) {
        this.name = name;
        id = getType() + ":" + name;
    }

    public Configurable getParent() {
        // The configurator is asked for a new configurable on each call; at the root the parent
        // node is the Document, which is not an Element, so null is returned.
        Node parent = element.getParentNode();
        return parent instanceof Element ? configurator.createConfigurable((Element) parent) : null;
    }

    public String getReferenceLocation() {
        return referenceLocation;
    }

    public void addPropertyChangeListener(PropertyChangeListener changeListener) {
        changeSupport.addPropertyChangeListener(changeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener changeListener) {
        changeSupport.removePropertyChangeListener(changeListener);
    }

    public void addVetoableChangeListener(VetoableChangeListener changeListener) {
        vetoableSupport.addVetoableChangeListener(changeListener);
    }

    public void removeVetoableChangeListener(VetoableChangeListener changeListener) {
        vetoableSupport.removeVetoableChangeListener(changeListener);
    }

    /**
     * The view of this element through the interface; the same view is given on each call.
     */
    public synchronized Object narrow(Class interfaceClass) {
        Object view = views.get(interfaceClass);
        if (view != null) {
            return view;
        }
        String className = interfaceClass.getName();
        Class top = interfaceClass;
        // Climbs to the outermost declaring class, because the properties file of nested
        // interfaces is named after it.
        while (top.getDeclaringClass() != null) {
            top = top.getDeclaringClass();
        }
        // Interfaces from the bootstrap loader have no class loader to load a properties file
        // from, so no mapping is added for them.
        if (top.getClassLoader() != null) {
            configurator.addMapping(top.getName().replace('.', '/') + ".properties", top.getClassLoader());
        }
        // Only the part after the last dot is used, so a nested Outer$Inner is looked up as
        // Outer_InnerImpl.
        Constructor builtin = builtinConstructor(className.substring(className.lastIndexOf('.') + 1));
        try {
            // The builtin is used only if it implements the interface; a class that merely has a
            // matching name falls back to the proxy.
            if (builtin != null && interfaceClass.isAssignableFrom(builtin.getDeclaringClass())) {
                view = builtin.newInstance(new Object[] {this});
            } else {
                view = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[] {interfaceClass},
                        new ConfiguratorProxyHandler(this, interfaceClass));
            }
        } catch (Exception e) {
            throw new org.garnetor.util.RuntimeWrappedException(e);
        }
        views.put(interfaceClass, view);
        return view;
    }

    private static Constructor builtinConstructor(String simpleName) {
        synchronized (builtinConstructors) {
            // containsKey rather than a null check on get, so cached misses, stored as null, are
            // not looked up again.
            if (!builtinConstructors.containsKey(simpleName)) {
                Constructor c = null;
                try {
                    Class cls = Class.forName("com.garnetor.config.xml.builtin." + simpleName.replace('$', '_') + "Impl");
                    c = cls.getConstructor(new Class[] {XMLConfigurable.class});
                    // Recorded only when both the class and its constructor taking an
                    // XMLConfigurable exist.
                    builtinProxyClasses.add(cls);
                } catch (ClassNotFoundException e) {
                    // no builtin view
                } catch (NoSuchMethodException e) {
                    // no builtin view
                }
                builtinConstructors.put(simpleName, c);
            }
            return (Constructor) builtinConstructors.get(simpleName);
        }
    }

    /**
     * A call on a proxy made by narrow.
     */
    public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
        String method = m.getName();
        // Object methods are answered without touching the DOM: equals and hashCode go by proxy
        // identity, and toString, the only other Object method a proxy passes on, gives the type
        // and id.
        if (m.getDeclaringClass() == Object.class) {
            if (method.equals("equals")) {
                return Boolean.valueOf(proxy == args[0]);
            }
            if (method.equals("hashCode")) {
                return new Integer(System.identityHashCode(proxy));
            }
            return "config " + getType() + " " + id;
        }
        // The declaring interface rather than the one narrowed to picks the properties mapping, so
        // inherited getters use their own interface's names.
        Class iface = m.getDeclaringClass();
        // getX and isX read, setX(v) writes, newX builds a detached element, and any other shape
        // throws; e.g. getPorts returning int[] reads every child element port.
        if (method.startsWith("get") && m.getParameterTypes().length == 0) {
            return getValue(stored(iface, method.substring(3), m.getReturnType()), m.getReturnType(), null);
        }
        if (method.startsWith("is") && m.getParameterTypes().length == 0) {
            return getValue(stored(iface, method.substring(2), m.getReturnType()), m.getReturnType(), null);
        }
        if (method.startsWith("set") && m.getParameterTypes().length == 1) {
            Class type = m.getParameterTypes()[0];
            setValue(decapitalize(method.substring(3)), stored(iface, method.substring(3), type), type, args[0]);
            return null;
        }
        if (method.startsWith("new")) {
            // The new element gets the stored name of X as its tag and is not appended anywhere;
            // the view type is the method's return type.
            Element e = element.getOwnerDocument().createElement(stored(iface, method.substring(3), null));
            XMLConfigurable c = new XMLConfigurable(e, null, configurator, false, referenceLocation);
            return c.narrow(m.getReturnType());
        }
        throw new UnsupportedOperationException(method + " of " + iface.getName());
    }

    /**
     * Decapitalizes, then maps through the configurator; only when the mapping leaves the name as
     * it was and the type is an array is a final s dropped, so servers becomes server while a
     * mapped name is kept as given.
     */
    private String stored(Class iface, String property, Class type) {
        property = decapitalize(property);
        String stored = configurator.toStored(iface, property);
        if (stored.equals(property) && type != null && type.isArray() && property.endsWith("s")) {
            stored = property.substring(0, property.length() - 1);
        }
        return stored;
    }

    /**
     * Lowers only the first letter: Name becomes name, URL becomes uRL, and an empty string stays
     * empty.
     */
    private static String decapitalize(String s) {
        return s.length() == 0 ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The value of the stored property as the type: dflt when it is absent (false or 0 for a
     * primitive), an empty array when no element holds it.
     */
    public Object getValue(String property, Class type, Object dflt) {
        // One array slot per matching child: interface components become narrowed views, anything
        // else is converted from the child's trimmed text.
        if (type.isArray()) {
            Class component = type.getComponentType();
            Element[] elements = ElementHelper.getChildrenElementsByTagName(element, null, property);
            Object ret = Array.newInstance(component, elements.length);
            for (int i = 0; i < elements.length; i++) {
                Array.set(ret, i, component.isInterface()
                        ? configurator.createConfigurable(elements[i]).narrow(component)
                        : convert(stringFromNode(elements[i]), component, elements[i]));
            }
            return ret;
        }
        if (type.isInterface()) {
            // Only the first child with the name is viewed.
            Element child = ElementHelper.getChildElementByTagName(element, null, property);
            return child == null ? dflt : configurator.createConfigurable(child).narrow(type);
        }
        // An attribute wins over a child element of the same name; context is the element against
        // which a QName prefix is resolved.
        Element context = element;
        String text = ElementHelper.getAttribute(element, property);
        if (text == null) {
            context = ElementHelper.getChildElementByTagName(element, null, property);
            text = context == null ? null : stringFromNode(context);
        }
        if (text == null) {
            // Only without a default: an absent int reads as 0 through convert and a boolean as
            // FALSE; with a default the default is returned even for primitives.
            if (dflt == null && type.isPrimitive()) {
                // an absent flag is off, an absent number 0
                return type == boolean.class ? Boolean.FALSE : convert("0", type, context);
            }
            return dflt;
        }
        return convert(text, type, context);
    }

    /**
     * String and Object keep the text as given, every other type is trimmed first; e.g. " 42 " as
     * int gives 42, a non-number throws NumberFormatException, and Boolean.valueOf gives false for
     * anything but true in any letter case.
     */
    private static Object convert(String text, Class type, Element context) {
        if (type == String.class || type == Object.class) {
            return text;
        }
        text = text.trim();
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(text);
        }
        if (type == QName.class) {
            return ElementHelper.getQName(context, text);
        }
        // Any other type, such as double or a class, is rejected.
        throw new IllegalArgumentException("Can't read a config value as " + type.getName());
    }

    /**
     * Writes the value after the vetoable listeners agree, marks the document changed and tells
     * the listeners. A scalar goes to the attribute unless a child element holds it; an array
     * replaces the child elements of its name.
     */
    private void setValue(String property, String stored, Class type, Object value) throws PropertyVetoException {
        Object old;
        // The old value is read only for the events; a value that fails to convert, e.g. abc under
        // an int property, counts as null instead of stopping the write.
        try {
            old = getValue(stored, type, null);
        } catch (RuntimeException e) {
            old = null;
        }
        // Vetoed before any DOM change, and the veto passes up to the caller of the proxy.
        vetoableSupport.fireVetoableChange(property, old, value);
        if (type.isArray()) {
            // All old children of the name go first, then one new child per item in array order; a
            // null array leaves none.
            Element[] elements = ElementHelper.getChildrenElementsByTagName(element, null, stored);
            for (int i = 0; i < elements.length; i++) {
                element.removeChild(elements[i]);
            }
            int length = value == null ? 0 : Array.getLength(value);
            for (int i = 0; i < length; i++) {
                Object item = Array.get(value, i);
                Element e;
                // Interface items contribute the element of their configurable rather than a copy;
                // as DOM appendChild does, an element already in the tree is moved.
                if (type.getComponentType().isInterface()) {
                    e = ((XMLConfigurable) configurator.getConfigurable(item)).getConfigElement();
                } else {
                    // Scalar items are written as the text of String.valueOf(item).
                    e = element.getOwnerDocument().createElement(stored);
                    e.appendChild(element.getOwnerDocument().createTextNode(String.valueOf(item)));
                }
                element.appendChild(e);
            }
        } else if (type.isInterface()) {
            Element[] previous = ElementHelper.getChildrenElementsByTagName(element, null, stored);
            for (int i = 0; i < previous.length; i++) {
                element.removeChild(previous[i]);
            }
            if (value != null) {
                element.appendChild(((XMLConfigurable) configurator.getConfigurable(value)).getConfigElement());
            }
        } else {
            // For a registered element, replaceName runs before the DOM is written.
            if (registered && stored.equals("name")) {
                configurator.replaceName((String) value, this);
            }
            Element child = ElementHelper.getChildElementByTagName(element, null, stored);
            Attr attr = element.getAttributeNode(stored);
            // Child text is rewritten only when there is no attribute of that name; null then
            // removes the child element entirely instead of leaving it empty.
            if (child != null && attr == null) {
                while (child.getFirstChild() != null) {
                    child.removeChild(child.getFirstChild());
                }
                if (value != null) {
                    child.appendChild(element.getOwnerDocument().createTextNode(String.valueOf(value)));
                } else {
                    element.removeChild(child);
                }
            } else if (value == null) {
                element.removeAttribute(stored);
            } else {
                element.setAttribute(stored, String.valueOf(value));
            }
            // Only an unregistered element updates its own name field here.
            if (!registered && stored.equals("name")) {
                name = (String) value;
            }
        }
        // Reached by every branch, even when the new value equals the old; PropertyChangeSupport
        // itself fires nothing when old and new are equal and non-null.
        configurator.setDirty(element);
        changeSupport.firePropertyChange(property, old, value);
    }

    /**
     * The text of the element, trimmed.
     */
    public static String stringFromNode(Element e) {
        // Only direct text and CDATA children count, so text inside nested elements is skipped;
        // e.g. <a> x <b>y</b>z </a> joins " x " and "z " and trims to "x z".
        StringBuffer sb = new StringBuffer();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString().trim();
    }
}
