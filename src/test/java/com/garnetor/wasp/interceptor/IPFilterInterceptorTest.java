/*
 * Tests how the IP filter decides: the first rule whose address matches under its netmask gives
 * the answer, and an address that no rule matches gets the default, which can be changed later.
 * The second test covers adding and removing rules. An address that can't be parsed is refused
 * with UnknownHostException, and a removal must name the address and mask of a rule that is
 * present.
 */
package com.garnetor.wasp.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The rules of the IP filter that the admin service installs on an endpoint.
 */
public class IPFilterInterceptorTest {

    @Test
    public void theFirstMatchingRuleDecidesUnderItsNetmaskAndOthersGetTheDefault() {
        IPFilterInterceptor filter = new IPFilterInterceptor(true, new IPFilterInterceptor.Rule[] {
            new IPFilterInterceptor.Rule("10.1.2.3", null, true),
            new IPFilterInterceptor.Rule("10.0.0.0", "255.0.0.0", false)});
        assertTrue(filter.isAllowed("10.1.2.3"));
        assertFalse(filter.isAllowed("10.200.7.1"));
        assertTrue(filter.isAllowed("127.0.0.1"));
        // The IPv6 loopback matches neither rule, so it gets the default of true.
        assertTrue(filter.isAllowed("::1"));
        filter.setAllowedByDefault(false);
        assertFalse(filter.isAllowed("127.0.0.1"));
    }

    @Test
    public void onlyValidRulesAreAddedAndOnlyPresentOnesRemoved() throws Exception {
        IPFilterInterceptor filter = new IPFilterInterceptor(false, null);
        try {
            filter.addRule("not an address", "255.255.255.0", true);
            fail();
        } catch (java.net.UnknownHostException e) {
        }
        filter.addRule("127.0.0.0", "255.255.255.0", true);
        assertTrue(filter.isAllowed("127.0.0.9"));
        try {
            filter.removeRule("127.0.0.0", null);
            fail();
        } catch (IllegalArgumentException e) {
        }
        filter.removeRule("127.0.0.0", "255.255.255.0");
        assertEquals(0, filter.getRules().length);
        assertFalse(filter.isAllowed("127.0.0.9"));
    }
}
