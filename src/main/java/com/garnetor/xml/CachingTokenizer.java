/*
 * Wraps a Tokenizer positioned on an element (or on a characters event) so that element's subtree
 * can be read live or from a buffer. Until fillCache runs, queries go to the wrapped tokenizer,
 * while next() tracks element depth and records each element's newly declared prefixes in
 * cachedPrefixes. When the matching end element is reached, the wrapper detaches. fillCache
 * instead reads the rest of the subtree into a list of Tokens and Strings, with one prefix entry
 * per token, and next() then replays that list while keeping prefix2ns in step. init binds the
 * wrapped tokenizer; the no-argument constructor leaves none bound.
 */
package com.garnetor.xml;

import java.io.IOException;
import java.util.Map;

import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Token states: 0 unknown, 1 end of document, 2 start element, 3 end element, 4 characters
public class CachingTokenizer implements Tokenizer {
    /**
     * The wrapped tokenizer; non-null means live pass-through mode, null means the subtree is
     * consumed and answers come from the cached fields below.
     */
    private Tokenizer tokenizer;
    /**
     * Element nesting counted from the element at init, which is depth 1; reaching 0 on an end
     * element means the wrapped subtree is finished. cachePos maps depth-1 to the prefix entry of
     * the element open at that depth.
     */
    private int depth;
    /**
     * Event code of the current event, used when detached to decide which getters may answer.
     */
    private byte type;
    /**
     * Set once the synthetic end-of-document has been returned while detached, so a second read
     * throws.
     */
    private boolean endReported;
    /**
     * Replay buffer written by fillCache: Tokens for start and end elements and Strings for
     * character content, in document order; null once drained.
     */
    private java.util.LinkedList cache;
    private Token currentToken;
    private String currentContent;

    // prefix caching
    private int[] cachePos = new int[10];
    /**
     * Declarations of all recorded start elements, appended in order; cachedPrefixPos and
     * cachedPrefixSize index into it.
     */
    private DeclaredPrefixesStack cachedPrefixes = new DeclaredPrefixesStack();
    /**
     * Per-entry start offset into cachedPrefixes; for an end-element entry written by fillCache it
     * holds the negated index of the matching start entry instead.
     */
    private int[] cachedPrefixPos;
    /**
     * Per-entry count of declarations: 0 for a start element that declared nothing, -1 marking an
     * end-element entry.
     */
    private int[] cachedPrefixSize;
    /**
     * Entries in use; in live mode a stack popped on end elements, during replay the index of the
     * current token's entry.
     */
    private int cachedPrefixUsed;

    /**
     * Prefix map used once detached; a copy of the wrapped tokenizer's map, updated in place
     * during replay.
     */
    private java.util.HashMap prefix2ns;

    // ----------------------------------------------
    public CachingTokenizer() {
        currentToken = TokenPool.getToken();
    }

    public CachingTokenizer(Tokenizer tokenizer) {
        currentToken = TokenPool.getToken();
        init(tokenizer);
    }

    // ----------------------------------------------
    public void init(Tokenizer tokenizer) {
        this.tokenizer = tokenizer;
        // The starting element is depth 1 so that its own end element brings depth to 0.
        depth = 1;
        // Read before any next(), so the wrapper starts on the same event as the wrapped
        // tokenizer.
        type = tokenizer.currentState();
        endReported = false;
        cache = null;
        cachedPrefixUsed = 0;

        prefix2ns = null;

        cachedPrefixes.used = 0;
        // A characters event has no subtree: the text is captured and the wrapper detaches at
        // once, so the next next() reports end of document.
        if (type == 4) {
            try {
                currentContent = tokenizer.readContent();
            } catch (TokenizerException ex) {
                throw new RuntimeException("Cannot get content from the tokenizer");
            }
            this.tokenizer = null;
            return;
        } else {
            // On a fresh init this is entry 0, holding the starting element's own declarations;
            // cachePos[0] points at it so its end element can undo them.
            ensurePrefixCacheSize();

            cachedPrefixPos[cachedPrefixUsed] = cachedPrefixes.used;
            cachedPrefixSize[cachedPrefixUsed] =
                tokenizer.pushNewlyDeclaredPrefixes(cachedPrefixes);
            cachePos[depth - 1] = cachedPrefixUsed;
            cachedPrefixUsed++;
        }
    }

