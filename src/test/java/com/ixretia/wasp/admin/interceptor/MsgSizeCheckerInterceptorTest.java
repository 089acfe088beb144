/*
 * Checks that a wrapped input message lets its body be read up to a byte limit and throws
 * InputSizeException carrying that limit once a read goes past it. A helper builds a raw message
 * over a zeroed byte array of the requested size.
 */
package com.ixretia.wasp.admin.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.RawInputMessage;
import org.ixretia.wasp.admin.InputSizeException;
import org.junit.Test;

/**
 * The size limit that the admin service sets on an endpoint's requests.
 */
public class MsgSizeCheckerInterceptorTest {

    /**
     * The status and header methods return 0 or null because only the body stream is read in this
     * test.
     */
    private static InputMessage message(int size) {
        return new RawInputMessage(new ByteArrayInputStream(new byte[size])) {
            public int getStatusCode() {
                return 0;
            }

            public Set getHeaderNames() {
                return null;
            }

            public String getStringHeader(String name) {
                return null;
            }
        };
    }

    @Test
    public void aBodyUpToTheLimitPassesAndOneByteMoreIsRefused() throws Exception {
        // The body is 11 bytes and the limit is 10, so two 5-byte reads reach exactly 10 and the
        // eleventh byte must be refused.
        InputMessage in = new MsgSizeCheckerInterceptor.CheckedInputMessage(null, message(11), 10);
        byte[] b = new byte[5];
        assertEquals(5, in.read(b));
        assertEquals(5, in.read(b));
        try {
            in.read();
            fail();
        } catch (InputSizeException e) {
            assertEquals(10, e.limit);
        }
    }
}
