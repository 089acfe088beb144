/*
 * Streams XML text to a Writer from enter, writeAttribute, writeContent and leave calls. After
 * enter the element name is held pending and its start tag stays open, so attributes and namespace
 * declarations can still be added; the tag is closed with > when a child, text or flush follows,
 * or with /> when leave comes first. Per-depth arrays keep each open element's name and prefix for
 * its end tag, plus the positions where its namespace declarations begin, so leave can undo the
 * bindings made inside it. Unbound namespaces get generated n-prefixes, and text and attribute
 * values are escaped through a shared buffer.
 */
package com.garnetor.xml;

import com.garnetor.debug.Category;
import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.xml.TokenWriter;

/**
 * Implementation of {@link org.garnetor.xml.TokenWriter} that uses plain Writer
 * as its output.
 *
 * The Writer that is passed to setOutput has to be in encoding UTF-8
 */
public class XmlWriter implements TokenWriter {

    /**
     * Element and prefix stacks start with 8 slots and grow by 4; the namespace stack holds two
     * ints per depth, so it starts at 16 and grows by 8.
     */
    static final private int INITIAL_STACK_SIZE = 8;
    static final private int STACK_SIZE_INCREMENT = 4;
    static final private int INITIAL_NSR_STACK_SIZE = 8;
    static final private int NSR_STACK_INCREMENT = 8;


    /**
     * Name and prefix of each open element, indexed by depth starting at 1, read by leave to write
     * the end tag.
     */
    private String[] elementStack;
    private String[] prefixStack;

    /**
     * For each depth, the localNamespacePos and overwrittenNamespacePos values at enter, stored at
     * depth*2 and depth*2+1.
     */
    private int[] namespaceStack;
    /**
     * Prefix, namespace pairs declared inside open elements, in declaration order.
     */
    private String[] localNamespaces;
    /**
     * Prefix, previous namespace pairs that those declarations replaced, so leave can restore
     * them.
     */
    private String[] overwrittenNamespaces;

    /**
     * Current bindings from namespace to prefix; prefixMap holds the bindings from prefix to
     * namespace.
     */
    private HashMap namespaceMap;
    private HashMap prefixMap;

    private int depth;
    private int localNamespacePos;
    private int overwrittenNamespacePos;

    /**
     * True while a start tag is open and not yet closed with > or />, the only time attributes and
     * declarations are accepted.
     */
    private boolean inElement;

    private Writer writer;
    private int nextPrefix;

    /**
     * Appended right after the element name when not null; enter resets it to null.
     */
    private String toWrite;
    /**
     * Pending element that was entered but whose <name is not yet written; writeElementStart
     * clears elementName after writing it.
     */
    private String elementName;
    private String elementNamespace;
    /**
     * xmlns declarations for the open start tag, buffered because prefix lookups can create them
     * while the tag's name or attributes are being written; writeElementAttributes emits them when
     * the tag closes.
     */
    private StringBuffer extraAttributes = new StringBuffer(256);

    /**
     * Scratch array reused between writes of extraAttributes, grown to fit.
     */
    private char[] charArrayOfExtraAttributes = new char[0];

    /**
     * When false, flush still closes the open tag but leaves the underlying Writer unflushed.
     */
    private boolean flushWriter = true;

    /**
     * Allocates stacks and maps; the public init overloads only reset them, keeping arrays that
     * have grown.
     */
    private void init() {
        elementStack = new String[INITIAL_STACK_SIZE];
        prefixStack = new String[INITIAL_STACK_SIZE];
        namespaceStack = new int[INITIAL_NSR_STACK_SIZE * 2];
        localNamespaces = new String[INITIAL_STACK_SIZE];
        overwrittenNamespaces = new String[INITIAL_STACK_SIZE];
        namespaceMap = new HashMap();
        prefixMap = new HashMap();
    }

