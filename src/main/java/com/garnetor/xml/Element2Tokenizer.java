/*
 * Turns a DOM Element subtree into a stream of tokenizer events, walking child nodes depth-first
 * and starting on the element's own start event. The constructor seeds prefixMap with the
 * namespace declarations in scope from the element and its ancestors. next() then moves one node
 * at a time, keeping a stack of child indexes and of positions into two declaration logs, so each
 * element's xmlns attributes are added on entry and undone on exit. Element and attribute names
 * resolve against prefixMap as it stands at that moment. After the root's end element, one
 * end-of-document event is returned and any later next() throws.
 */
package com.garnetor.xml;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

// Token states: 1 end of document, 2 start element, 3 end element, 4 characters
public class Element2Tokenizer implements Tokenizer {
    /**
     * Capacity counted in prefix/URI pairs; the arrays hold two slots per pair.
     */
    private static final int NSR_INITIAL_SIZE = 8;
    private static final int NSR_INCREMENT = 8;
    private static final int STACK_INITIAL_SIZE = 8;
    private static final int STACK_INCREMENT = 4;
    /**
     * Element whose children are being walked; right after a start event it is the element just
     * entered.
     */
    private Element currentElement;
    /**
     * Child index within currentElement; -1 after entering an element so the next increment
     * reaches child 0.
     */
    private int currentNode = -1;
    /**
     * Child index of each open ancestor, restored when its element closes.
     */
    private int[] nodeStack;
    /**
     * Two slots per depth: localNamespacesPos and overwrittenNamespacesPos saved on entry.
     */
    private int[] nsPosStack;
    /**
     * Elements entered below the root; -1 once the root's end element has been returned.
     */
    private int depth;
    private byte state;
    private String localName;
    private String uri;
    private String prefix;
    /**
     * Bindings in the current scope; the default namespace is keyed by the empty string.
     */
    private Map prefixMap = new HashMap(11, 0.75f);
    /**
     * Log of prefix/URI pairs declared in open scopes, two slots per pair.
     */
    private String[] localNamespaces;
    private int localNamespacesPos;
    /**
     * Log of prefix/earlier-URI pairs that inner declarations replaced.
     */
    private String[] overwrittenNamespaces;
    private int overwrittenNamespacesPos;
    private boolean reportedEndOfDocument;