    // ----------------------------------------------
    public String getLocalName() throws TokenizerException {
        if (tokenizer != null) {
            return tokenizer.getLocalName();
        }
        if ((type == 2) ||
            (type == 3)) {
            return currentToken.localName;
        }
        throw new TokenizerException("Not available - bad state");
    }

    // ----------------------------------------------
    public String getNamespace() throws TokenizerException {
        if (tokenizer != null) {
            return tokenizer.getNamespace();
        }
        if ((type == 2) ||
            (type == 3)) {
            return currentToken.uri;
        }
        throw new TokenizerException("Not available - bad state");
    }

    /**
     * A leading '{' means {uri}local form, parsed by QName.valueOf. Otherwise the name is split at
     * the first colon, e.g. "ns:item" gives prefix "ns" and local name "item", and a name without
     * a colon resolves with a null prefix. An empty string fails at charAt(0).
     */
    public javax.xml.namespace.QName parseQName(java.lang.String qName) {
        if (qName.charAt(0) == '{') {
            return javax.xml.namespace.QName.valueOf(qName);
        }

        int p = qName.indexOf(':');
        String prefix;
        String localName = qName.substring(p + 1);
        if (p > 0) {
            prefix = qName.substring(0, p);
        } else {
            prefix = null;
        }
        return new javax.xml.namespace.QName(getNamespaceForPrefix(prefix),
                                             localName);
    }

    // ----------------------------------------------
    public byte next() throws TokenizerException, IOException {
        if (tokenizer != null) {
            if (currentToken == null) {
                currentToken = TokenPool.getToken();
            }
            type = tokenizer.next();
            switch (type) {
            case 1: // end of document
                throw new TokenizerException("No matching end element found");
            case 2: // start element
                // Each start element gets one prefix entry and a cachePos slot; cachePos grows by
                // 10, e.g. length 10 reached at depth 10 becomes 20.
                depth++;
                if (depth >= cachePos.length) {
                    int[] p = new int[cachePos.length + 10];
                    System.arraycopy(cachePos, 0, p, 0, cachePos.length);
                    cachePos = p;
                }

                ensurePrefixCacheSize();

                cachedPrefixPos[cachedPrefixUsed] = cachedPrefixes.used;
                cachedPrefixSize[cachedPrefixUsed] =
                    tokenizer.pushNewlyDeclaredPrefixes(cachedPrefixes);
                cachePos[depth - 1] = cachedPrefixUsed;
                cachedPrefixUsed++;
                break;
            case 3: // end element
                depth--;
                // Pops the start element's entry and drops its declarations from the shared stack,
                // keeping both counters in step with the live nesting.
                cachedPrefixUsed--;
                cachedPrefixes.used -= cachedPrefixSize[cachedPrefixUsed];
                // Closing the starting element: its end token is kept and the prefix map copied
                // before detaching, so getters still answer for this last event.
                if (depth == 0) {
                    tokenizer.readToken(currentToken);
                    prefix2ns = new java.util.HashMap(tokenizer.getCurrentPrefixMap());
                    tokenizer = null;
                    cache = null;
                }
            }
            return type;
        } else {
            if (cache == null) {
                // Detached with nothing buffered: report end of document once, then fail on
                // further reads.
                if (endReported) {
                    throw new TokenizerException("Reading after end-of-document");
                }
                endReported = true;
                return 1;
            }
            Object item = cache.removeFirst();
            if (item instanceof Token) {
                if (currentToken != null) {
                    TokenPool.releaseToken(currentToken);
                }
                currentToken = (Token) item;
                type = currentToken.type;
                // Pre-increment: entry 0 belongs to the starting element from init, so replay
                // reads from index 1, matching fillCache's numbering when it runs right after
                // init.
                cachedPrefixUsed++;
                int p = cachedPrefixPos[cachedPrefixUsed];
                int s = cachedPrefixSize[cachedPrefixUsed];
                // A start element adds its declarations, e.g. p=3, s=2 binds prefixes[3] and
                // prefixes[4] to their values.
                if (s > 0) {
                    for (int i = 0; i < s; i++) {
                        prefix2ns.put(cachedPrefixes.prefixes[i + p],
                                      cachedPrefixes.prefixValues[i + p]);
                    }
                } else if (s < 0) {
                    // end element: undo the declarations of the matching start element
                    s = cachedPrefixSize[-p];
                    p = cachedPrefixPos[-p];
                    for (int i = 0; i < s; i++) {
                        // A prefix that had no earlier binding is removed; otherwise its earlier
                        // value is restored.
                        if (cachedPrefixes.previousPrefixValues[i + p] == null) {
                            prefix2ns.remove(cachedPrefixes.prefixes[i + p]);
                        } else {
                            prefix2ns.put(cachedPrefixes.prefixes[i + p],
                                          cachedPrefixes.previousPrefixValues[i +
                                          p]);
                        }
                    }

                }

                // Dropping the drained list sends the following next() to the end-of-document
                // branch.
                if (cache.isEmpty()) {
                    cache = null;
                }

            } else { // String
                // Strings have no prefix entry, so cachedPrefixUsed is not advanced.
                type = 4;
                currentContent = (String) item;
                if (cache.isEmpty()) {
                    cache = null;
                }
            }
            return type;
        }
    }