    /**
     * Resets all per-document state so an instance can be reused, then attaches the new writer.
     */
    public void init(Writer wr, boolean generateXmlHeader, boolean flushWriter) throws IOException {
        this.flushWriter = flushWriter;

        if (namespaceMap != null) {
            namespaceMap.clear();
        }

        if (prefixMap != null) {
            prefixMap.clear();
        }

        depth = 0;
        localNamespacePos = 0;
        overwrittenNamespacePos = 0;
        inElement = false;
        writer = null;
        nextPrefix = 0;

        toWrite = null;
        elementName = null;
        elementNamespace = null;
        extraAttributes.delete(0, extraAttributes.length());

        setOutput(wr, generateXmlHeader);
    }

    public void init(Writer wr, boolean generateXmlHeader) throws IOException {
        init(wr, generateXmlHeader, true);
    }

    /**
     * Creates a new instance of XmlWriter
     */
    public XmlWriter() {
        init();
    }

    /**
     * Creates a new instance of XmlWriter
     */
    public XmlWriter(OutputStream os, boolean generateXmlHeader) throws IOException {
        init();
        setOutput(os, generateXmlHeader);
    }

    /**
     * Creates a new instance of XmlWriter
     */
    public XmlWriter(Writer wr, boolean generateXmlHeader) throws IOException {
        init();
        setOutput(wr, generateXmlHeader);
    }

    /**
     * The mapping is prefix to namespace and is loaded after setOutput, which clears the maps;
     * these bindings are used without any xmlns declaration being written.
     */
    public XmlWriter(OutputStream os, Map initialPrefixToNamespaceMapping) throws IOException {
        init();
        setOutput(os, false);
        fillInitialNamespaceMapping(initialPrefixToNamespaceMapping);
    }

    public XmlWriter(Writer wr, Map initialPrefixToNamespaceMapping) throws IOException {
        init();
        setOutput(wr, false);
        fillInitialNamespaceMapping(initialPrefixToNamespaceMapping);
    }


    /**
     * Specifies output of writer.
     */
    public void setOutput(OutputStream os, boolean generateXmlHeader) throws IOException {
        // Wraps the stream in an OutputStreamWriter with the encoding given by Constants.UTF_8.
        setOutput(new OutputStreamWriter(os, Constants.UTF_8), generateXmlHeader);
    }