    public Element2Tokenizer(Element element) {
        if (element == null)
            throw new IllegalArgumentException("Element cannot be null");

        currentElement = element;
        // DOM normalize merges adjacent text nodes and drops empty ones, so one text run gives one
        // characters event.
        currentElement.normalize(); // Just to make sure
        // The walk begins on the root's start element, so the first next() moves to its first
        // child.
        state = 2;


        // Save initial namespace declarations
        localNamespaces = new String[NSR_INITIAL_SIZE * 2];
        overwrittenNamespaces = new String[NSR_INITIAL_SIZE * 2];
        nodeStack = new int[STACK_INITIAL_SIZE];
        nsPosStack = new int[STACK_INITIAL_SIZE];
        Node e = currentElement;
        // Walking outward keeps only the first binding seen for each prefix, so the nearest
        // declaration wins, e.g. xmlns:a on the element hides xmlns:a on its parent.
        while (e != null && e.getNodeType() != Node.DOCUMENT_NODE) {
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node att = attrs.item(i);
                String name = att.getNodeName();
                if (name.startsWith("xmlns:")) {
                    String prefix = name.substring(name.indexOf(":") + 1);
                    String uri = att.getNodeValue();
                    if (!prefixMap.containsKey(prefix)) {
                        prefixMap.put(prefix, uri);
                        // The array length stays even and grows by 16 slots, so one check before
                        // the first slot leaves room for the second.
                        if (localNamespacesPos >= localNamespaces.length)
                            localNamespaces = resizeStringArray(localNamespaces, localNamespaces.length + NSR_INCREMENT * 2);
                        localNamespaces[localNamespacesPos++] = prefix;
                        localNamespaces[localNamespacesPos++] = uri;
                    }
                } else if ("xmlns".equals(name)) {
                    if (!prefixMap.containsKey("")) {
                        String uri = att.getNodeValue();
                        prefixMap.put("", uri);
                        if (localNamespacesPos >= localNamespaces.length)
                            localNamespaces = resizeStringArray(localNamespaces, localNamespaces.length + NSR_INCREMENT * 2);
                        localNamespaces[localNamespacesPos++] = "";
                        localNamespaces[localNamespacesPos++] = uri;
                    }
                }
            }

            e = e.getParentNode();
        }
        // The name resolves in the scope just built.
        setElementName(currentElement.getNodeName());
    }

    public String getLocalName() throws TokenizerException {
        if (state != 2
            && state != 3)
            throw new TokenizerException("No current element");
        return localName;
    }

    public String getNamespace() throws TokenizerException {
        if (state != 2
            && state != 3)
            throw new TokenizerException("No current element");
        return uri;
    }

    public String getNamespaceForPrefix(String prefix) {
        // A null prefix means the default namespace, stored under the empty string.
        if (prefix == null)
            prefix = "";
        return (String) prefixMap.get(prefix);
    }

    public javax.xml.namespace.QName parseQName(String qName) {
        // Null or empty names give null; a leading '{' is {uri}local form.
        if ((qName == null) || ("".equals(qName)))
            return null;
        if (qName.charAt(0) == '{')
            return javax.xml.namespace.QName.valueOf(qName);
        QName retval;
        int pos = qName.indexOf(":");
        if (pos != -1) { // has namespace
            String prefix = qName.substring(0, pos);
            String localName = qName.substring(pos + 1, qName.length());
            String uri = (String) prefixMap.get(prefix);
            // Unbound prefixes are rejected, while an unprefixed name takes the default namespace,
            // which may be null.
            if (uri == null)
                throw new RuntimeException("Unknown prefix " + prefix);
            retval = new QName(uri, localName);
        } else {
            String uri = (String) prefixMap.get("");
            retval = new QName(uri, qName);
        }
        return retval;
    }

    public byte next() throws TokenizerException, IOException {
        // After the root closes, exactly one more call returns end of document (1); calls after
        // that throw.
        if (reportedEndOfDocument)
            throw new TokenizerException("Already at the end of document");
        if (depth == -1) {
            state = 1;
            reportedEndOfDocument = true;
            return state;
        }

        // Advance to the next sibling; stepping past the last child means the current element
        // closes.
        currentNode++;
        if (currentNode == currentElement.getChildNodes().getLength()) {
            state = 3;
            // The name is resolved before the element's declarations are undone, so the end event
            // carries the same namespace as its start event.
            setElementName(currentElement.getNodeName());
            // pop element
            depth--;
            if (depth == -1) { // top Element
                return state;
            }
            currentElement = (Element) currentElement.getParentNode();
            // Resume the parent at the child index saved when this element was entered.
            currentNode = nodeStack[depth];

            // Removes what was declared inside the closed element, then restores the bindings it
            // overwrote; restoring after removing leaves the outer values in place.
            for (int i = nsPosStack[2 * depth]; i < localNamespacesPos; i++)
                prefixMap.remove(localNamespaces[i]);
            localNamespacesPos = nsPosStack[2 * depth];
            for (int i = nsPosStack[2 * depth + 1]; i < overwrittenNamespacesPos; i += 2)
                prefixMap.put(overwrittenNamespaces[i],
                              overwrittenNamespaces[i + 1]);
            overwrittenNamespacesPos = nsPosStack[2 * depth + 1];

        } else {
            Node n = currentElement.getChildNodes().item(currentNode);
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    state = 2;
                    // Push: nodeStack grows by 4 when depth reaches its length, and nsPosStack by
                    // 8 when 2*depth reaches its length, e.g. at depth 4 with the initial 8 slots
                    // it grows to 16.
                    Element e = (Element) n;

                    // adjust stack size and push
                    if (depth == nodeStack.length)
                        nodeStack = resizeIntArray(nodeStack, nodeStack.length + STACK_INCREMENT);
                    if (depth * 2 == nsPosStack.length)
                        nsPosStack = resizeIntArray(nsPosStack, nsPosStack.length + STACK_INCREMENT * 2);

                    nodeStack[depth] = currentNode;
                    nsPosStack[2 * depth] = localNamespacesPos;
                    nsPosStack[2 * depth + 1] = overwrittenNamespacesPos;

                    // go down
                    currentNode = -1;
                    // With currentNode at -1, the first next() inside the new element lands on
                    // child 0.
                    currentElement = e;

                    //find namespace declarations
                    NamedNodeMap attrs = e.getAttributes();
                    for (int i = 0; i < attrs.getLength(); i++) {
                        Node att = attrs.item(i);
                        String name = att.getNodeName();
                        if (name.startsWith("xmlns:")) { // declaration with prefix
                            String prefix = name.substring(name.indexOf(":") + 1);
                            String uri = att.getNodeValue();
                            // Overwritten bindings are logged so the pop in next() can bring them
                            // back.
                            if (prefixMap.containsKey(prefix)) { // overwrite
                                // save the old versions
                                if (overwrittenNamespacesPos >= overwrittenNamespaces.length)
                                    overwrittenNamespaces = resizeStringArray(overwrittenNamespaces, overwrittenNamespaces.length + NSR_INCREMENT * 2);
                                overwrittenNamespaces[overwrittenNamespacesPos++] = prefix;
                                overwrittenNamespaces[overwrittenNamespacesPos++] = (String) prefixMap.get(prefix);
                            }
                            prefixMap.put(prefix, uri);
                            if (localNamespacesPos >= localNamespaces.length)
                                localNamespaces = resizeStringArray(localNamespaces, localNamespaces.length + NSR_INCREMENT * 2);
                            localNamespaces[localNamespacesPos++] = prefix;
                            localNamespaces[localNamespacesPos++] = uri;
                        } else if ("xmlns".equals(name)) {
                            if (prefixMap.containsKey("")) { // overwrite
                                // save the old versions
                                if (overwrittenNamespacesPos >= overwrittenNamespaces.length)
                                    overwrittenNamespaces = resizeStringArray(overwrittenNamespaces, overwrittenNamespaces.length + NSR_INCREMENT * 2);
                                overwrittenNamespaces[overwrittenNamespacesPos++] = "";
                                overwrittenNamespaces[overwrittenNamespacesPos++] = (String) prefixMap.get("");
                            }
                            String uri = att.getNodeValue();
                            prefixMap.put("", uri);
                            if (localNamespacesPos >= localNamespaces.length)
                                localNamespaces = resizeStringArray(localNamespaces, localNamespaces.length + NSR_INCREMENT * 2);
                            localNamespaces[localNamespacesPos++] = "";
                            localNamespaces[localNamespacesPos++] = uri;
                        }
                    }

                    // Resolved after the element's own declarations are added, so an xmlns on an
                    // element applies to its own name.
                    setElementName(e.getNodeName());
                    depth++;
                    break;
                // CDATA sections are reported as characters, like text.
                case Node.CDATA_SECTION_NODE:
                case Node.TEXT_NODE:
                    state = 4;
                    break;
                default:
                    // Other node types, such as comments, are skipped by advancing again; the
                    // recursive call sets state, which this call then returns.
                    next();
                    break;
            }
        }
        return state;
    }

    public byte currentState() {
        return state;
    }

    public String readContent() throws TokenizerException {
        if (state != 4)
            throw new TokenizerException("No content available");
        // Text of the current child node.
        return currentElement.getChildNodes().item(currentNode).getNodeValue();
    }

    public void readToken(Token stoken) throws TokenizerException, IOException {

        // On a start event currentElement is the element just entered, so its attributes are
        // copied, each resolved by fillAttr.
        if (state == 2) {
            stoken.localName = localName;
            stoken.uri = uri;
            stoken.type = 2;
            NamedNodeMap attrs = currentElement.getAttributes();
            int count = attrs.getLength();
            stoken.ensureCapacity(count);
            stoken.attEnd = count;
            for (int i = 0; i < count; i++)
                fillAttr(stoken.attArr[i], (Attr) attrs.item(i));
        } else if (state == 3) {
            stoken.localName = localName;
            stoken.uri = uri;
            stoken.type = 3;
        } else
            throw new TokenizerException("No token available");
    }


    private void fillAttr(Attribute dst, Attr src) {
        final String name = src.getName();
        dst.qName = name;
        dst.value = src.getValue();
        int collonPos = name.indexOf(":");
        // A prefixed attribute takes its namespace from prefixMap; an unprefixed one gets none,
        // since the default namespace does not apply to attributes.
        if (collonPos != -1) {
            dst.localName = name.substring(collonPos + 1);
            String prefix = name.substring(0, collonPos);
            dst.uri = (String) prefixMap.get(prefix);
            dst.prefix = prefix;
        } else {
            dst.uri = null;
            dst.localName = name;
        }
    }

    public boolean whitespaceContent() throws TokenizerException {
        if (state != 4)
            throw new TokenizerException("No content available");
        String value = currentElement.getChildNodes().item(currentNode).getNodeValue();
        // Only space, newline, tab and carriage return count; empty text returns true.
        char[] content = value.toCharArray();
        for (int i = 0; i < content.length; i++)
            if (!isS(content[i]))
                return false;
        return true;
    }

    public Map getCurrentPrefixMap() {
        // A read-only view that still reflects later scope changes as the walk moves.
        return Collections.unmodifiableMap(prefixMap);
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        if (prefixes == null)
            return 0;

        // Adds only prefixes not yet bound here and logs them in localNamespaces; returns the
        // number added, 0 for a null stack.
        int added = 0;
        for (int i = 0; i < prefixes.used; i++)
            if (!prefixMap.containsKey(prefixes.prefixes[i])) {
                prefixMap.put(prefixes.prefixes[i],
                              prefixes.prefixValues[i]);
                added++;
                if (localNamespacesPos >= localNamespaces.length)
                    localNamespaces = resizeStringArray(localNamespaces, localNamespaces.length + NSR_INCREMENT * 2);
                localNamespaces[localNamespacesPos++] = prefixes.prefixes[i];
                localNamespaces[localNamespacesPos++] = prefixes.prefixValues[i];
            }

        return added;
    }

    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        throw new UnsupportedOperationException("not supported");
    }

    private boolean isS(char ch) {
        return (ch == ' ' ||
                ch == '\n' ||
                ch == '\t' ||
                ch == '\r');
    }

    private String[] resizeStringArray(String[] array, int newSize) {
        String[] newArr = new String[newSize];
        int oldSize = array.length;
        // Copies as many elements as fit in the new size.
        int copySize = oldSize;
        if (newSize < oldSize)
            System.arraycopy(array, 0, newArr, 0, newSize);
        else
            System.arraycopy(array, 0, newArr, 0, oldSize);
        return newArr;
    }

    private int[] resizeIntArray(int[] array, int newSize) {
        int[] newArr = new int[newSize];
        int oldSize = array.length;
        int copySize = oldSize;
        if (newSize < oldSize)
            System.arraycopy(array, 0, newArr, 0, newSize);
        else
            System.arraycopy(array, 0, newArr, 0, oldSize);
        return newArr;
    }

    private void setElementName(String name) {
        // A null or empty name leaves the previous name fields unchanged.
        if ((name == null) || ("".equals(name)))
            return;

        int collonPos = name.indexOf(":");
        if (collonPos != -1) {
            localName = name.substring(collonPos + 1);
            prefix = name.substring(0, collonPos);
            uri = (String) prefixMap.get(prefix);
        } else {
            // Unprefixed element names take the default namespace binding.
            localName = name;
            prefix = null;
            uri = (String) prefixMap.get("");
        }
    }
}
