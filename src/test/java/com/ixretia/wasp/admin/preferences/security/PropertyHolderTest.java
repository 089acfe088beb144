/*
 * Checks that a PropertyProviderHolder survives Java serialization and compares by its properties.
 * A holder written out and read back equals a freshly built one with the same property value and
 * differs from one with another value. The helper fixes the provider class and key so that only
 * the value varies.
 */
package com.ixretia.wasp.admin.preferences.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ixretia.wasp.admin.preferences.PropertyPrefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.garnetor.wasp.config.Property;
import org.junit.Test;

/**
 * The security preferences that hold a provider class and properties.
 */
public class PropertyHolderTest {

    private static PropertyProviderHolder holder(String value) {
        return new PropertyProviderHolder("p.Provider", new Property[] {new PropertyPrefs("k", value)});
    }

    @Test
    public void holdersCompareAndSerializeTheirProperties() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(holder("v"));
        out.close();
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(holder("v"), read);
        assertNotEquals(holder("w"), read);
    }
}
