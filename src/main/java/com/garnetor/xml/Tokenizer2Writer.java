/*
 * Streams one element subtree from a Tokenizer into a TokenWriter, one token at a time, using a
 * token taken from TokenPool and handed back in the finally block even on failure. The loop starts
 * from the tokenizer's current state and counts depth, so it stops on the end element that
 * balances the first start element.
 */
package com.garnetor.xml;

import java.io.IOException;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

/**
 * Copies XML tokens from a tokenizer to a token writer.
 */
public class Tokenizer2Writer {
    /**
     * Copies the element the tokenizer stands on, with its subtree, and leaves the tokenizer on
     * its end element.
     */
    public static void copy(Tokenizer tokenizer, TokenWriter writer) throws IOException, TokenizerException {
        Token token = TokenPool.getToken();
        try {
            // Depth counts open elements written: starting on a over <a><b/>x</a> it goes 1, 2, 1,
            // stays 1 for the text, then 0, and the loop returns on the end of a.
            int depth = 0;
            byte state = tokenizer.currentState();
            while (true) {
                switch (state) {
                case 2:
                    tokenizer.readToken(token);
                    writer.enter(token.uri, token.localName);
                    for (int i = 0; i < token.attEnd; i++) {
                        Attribute a = token.attArr[i];
                        // Namespace declaration attributes are skipped, so only ordinary
                        // attributes reach the writer.
                        if (a.qName != null && (a.qName.equals("xmlns") || a.qName.startsWith("xmlns:"))) {
                            continue;
                        }
                        // An unprefixed attribute is written with no namespace, whatever uri the
                        // token holds.
                        writer.writeAttribute(a.prefix == null ? null : a.uri, a.localName, a.value);
                    }
                    depth++;
                    break;
                case 3:
                    writer.leave();
                    depth--;
                    break;
                case 4:
                    writer.writeContent(tokenizer.readContent());
                    break;
                case 1:
                    return;
                default:
                    throw new TokenizerException("Unknown tokenizer state");
                }
                // Started on a content token, depth stays 0 and only that text is copied.
                if (depth == 0) {
                    return;
                }
                state = tokenizer.next();
            }
        } finally {
            TokenPool.releaseToken(token);
        }
    }
}