    /**
     * Specifies output of writer.
     * But those writes have to be in UTF-8 encoding.
     */
    public void setOutput(Writer wr, boolean generateXmlHeader) throws IOException {
        writer = wr;
        depth = 0;
        inElement = false;

        nextPrefix = 0;
        namespaceMap.clear();
        prefixMap.clear();
        localNamespacePos = 0;
        overwrittenNamespacePos = 0;

        // The header names UTF-8, matching the encoding the writer is required to use.
        if (generateXmlHeader) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + '\n');
        }
    }

    /**
     * Takes a namespace to prefix map. With no bindings yet and no open start tag the pairs are
     * loaded silently; otherwise each namespace not already bound to the same prefix goes through
     * setPrefixForNamespace, which throws IllegalStateException if no start tag is open.
     */
    public void setNamespaceMap(Map definedNamespaces)
            throws IllegalStateException, IOException {
        if (namespaceMap.size() == 0 && !inElement) {
            for (Iterator i = definedNamespaces.entrySet().iterator();
                         i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                prefixMap.put((String) e.getValue(), (String) e.getKey());
                namespaceMap.put((String) e.getKey(), (String) e.getValue());
            }
        } else {
            for (Iterator i = definedNamespaces.entrySet().iterator();
                         i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();

                if (namespaceMap.containsKey(e.getKey())) {
                    if (!namespaceMap.get(e.getKey()).equals(e.getValue()))
                        setPrefixForNamespace((String) e.getValue(),
                                (String) e.getKey());
                } else {
                    setPrefixForNamespace((String) e.getValue(),
                            (String) e.getKey());
                }
            }
        }
    }

    /**
     * Same as setNamespaceMap, but keys are prefixes and values are namespaces.
     */
    public void setPrefixNamespaceMap(Map definedNamespaces)
            throws IllegalStateException, IOException {
        if (namespaceMap.size() == 0 && !inElement) {
            for (Iterator i = definedNamespaces.entrySet().iterator();
                         i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                namespaceMap.put((String) e.getValue(), (String) e.getKey());
                prefixMap.put((String) e.getKey(), (String) e.getValue());
            }
        } else {
            for (Iterator i = definedNamespaces.entrySet().iterator();
                         i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();

                if (namespaceMap.containsKey(e.getValue())) {
                    if (!namespaceMap.get(e.getValue()).equals(e.getKey()))
                        setPrefixForNamespace((String) e.getKey(),
                                (String) e.getValue());
                } else {
                    setPrefixForNamespace((String) e.getKey(),
                            (String) e.getValue());
                }
            }
        }
    }

    /**
     * Adds one namespace-prefix relation to the map of know relations. This relation will
     * not declared on output, because it is known to other side. Known relations should be transmitted
     * in some negotiation process.
     *
     * Do not use except when using negotiated known namespace-prefix relation.
     */
    public void addKnownPrefixForNamespace(String prefix, String namespace)
            throws IOException, IllegalStateException
    {
            // Not recorded in localNamespaces, so leave does not remove this binding.
            namespaceMap.put(namespace, prefix);
            prefixMap.put(prefix, namespace);
    }

    /**
     * Declare that prefix is for namespace.
     *
     * @param prefix  if null is used default namespace ("")
     * @throws IllegalStateException if element is not inside entered element
     */
    public void setPrefixForNamespace(String prefix, String namespace)
            throws IllegalStateException, IOException
    {
        if (prefix == null)
            prefix = "";

        if (inElement) {
            // Each call stores two entries; both arrays start at 8 and grow by 16, so lengths and
            // positions stay even and one free slot always means two.
            if (localNamespacePos >= localNamespaces.length) {
                localNamespaces = resizeStringArray(localNamespaces,
                        localNamespaces.length + 16);  //at the moment we need space for 2 strings!!!
            }

            if (overwrittenNamespacePos >= overwrittenNamespaces.length) {
                overwrittenNamespaces = resizeStringArray(overwrittenNamespaces,
                        overwrittenNamespaces.length + 16);
            }

            localNamespaces[localNamespacePos++] = prefix;
            localNamespaces[localNamespacePos++] = namespace;

            // Example: with n0 bound to urn:a, declaring n0 for urn:b saves the pair n0, urn:a
            // here and unbinds urn:a; leave later drops n0, urn:b and puts n0, urn:a back.
            if (prefixMap.containsKey(prefix)) {
                // remember overwritten for later restoration
                overwrittenNamespaces[overwrittenNamespacePos++] = prefix;
                overwrittenNamespaces[overwrittenNamespacePos++] = (String) prefixMap.get(prefix);

                namespaceMap.remove((String) prefixMap.get(prefix));
            }

            namespaceMap.put(namespace, prefix);
            prefixMap.put(prefix, namespace);

            // A prefix yields xmlns:prefix and the empty prefix a default xmlns declaration; the
            // namespace is escaped like attribute values.
            if (!prefix.equals("")) {
                extraAttributes.append(" xmlns:");
                extraAttributes.append(prefix);
                extraAttributes.append("=\"");

                normalize(namespace);
                extraAttributes.append(normalized_buffer,0,normalized_buffer_used);
                extraAttributes.append('"');
            } else {
                extraAttributes.append(" xmlns=\"");

                normalize(namespace);
                extraAttributes.append(normalized_buffer,0,normalized_buffer_used);
                extraAttributes.append('"');
            }
        } else {
            throw new IllegalStateException("Cannot declare namespace if not creating element");
        }
    }

    /**
     * Copies as many leading entries as fit into the new size.
     */
    private String[] resizeStringArray(String[] array, int newSize) {
        String[] newArr = new String[newSize];
        int oldSize = array.length;
        int copySize = oldSize;

        if (newSize < oldSize) {
            System.arraycopy(array, 0, newArr, 0, newSize);
        } else {
            System.arraycopy(array, 0, newArr, 0, oldSize);
        }

        return newArr;
    }

    //----------------------------------------------------------
    //functions to write to writer
    public void flush() throws IOException {
        // Closes an open start tag with >, so afterwards attributes are rejected and leave writes
        // a full end tag.
        if (inElement) {
            writeElementStart();
            writeElementAttributes();
            writer.write(">");
            inElement = false;
        }

        if (flushWriter)
            writer.flush();
    }

    public void enter(String namespace, String name)
            throws IOException, IllegalStateException  {
        if (name == null) {
            throw new RuntimeException("Element name cannot be null");
        }

        // Finishes the pending parent start tag, then closes it with > since a child follows.
        writeElementStart();
        writeElementAttributes();

        if (inElement) {
            writer.write(">");
        }

        // The new element's name is only stored here and written by the next call, so
        // setPrefixForNamespace right after enter can still choose the prefix used in its tag.
        inElement = true;
        depth++;

        // Growing by 4 element slots matches growing by 8 ints of the namespace stack, keeping
        // room for the same depth in all three arrays.
        if (depth == elementStack.length) {
            String[] oldES = elementStack;
            elementStack = new String[oldES.length + STACK_SIZE_INCREMENT];
            System.arraycopy(oldES, 0, elementStack, 0, oldES.length);

            String[] oldPS = prefixStack;
            prefixStack = new String[oldPS.length + STACK_SIZE_INCREMENT];
            System.arraycopy(oldPS, 0, prefixStack, 0, oldPS.length);

            int[] oldNS = namespaceStack;
            namespaceStack = new int[oldNS.length + NSR_STACK_INCREMENT];
            System.arraycopy(oldNS, 0, namespaceStack, 0, oldNS.length);
        }

        // Snapshot of the namespace positions that leave rolls back to.
        namespaceStack[depth * 2] = localNamespacePos;
        namespaceStack[depth * 2 + 1] = overwrittenNamespacePos;

        toWrite = null;
        elementName = name;
        elementNamespace = namespace;
    }


    /**
     * Writes attribute.
     *
     * @throws IllegalStateException if called when element is not entered.
     */
    public void writeAttribute(String namespace, String name,
            String value) throws IOException, IllegalStateException {
        // Writes a still pending <name so the attribute follows it; once the tag is closed the
        // call throws.
        writeElementStart();

        if (inElement) {
            if (namespace != null && !namespace.equals("")) {
                // allowDefault is false because a default namespace does not cover attributes; an
                // unbound namespace gets a generated prefix whose declaration is buffered and
                // written when the tag closes.
                String prefix = getPrefixForNamespace(namespace, false);
                writer.write(' ');

                if (!"".equals(prefix)) {
                    writer.write(prefix);
                    writer.write(':');
                }
            } else {
                writer.write(' ');
            }

            writer.write(name);
            writer.write("=\"");

            normalize(value);
            writer.write(normalized_buffer,0,normalized_buffer_used);
            writer.write('"');
        } else {
            throw new IllegalStateException("Not in element");
        }
    }

    public void writeXmlAttribute(String name,
            String value) throws IOException, IllegalStateException {
        writeElementStart();

        if (inElement) {
            // The xml prefix is bound by XML itself, so it is written without a lookup or
            // declaration.
            writer.write(" xml:");
            writer.write(name);
            writer.write("=\"");

            normalize(value);
            writer.write(normalized_buffer,0,normalized_buffer_used);
            writer.write('"');
        } else {
            throw new IllegalStateException("Not in element");
        }
    }

    /**
     * Convenience method to write an attribute whose value is a QName.
     */
    public void writeQNameAttr(String name, String namespace,
            String valueName, String valueNamespace) throws IOException {
        // Example: valueNamespace urn:a with no binding and no prefix generated yet yields n0, so
        // the value written is n0:valueName; an empty or null namespace leaves valueName bare.
        String prefix = (valueNamespace == null || valueNamespace.length() == 0)
                ? "" : getPrefixForNamespace(valueNamespace);

        if ("".equals(prefix)) {
            writeAttribute(namespace, name, valueName);
        } else {
            writeAttribute(namespace, name, (prefix + ":" + valueName));
        }
    }

    public void writeContent(String content)
            throws IOException {
        // Text ends the start tag; content is escaped so markup characters appear as entities.
        writeElementStart();
        writeElementAttributes();

        if (inElement) {
            writer.write(">");
            inElement = false;
        }

        normalize(content);
        writer.write(normalized_buffer, 0, normalized_buffer_used);
    }

    /**
     * Ends previously entered element.
     *
     * @throws IllegalStateException if it is not possible to end element
     */
    public void leave()
            throws IOException, IllegalStateException {
        writeElementStart();
        writeElementAttributes();

        // Still open means no child or text was written, so the element becomes empty with />.
        if (inElement) {
            writer.write("/>");
        } else {
            try {
                writer.write("</");

                // A missing name is logged with a stack trace from a freshly thrown exception, and
                // writing continues.
                if (elementStack[depth] == null) {
                    try { throw new RuntimeException(); } catch (RuntimeException e) {
                        cat.error("Null name at ", e); }
                }

                if (prefixStack[depth] != null) {
                    writer.write(prefixStack[depth]);
                    writer.write(':');
                }

                writer.write(elementStack[depth]);
                writer.write('>');
            } catch (ArrayIndexOutOfBoundsException e) {
                // An index outside the stacks is reported as IllegalStateException.
                throw new IllegalStateException("Not inside element, cannot leave");
            }
        }

        // bring namespace map to state before entering this element
        for(int i = namespaceStack[2*depth];i < localNamespacePos;i+=2) {
            // Bindings declared inside this element are removed first, so the restore loop below
            // can put back prefixes they overwrote without being undone.
            prefixMap.remove(localNamespaces[i]);
            namespaceMap.remove(localNamespaces[i+1]);
        }

        for(int i = namespaceStack[2*depth+1]; i < overwrittenNamespacePos; i+=2) {
            prefixMap.put(overwrittenNamespaces[i], overwrittenNamespaces[i+1]);
            namespaceMap.put(overwrittenNamespaces[i+1], overwrittenNamespaces[i]);
        }

        // Discards this element's recorded pairs so their slots are reused by the next sibling.
        localNamespacePos = namespaceStack[2*depth];
        overwrittenNamespacePos = namespaceStack[2*depth+1];

        inElement = false;
        depth--;
    }

    /**
     * Returns prefix for namespace. If namespace was not declared it will be declared with
     * now generated prefix that is returned.
     *
     * @throws IllegalStateException if used on namespace prefix of previously called
     *           entered element
     */
    public String getPrefixForNamespace(String namespace) throws IOException,
    IllegalStateException
    {
        // Passes allowDefault false, so a namespace bound only as default gets an additional
        // generated prefix.
        return getPrefixForNamespace(namespace, false);
    }

    /**
     * Precomputed names for the first ten generated prefixes.
     */
    static String[] nextPrefixTable = {"n0","n1","n2","n3","n4","n5","n6","n7","n8","n9"};
    /**
     * Returns prefix for namespace. If namespace was not declared it will be declared with now generated
     * prefix that is returned.
     *
     * @throws IllegalStateException if used on namespace prefix of previously called entered element
     */
    protected String getPrefixForNamespace(String namespace, boolean allowDefault)
        throws IOException,	IllegalStateException {
        String prefix = (String) namespaceMap.get(namespace);

        // An existing empty prefix is accepted only when allowDefault is true.
        if  ((prefix != null) && (!prefix.equals("") ||  allowDefault)) {
            return prefix;
        }

        // After the table the counter is written in hex: 10 gives na, 16 gives n10.
        if (nextPrefix < 10) {
            prefix = nextPrefixTable[nextPrefix];
        } else {
            prefix = "n" + Integer.toString( nextPrefix, 16 );
        }

        nextPrefix++;

        // Declares the new prefix on the open start tag, throwing IllegalStateException if none is
        // open; the counter is not reset until setOutput or init.
        setPrefixForNamespace(prefix, namespace);
        return prefix;
    }

    public Map getCurrentNamespaceMap() {
        // Returns a copy, namespace to prefix, so callers cannot change the writer's bindings.
        return (Map)namespaceMap.clone();
    }

    //----------------------------------------------------------
    //private helpers

    private void writeElementStart() throws IOException {
        // Only a pending element is written; later calls find elementName null and do nothing.
        if (elementName != null) {
            writer.write('<');

            if (elementNamespace != null && elementNamespace.length() > 0) {
                // Resolving the prefix may buffer an xmlns declaration, which
                // writeElementAttributes writes after the name.
                String prefix = getPrefixForNamespace(elementNamespace);

                if (!"".equals(prefix)) {
                    writer.write(prefix);
                    writer.write(':');
                    // Recorded per depth so leave repeats the same prefix in the end tag.
                    prefixStack[depth] = prefix;
                } else {
                    prefixStack[depth] = null;
                }
            } else {
                prefixStack[depth] = null;
            }

            writer.write(elementName);
            elementStack[depth] = elementName;

            if (toWrite != null) {
                writer.write(toWrite);
            }

            elementName = null;
        }
    }

    private void writeElementAttributes() throws IOException {
        // Nothing buffered means nothing to write; otherwise the buffer is copied out, written and
        // emptied for the next tag.
        int l = extraAttributes.length();

        if (l == 0)
            return;

        if (l > charArrayOfExtraAttributes.length)
            charArrayOfExtraAttributes = new char[l];

        extraAttributes.getChars(0,l,charArrayOfExtraAttributes,0);

        writer.write(charArrayOfExtraAttributes, 0, l);
        extraAttributes.delete(0,l);
    }

    /**
     * Returns true if the string contains a character that has to be escaped.
     */
    private static boolean needToNormalize(String s) {
        final int l = s.length();
        int i = 0;

        while (i < l) {
            final char c = s.charAt( i );

            // All four characters to escape lie below A, so higher characters skip the
            // comparisons.
            if (c < 'A') {
                if ((c == '<') || (c == '>') || (c == '&') || (c == '"')) {
                    return true; // found char
                }
            }

            i++;
        }

        return false; // nothing to normalize
    }

    /**
     * Builds an escaped copy, for example a<b becomes a&lt;b, then stores it in normalized_buffer.
     */
    private void normalizeByteByByte(String s) {
        // quick one byte at the time (TODO: find some more efficient way)
        StringBuffer sb = new StringBuffer();

        final int len = s.length();

        for (int i = 0; i < len; i++) {
            final char c = s.charAt(i);

            switch (c) {
                case '"':
                    sb.append("&quot;");
                    break;

                case '&':
                    sb.append("&amp;");
                    break;

                case '<':
                    sb.append("&lt;");
                    break;

                case '>':
                    sb.append("&gt;");
                    break;

                default:
                    sb.append(c);
                    break;
            }
        }

        copyChars(sb.toString());
    }

    private void copyChars(String s)  {
        // Result length; the buffer is grown when too small and reused otherwise, so its contents
        // last only until the next normalize.
        normalized_buffer_used = s.length();

        if (normalized_buffer_used > normalized_buffer.length)
            normalized_buffer = new char[normalized_buffer_used];

        s.getChars(0, normalized_buffer_used, normalized_buffer, 0);
    }

    /**
     * Output of normalize, valid in its first normalized_buffer_used characters; each caller
     * writes it out right after normalizing.
     */
    char[] normalized_buffer = new char[100];
    int normalized_buffer_used;

    private void normalize(String s) {
        // Strings of five or more characters are copied into the buffer and scanned there, and on
        // the first special character the whole string is escaped from the original; shorter
        // strings are checked with needToNormalize first.
        if (s.length() >= 5) {
            // copyChars
            copyChars(s);

            // normalizeChars
            for (int i = 0; i < normalized_buffer_used; i++) {
                switch( normalized_buffer[i]) {
                    case '<':
                    case '>':
                    case '&':
                    case '"':
                        normalizeByteByByte(s);
                        return;
                }
            }
        } else {
            if (needToNormalize(s)) {
                normalizeByteByByte(s);
            } else {
                copyChars(s);
            }
        }
    }

    /**
     * Keys are prefixes and values namespaces; bindings go straight into both maps with no
     * declaration written and no record for leave to undo.
     */
    public void fillInitialNamespaceMapping(Map mapping) {
        for(Iterator i = mapping.entrySet().iterator(); i.hasNext();) {
            Map.Entry value = (Map.Entry)i.next();
            final String prefix = (String) value.getKey();
            final String namespace = (String) value.getValue();

            prefixMap.put(prefix, namespace);
            namespaceMap.put(namespace, prefix);
        }
    }

    /**
     * Logger used by leave to report a missing element name.
     */
    private final static Category cat = Category.getCategory("com.garnetor.xml.XmlWriter");
}
