/*
 * Records written XML tokens in memory and replays them through the Tokenizer interface. The
 * writing side appends a state code per token to states, a StartElementHolder per start tag to
 * elements and each text to contentArray. It tracks namespace scopes with prefixMap, namespaceMap
 * and two stacks. The reading side walks the same arrays with its own cursors and rebuilds prefix
 * scopes in rPrefixMap from each holder's declarations. Reading expects writing to be complete,
 * since next() fails when it runs out of states before the document end code; both sides keep
 * parent positions in each holder so that leaving an element restores the enclosing namespace
 * scope.
 */
package org.garnetor.xml;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * In-memory TokenWriter whose written tokens can be read back through the Tokenizer interface.
 */
public class XMLWriterReader implements Tokenizer, TokenWriter {

    /**
     * Stack sizes are counted in pairs, because the arrays hold prefix and namespace in adjacent
     * cells, hence the doubling in the constructor.
     */
    private static final int INITIAL_NSR_STACK_SIZE = 8; // TODO: tune
    private static final int NSR_STACK_INCREMENT = 8; // TODO: tune

    /**
     * Text of every writeContent call in order; the reader's rCurrentContentPos indexes it.
     */
    private StringArray contentArray;
    /**
     * One holder per enter call in document order, so the reader finds start tags by a sequential
     * index.
     */
    private StartElementArray elements;
    private IntArray states; // 1 document end, 2 start tag, 3 end tag, 4 content

    public XMLWriterReader() {
        contentArray = new StringArray();
        elements = new StartElementArray();
        states = new IntArray();
        nextPrefix = 0;
        // -1 means no element has been opened yet; later -2 means the top-level element is closed.
        currentElementPos = -1;
        inElement = false;
        localNamespaces = new String[INITIAL_NSR_STACK_SIZE * 2];
        localNamespacesPos = 0;
        overwrittenNamespaces = new String[INITIAL_NSR_STACK_SIZE * 2];
        overwrittenNamespacesPos = 0;

        // Reader cursors start before any token; rCurrentContentPos is incremented before each
        // content read, so -1 makes the first content index 0.
        rCurrentState = 0;
        rCurrentStatePos = 0;
        rCurrentElementPos = -1;
        rCurrentContentPos = -1;

        rNextElementPos = 0;
        reportedEnd = false;
        rLocalNamespaces = new String[INITIAL_NSR_STACK_SIZE * 2];
        rLocalNamespacesPos = 0;
        rOverwrittenNamespaces = new String[INITIAL_NSR_STACK_SIZE * 2];
        rOverwrittenNamespacesPos = 0;
    }

    // -- Methods from TokenWriter
    public void flush() {
        // do nothing at all
    }

    /**
     * Pushes a new element, recording its parent and the current heights of both namespace stacks
     * so that leave() can pop back to them. A second element after the top-level one has closed is
     * rejected.
     */
    public void enter(String namespace, String name) {
        // -2 marks that the top level element is already closed
        if (currentElementPos == -2) {
            throw new IllegalStateException("Cannot create new element, top level element is already closed");
        }
        // Opens the start tag for attributes and namespace declarations until content is written
        // or the element is left.
        inElement = true;
        StartElementHolder el = new StartElementHolder(name, namespace);
        el.parentElementPos = currentElementPos;
        el.parentNSStackPos[0] = localNamespacesPos;
        el.parentNSStackPos[1] = overwrittenNamespacesPos;
        elements.add(el);
        currentElementPos = elements.getLength() - 1;
        states.add(2);
    }

    /**
     * A namespaced attribute gets its prefix from getPrefixForNamespace, which may declare a fresh
     * nsN prefix on the current element.
     */
    public void writeAttribute(String namespace, String name, String value) throws IllegalStateException {
        if (!inElement) throw new IllegalStateException("Not in element");
        String prefix;
        if (namespace != null) prefix = getPrefixForNamespace(namespace);
        else prefix = null;
        StartElementHolder el = elements.get(currentElementPos);
        el.addAttribute(name, namespace, prefix, value);
    }

    public void writeXmlAttribute(String name, String value) throws IllegalStateException {
        if (!inElement) throw new IllegalStateException("Not in element");
        StartElementHolder el = elements.get(currentElementPos);
        // Attributes in the xml namespace use the fixed prefix xml and are not declared.
        el.addAttribute(name, null, "xml", value);
    }

    public void writeContent(String content) throws IOException, IllegalStateException {
        // Requires an open element: both -1 (none yet) and -2 (top-level closed) fail.
        if (currentElementPos < 0) throw new IllegalStateException("Not in element");
        // Content ends the start tag, so later attributes or namespaced lookups that need a
        // declaration throw.
        inElement = false;
        contentArray.add(content);
        states.add(4);
    }