    // ----------------------------------------------
    public String readContent() throws TokenizerException {
        if (tokenizer != null) {
            return tokenizer.readContent();
        }
        if (type == 4) {
            return currentContent;
        }
        throw new TokenizerException("No content available");
    }

    // ----------------------------------------------
    public void readToken(Token t) throws TokenizerException, IOException {
        if (tokenizer != null) {
            tokenizer.readToken(t);
        } else {
            // Only start and end element events carry a token to copy.
            if ((type == 2) ||
                (type == 3)) {
                currentToken.writeTo(t);
            } else {
                throw new TokenizerException("No token available");
            }
        }
    }

    // ----------------------------------------------
    public void fillCache() throws TokenizerException, IOException {
        // Already detached, either fully read or started on characters: nothing left to buffer.
        if (tokenizer == null) {
            return;
        }
        // A copy of the wrapped tokenizer's map. Replay updates it in place and
        // getCurrentPrefixMap clones it.
        prefix2ns = new java.util.HashMap(tokenizer.getCurrentPrefixMap());

        currentContent = null;
        // The current event is re-read into a fresh pooled token so getters keep answering for it
        // once the wrapped tokenizer is dropped.
        if (currentToken != null) {
            TokenPool.releaseToken(currentToken);
            currentToken = null;
        }
        if ( (type == 2) ||
            (type == 3)) {
            currentToken = TokenPool.getToken();
            tokenizer.readToken(currentToken);
        }

        cache = new java.util.LinkedList();
        // Scan depth; reaching 0 on an end element means the starting element has closed, and
        // nothing after it is read.
        int currDepth = depth;
        Token t;
        while (true) {
            // This local shadows the field, leaving the field on the current event until replay
            // overwrites it.
            byte type = tokenizer.next();
            switch (type) {
            case 0:
                throw new RuntimeException(
                        "Internal tokenizer error: UNKNOWN element received");
            case 1:
                throw new TokenizerException("No matching end element found");
            case 3: // end element
                currDepth--;

                ensurePrefixCacheSize();

                // End entries point back at their start entry: a start entry at index 3 is stored
                // as pos -3 with size -1, and replay negates it back to 3.
                cachedPrefixPos[cachedPrefixUsed] = -cachePos[currDepth];
                cachedPrefixSize[cachedPrefixUsed] = -1;
                cachedPrefixUsed++;

                t = TokenPool.getToken();
                tokenizer.readToken(t);
                cache.add(t);
                if (currDepth == 0) {
                    // Reset so replay, which pre-increments, begins at index 1.
                    this.cachedPrefixUsed = 0;
                    tokenizer = null;
                    return;
                }
                break;
            case 2: // start element
                currDepth++;

                // The token is buffered before the prefixes are pushed; both read the same current
                // start element.
                t = TokenPool.getToken();
                tokenizer.readToken(t);
                cache.add(t);

                ensurePrefixCacheSize();

                cachedPrefixPos[cachedPrefixUsed] = cachedPrefixes.used;
                cachedPrefixSize[cachedPrefixUsed] =
                    tokenizer.pushNewlyDeclaredPrefixes(cachedPrefixes);

                if (currDepth >= cachePos.length) {
                    int[] p = new int[cachePos.length + 10];
                    System.arraycopy(cachePos, 0, p, 0, cachePos.length);
                    cachePos = p;
                }
                cachePos[currDepth - 1] = cachedPrefixUsed;
                cachedPrefixUsed++;

                break;
            case 4: // characters
                // Character content is buffered as a plain String with no prefix entry.
                cache.add(tokenizer.readContent());
                break;
            default:
            }
        }

    }