    public void leave() throws IOException, IllegalStateException {
        if (currentElementPos == -2) {
            throw new IllegalStateException("Already left top level element");
        }
        states.add(3);
        // inElement is set temporarily so that getPrefixForNamespace can still declare a prefix
        // for this element's namespace. The declaration lands in this element's holder, from which
        // the reader reports it at the start tag.
        inElement = true;
        StartElementHolder el = elements.get(currentElementPos);
        if (el.namespace != null && el.namespace.length() > 0) getPrefixForNamespace(el.namespace);
        currentElementPos = el.parentElementPos;
        // After the top-level element is left, -2 makes later enter, writeContent and leave calls
        // throw.
        if (currentElementPos == -1) currentElementPos = -2;
        // Drops this element's declarations first, then restores the bindings it overwrote; the
        // reverse order would delete restored bindings for prefixes declared again here. Example:
        // parent binds a to X and child rebinds a to Y; removal drops a, and the restore puts a
        // back to X.
        for (int i = el.parentNSStackPos[0]; i < localNamespacesPos; i += 2) {
            prefixMap.remove(localNamespaces[i]);
            namespaceMap.remove(localNamespaces[i + 1]);
        }
        localNamespacesPos = el.parentNSStackPos[0];
        for (int i = el.parentNSStackPos[1]; i < overwrittenNamespacesPos; i += 2) {
            prefixMap.put(overwrittenNamespaces[i], overwrittenNamespaces[i + 1]);
            namespaceMap.put(overwrittenNamespaces[i + 1], overwrittenNamespaces[i]);
        }
        overwrittenNamespacesPos = el.parentNSStackPos[1];
        inElement = false;
        // The top-level end tag is followed by document end code 1, which next() reports as the
        // end of the document.
        if (el.parentElementPos == -1) {
            states.add(1);
            if (localNamespacesPos != 0 || overwrittenNamespacesPos != 0) {
                return;
            }
        }
    }

    /**
     * Reuses the prefix already mapped to the namespace unless it is the empty default prefix;
     * otherwise it declares "ns" plus a counter, e.g. ns0 then ns1. The counter is only reset by
     * the constructor, so generated prefixes are unique within one instance.
     */
    public String getPrefixForNamespace(String namespace) throws IllegalStateException {
        String prefix = (String) namespaceMap.get(namespace);
        if (prefix != null && !"".equals(prefix)) return prefix;
        prefix = "ns" + nextPrefix++;
        setPrefixForNamespace(prefix, namespace);
        return prefix;
    }

    public void setPrefixForNamespace(String prefix, String namespace) throws IllegalStateException {
        // Declarations are only accepted while a start tag is open; a null prefix is stored as the
        // empty default prefix.
        if (!inElement) throw new IllegalStateException("Not in element");
        if (prefix == null) prefix = "";
        // Positions stay even and lengths are multiples of two, so checking pos >= length leaves
        // room for the two cells pushed below.
        if (localNamespacesPos >= localNamespaces.length) {
            localNamespaces = resizeStringArray(localNamespaces, localNamespaces.length + NSR_STACK_INCREMENT * 2);
        }
        if (overwrittenNamespacesPos >= overwrittenNamespaces.length) {
            overwrittenNamespaces = resizeStringArray(overwrittenNamespaces, overwrittenNamespaces.length + NSR_STACK_INCREMENT * 2);
        }
        localNamespaces[localNamespacesPos++] = prefix;
        localNamespaces[localNamespacesPos++] = namespace;
        // When the prefix is already bound, its old namespace is saved for leave() to restore, and
        // its reverse entry is removed so that the old namespace no longer resolves to this
        // prefix.
        if (prefixMap.containsKey(prefix)) {
            overwrittenNamespaces[overwrittenNamespacesPos++] = prefix;
            overwrittenNamespaces[overwrittenNamespacesPos++] = (String) prefixMap.get(prefix);
            namespaceMap.remove(prefixMap.get(prefix));
        }
        prefixMap.put(prefix, namespace);
        namespaceMap.put(namespace, prefix);
        // The declaration is also stored on the current element's holder, which is what the reader
        // replays.
        StartElementHolder el = elements.get(currentElementPos);
        el.addNamespace(prefix, namespace);
    }

    // ---- End from TokenWriter

    // ---- Methods from Tokenizer

    public String getLocalName() throws TokenizerException {
        if (rCurrentState != 2 && rCurrentState != 3) {
            throw new TokenizerException("Must be in START_TOKEN or END_TOKEN state");
        }
        return elements.get(rCurrentElementPos).localname;
    }

    public String getNamespace() throws TokenizerException {
        if (rCurrentState != 2 && rCurrentState != 3) {
            throw new TokenizerException("Must be in START_TOKEN or END_TOKEN state");
        }
        return elements.get(rCurrentElementPos).namespace;
    }

    public String getNamespaceForPrefix(String prefix) {
        return (String) rPrefixMap.get(prefix);
    }

    /**
     * Accepts {uri}local through QName.valueOf, or prefix:local resolved against the reader's
     * current scope; e.g. ns0:item with ns0 bound to urn:a gives {urn:a}item. Without a colon, the
     * binding of the empty default prefix is used, and that URI may be null.
     */
    public QName parseQName(String qName) {
        if (qName == null || "".equals(qName)) {
            return null;
        }

        if (qName.charAt(0) == '{') {
            return QName.valueOf(qName);
        } else {
            int index = qName.indexOf(":");
            QName retval;
            if (index != -1) {
                String localName = qName.substring(index + 1, qName.length());
                String prefix = qName.substring(0, index);

                String uri = (String) rPrefixMap.get(prefix);
                if (uri == null) {
                    throw new RuntimeException("Unknown prefix " + prefix);
                }
                retval = new QName(uri, localName);
            } else {
                String uri = (String) rPrefixMap.get("");
                retval = new QName(uri, qName);
            }
            return retval;
        }
    }

    /**
     * Advances one recorded state and moves the reader's element, content and namespace cursors to
     * match it.
     */
    public byte next() throws TokenizerException, IOException {
        if (reportedEnd) {
            throw new TokenizerException("Already at the end of document");
        }
        // Running out of states before code 1 means either nothing was written or the writer has
        // not closed all its elements.
        if (states.getLength() == rCurrentStatePos) {
            if (rCurrentStatePos == 0) {
                throw new TokenizerException("Empty document");
            }
            StartElementHolder el = elements.get(currentElementPos);
            throw new TokenizerException("Missing end of [" + el.namespace + ":" + el.localname + "] element");
        }
        rCurrentState = (byte) states.get(rCurrentStatePos++);
        switch (rCurrentState) {
            case 1: // document end
                reportedEnd = true;
                break;
            case 2: { // start tag
                // Start tags are consumed in the order they were entered, so rNextElementPos
                // simply counts up.
                StartElementHolder el = elements.get(rNextElementPos);
                el.rParentElementPos = rCurrentElementPos;
                rCurrentElementPos = rNextElementPos;
                rNextElementPos++;
                // Saves the stack heights so that the matching end tag can pop this element's
                // scope.
                el.rParentNSStackPos[0] = rLocalNamespacesPos;
                el.rParentNSStackPos[1] = rOverwrittenNamespacesPos;
                // namespacesCount counts cells, two per declaration, so this check makes room for
                // every pair pushed below; growth is at least 16 cells.
                if (rLocalNamespaces.length < rLocalNamespacesPos + el.namespacesCount) {
                    int max;
                    if (el.namespacesCount > 16) max = el.namespacesCount; else max = 16;
                    rLocalNamespaces = resizeStringArray(rLocalNamespaces, rLocalNamespaces.length + max);
                }
                for (int i = 0; i < el.namespacesCount; i += 2) {
                    String prefix = el.definedNamespaces[i];
                    // An existing binding for the prefix is saved before it is replaced, mirroring
                    // setPrefixForNamespace on the writing side.
                    if (rPrefixMap.containsKey(prefix)) {
                        if (rOverwrittenNamespacesPos >= rOverwrittenNamespaces.length) {
                            rOverwrittenNamespaces = resizeStringArray(rOverwrittenNamespaces, rOverwrittenNamespaces.length + 16);
                        }
                        String uri = (String) rPrefixMap.get(prefix);
                        rOverwrittenNamespaces[rOverwrittenNamespacesPos++] = prefix;
                        rOverwrittenNamespaces[rOverwrittenNamespacesPos++] = uri;
                    }
                    rLocalNamespaces[rLocalNamespacesPos++] = prefix;
                    rLocalNamespaces[rLocalNamespacesPos++] = el.definedNamespaces[i + 1];
                    rPrefixMap.put(prefix, el.definedNamespaces[i + 1]);
                }
                break;
            }
            case 3: { // end tag
                StartElementHolder el = elements.get(rCurrentElementPos);
                rCurrentElementPos = el.rParentElementPos;
                // Uses the same pop order as leave(): drop this element's prefixes, then restore
                // the shadowed ones.
                for (int i = el.rParentNSStackPos[0]; i < rLocalNamespacesPos; i += 2) {
                    rPrefixMap.remove(rLocalNamespaces[i]);
                }
                rLocalNamespacesPos = el.rParentNSStackPos[0];
                for (int i = el.rParentNSStackPos[1]; i < rOverwrittenNamespacesPos; i += 2) {
                    rPrefixMap.put(rOverwrittenNamespaces[i], rOverwrittenNamespaces[i + 1]);
                }
                rOverwrittenNamespacesPos = el.rParentNSStackPos[1];
                // The name is kept here because rCurrentElementPos has already moved to the
                // parent.
                rEndElementName = el.localname;
                rEndElementNamespace = el.namespace;
                break;
            }
            case 4: // content
                // Contents are stored in writing order, so one increment per content state keeps
                // the index aligned.
                rCurrentContentPos++;
                break;
        }
        return rCurrentState;
    }