    // ----------------------------------------------
    public String getNamespaceForPrefix(String prefix) {
        if (tokenizer != null) {
            return tokenizer.getNamespaceForPrefix(prefix);
        }
        // Detached: answered from prefix2ns as it stands at the replayed position.
        return (String) prefix2ns.get(prefix);
    }

    // ----------------------------------------------
    public Map getCurrentPrefixMap() {
        if (tokenizer != null) {
            return tokenizer.getCurrentPrefixMap();
        }
        // A clone, so callers cannot alter the map that replay keeps updating.
        return (Map) prefix2ns.clone();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack) {
        if (tokenizer != null) {
            return tokenizer.pushNewlyDeclaredPrefixes(stack);
        }

        // During replay, copies the current token's entry onto the caller's stack, including the
        // previous values that undo relies on.
        int pos = cachedPrefixPos[cachedPrefixUsed];
        int size = cachedPrefixSize[cachedPrefixUsed];
        if (size == 0) {
            return 0;
        }

        stack.enlarge(size);
        System.arraycopy(cachedPrefixes.prefixes, pos,
                         stack.prefixes, stack.used,
                         size);

        System.arraycopy(cachedPrefixes.prefixValues, pos,
                         stack.prefixValues, stack.used,
                         size);

        System.arraycopy(cachedPrefixes.previousPrefixValues, pos,
                         stack.previousPrefixValues, stack.used,
                         size);

        stack.used += size;

        return size;
    }

    // ----------------------------------------------
    public boolean whitespaceContent() throws TokenizerException {
        if (tokenizer != null) {
            return tokenizer.whitespaceContent();
        }
        if (type == 4) {
            return (currentContent.trim().length() == 0);
        }
        throw new TokenizerException("No content available");
    }

    // ----------------------------------------------
    public byte currentState() {
        if (tokenizer != null) {
            return tokenizer.currentState();
        }
        return type;
    }

    // ----------------------------------------------
    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        if (tokenizer != null) {
            return tokenizer.getDOMRepresentation(doc);
        }
        throw new UnsupportedOperationException("getDOMRepresentation not supported while caching");
    }

    // ----------------------------------------------
    private void ensurePrefixCacheSize() {
        // First call allocates 10 slots in both parallel arrays.
        if (cachedPrefixPos == null) {
            cachedPrefixPos = new int[10];
            cachedPrefixSize = new int[10];
            return;
        }
        // Both arrays grow together: 10 becomes 10*5/4+10 = 22, then 22 becomes 37.
        if (cachedPrefixUsed == cachedPrefixPos.length) {
            int[] newCachedPrefixPos =
                new int[cachedPrefixPos.length * 5 / 4 + 10];
            System.arraycopy(cachedPrefixPos, 0, newCachedPrefixPos, 0,
                             cachedPrefixPos.length);
            cachedPrefixPos = newCachedPrefixPos;

            int[] newCachedPrefixSize =
                new int[cachedPrefixSize.length * 5 / 4 + 10];
            System.arraycopy(cachedPrefixSize, 0, newCachedPrefixSize, 0,
                             cachedPrefixSize.length);
            cachedPrefixSize = newCachedPrefixSize;
        }
    }

    // ----------------------------------------------
    public void finalize() throws Throwable {
        // Returns pooled tokens even if the owner never calls releaseCache.
        releaseCache();
        super.finalize();
    }

    // ----------------------------------------------
    public void releaseCache() {
        // Returns the current token and every buffered Token to the pool; buffered Strings just go
        // with the list.
        if (currentToken != null) {
            TokenPool.releaseToken(currentToken);
            currentToken = null;
        }
        if (cache != null) {
            java.util.Iterator i = cache.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof Token) {
                    TokenPool.releaseToken((Token) o);
                }
            }
            cache = null;
        }
    }

}