    public byte currentState() {
        return rCurrentState;
    }

    public String readContent() throws TokenizerException {
        if (rCurrentState != 4) {
            throw new TokenizerException("Not in CONTENT state");
        }
        return contentArray.get(rCurrentContentPos);
    }

    /**
     * For a start tag, fills the token's name and namespace and copies each attribute field by
     * field into the entries of token.attArr after ensureCapacity. For an end tag, only the type
     * and the saved end name are set; any other state throws.
     */
    public void readToken(Token token) throws TokenizerException {
        if (rCurrentState == 2) {
            StartElementHolder el = elements.get(rCurrentElementPos);
            token.localName = el.localname;
            token.uri = el.namespace;
            token.type = 2;
            token.ensureCapacity(el.attributesCount);
            token.attEnd = el.attributesCount;
            for (int i = 0; i < el.attributesCount; i++) {
                Attribute att = token.attArr[i];
                Attribute attS = el.attributes[i];
                att.localName = attS.localName;
                att.prefix = attS.prefix;
                att.qName = attS.qName;
                att.uri = attS.uri;
                att.value = attS.value;
            }
            return;
        } else if (rCurrentState == 3) {
            token.type = 3;
            token.localName = rEndElementName;
            token.uri = rEndElementNamespace;
        } else {
            throw new TokenizerException("Invalid state");
        }
    }

    /**
     * Empty content counts as whitespace because the loop finds no other character; only space,
     * LF, tab and CR qualify.
     */
    public boolean whitespaceContent() throws TokenizerException {
        if (rCurrentState != 4) {
            throw new TokenizerException("Not in CONTENT state");
        }
        char[] content = contentArray.get(rCurrentContentPos).toCharArray();
        for (int i = 0; i < content.length; i++) {
            if (!isS(content[i])) {
                return false;
            }
        }
        return true;
    }

    private boolean isS(char ch) {
        return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r';
    }

    /**
     * Read-only view backed by rPrefixMap, so it changes as next() enters and leaves scopes.
     */
    public Map getCurrentPrefixMap() {
        return Collections.unmodifiableMap(rPrefixMap);
    }

    /**
     * Appends the current element's declarations after the stack's used entries and returns how
     * many were added; e.g. namespacesCount 4 adds two pairs, and a null stack adds none.
     */
    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack prefixes) {
        if (prefixes == null) return 0;
        int added = 0;
        StartElementHolder el = elements.get(rCurrentElementPos);
        added = el.namespacesCount / 2;
        prefixes.enlarge(prefixes.used + added);
        for (int i = 0; i < added; i++) {
            prefixes.prefixes[prefixes.used + i] = el.definedNamespaces[i * 2];
            prefixes.prefixValues[prefixes.used + i] = el.definedNamespaces[i * 2 + 1];
        }
        prefixes.used += added;
        return added;
    }

    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        throw new UnsupportedOperationException("not supported");
    }

    // ---- End from Tokenizer

    int nextPrefix;
    /**
     * True while the current start tag may still take attributes and namespace declarations.
     */
    boolean inElement;
    int currentElementPos;
    /**
     * Writer stack of prefix and namespace pairs declared in open elements; localNamespacesPos is
     * the next free cell.
     */
    String[] localNamespaces;
    int localNamespacesPos;
    /**
     * Bindings replaced by nested declarations, stored as prefix and old namespace pairs and
     * restored by leave().
     */
    String[] overwrittenNamespaces;
    int overwrittenNamespacesPos;
    /**
     * namespaceMap maps namespace to prefix and prefixMap maps prefix to namespace; both describe
     * the writer's current scope.
     */
    public Map namespaceMap = new HashMap();
    public Map prefixMap = new HashMap();

    /**
     * Last state returned by next(), using the same codes as states; 0 before the first call.
     */
    private byte rCurrentState;
    private int rCurrentStatePos;
    private int rCurrentElementPos;
    private int rCurrentContentPos;
    private int rNextElementPos;
    private boolean reportedEnd;
    private String[] rLocalNamespaces;
    int rLocalNamespacesPos;
    private String[] rOverwrittenNamespaces;
    int rOverwrittenNamespacesPos;
    /**
     * Prefix-to-namespace map for the reader's current scope, rebuilt from the holders during
     * next().
     */
    private Map rPrefixMap = new HashMap();
    private String rEndElementName;
    private String rEndElementNamespace;

    /**
     * Returns a new array of newSize holding the first min(old, new) entries.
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
}
