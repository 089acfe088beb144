/*
 * Round-trips a bean through SerializationHelper, both as literal XML under the schema element
 * bean and SOAP-encoded under encodedBean. The serialization repository and the schema parsed from
 * bean.xsd are fetched once in boot and shared. Each write or read helper builds a fresh context,
 * gives it the schema and uses enterTop to stand it on the top element. Writers then step to that
 * element with nextMember. The encoded helpers route tokens through an EncodingTokenWriter or
 * EncodingTokenizer taken from the EncodingRepository and released after use. The tests check deep
 * equality, shared identity of multirefs, infinite doubles, long typing and a clear error for a
 * value of the wrong type.
 */
package com.garnetor.wasp.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.Token;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingRepository;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garnetor.xml.XmlTokenizer;
import com.garnetor.xml.XmlWriter;

/**
 * Java objects written to XML and read back through SerializationHelper, with the
 * SerializationRepository of the runtime and the serializers of the built-in configuration.
 */
public class SerializationHelperTest {
    /**
     * The namespace of the elements that enterTop looks up in bean.xsd.
     */
    private static final String NS = "urn:bean";
    private static final String SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    /**
     * Set once in boot and shared by every test, so tests must not change it.
     */
    private static SerializationRepository repository;
    private static Schema schema;

    public static class Bean {
        private String name;
        private int count;
        private double ratio;
        private Bean inner;
        private Bean other;
        private String[] tags;
        private List items;
        private int[] codes;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public double getRatio() { return ratio; }
        public void setRatio(double ratio) { this.ratio = ratio; }
        public Bean getInner() { return inner; }
        public void setInner(Bean inner) { this.inner = inner; }
        public Bean getOther() { return other; }
        public void setOther(Bean other) { this.other = other; }
        public String[] getTags() { return tags; }
        public void setTags(String[] tags) { this.tags = tags; }
        public List getItems() { return items; }
        public void setItems(List items) { this.items = items; }
        public int[] getCodes() { return codes; }
        public void setCodes(int[] codes) { this.codes = codes; }

        /**
         * Compares every field: arrays by content, lists and nested beans by their own equals. A
         * round trip is therefore checked in depth, and because ratio uses ==, -INF equals -INF.
         */
        public boolean equals(Object o) {
            Bean b = (Bean) o;
            return Objects.equals(name, b.name) && count == b.count && ratio == b.ratio && Objects.equals(inner, b.inner) && Objects.equals(other, b.other)
                && Arrays.equals(tags, b.tags) && Objects.equals(items, b.items) && Arrays.equals(codes, b.codes);
        }

        public String toString() {
            return "Bean[" + name + "," + count + "," + ratio + "," + inner + "," + Arrays.toString(tags) + "," + items + "," + Arrays.toString(codes) + "]";
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        // The runtime's home is a new empty directory, set before the first Context.getInstance.
        System.setProperty("wasp.location", Files.createTempDirectory("wasphome").toString());
        repository = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        SchemaParser parser = ((SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory")).newSchemaParser();
        parser.parse(new Endpoint(SerializationHelperTest.class.getResource("bean.xsd").toExternalForm()));
        parser.resolve();
        schema = parser.getSchema();
    }

    /** The bean; literal with the list attribute codes, which the encoded schema doesn't have. */
    private static Bean bean(boolean literal) {
        // The inner bean's tags, items and codes stay null, so the nested bean is written without
        // them.
        Bean inner = new Bean();
        inner.setName("inner");
        inner.setCount(-7);
        Bean bean = new Bean();
        // The markup characters and quotes check escaping on write and unescaping on read.
        bean.setName("a<b & \"c\"");
        bean.setCount(42);
        bean.setRatio(2.5);
        bean.setInner(inner);
        bean.setTags(new String[] {"x", "y"});
        bean.setItems(new ArrayList(Arrays.asList(new Object[] {"one", "two"})));
        // The encoded schema has no codes member, so it stays null for the encoded form.
        bean.setCodes(literal ? new int[] {3, 5} : null);
        return bean;
    }

    /** A context standing on the top element, inside a wrapper that holds it as its only member. */
    private static SchemaContext.State enterTop(SchemaContext ctx, String element) {
        Type wrapper = new Type(new QName(NS, "wrapper"));
        wrapper.setKind((short) 35);
        // The wrapper type's only subconstruct is the schema's top element. putMember makes the
        // wrapper current, and enterCurrentMember steps inside it and returns the state to leave
        // back to.
        wrapper.setSubconstructs(new SchemaConstruct[] {schema.getSchemaElement(new QName(NS, element))});
        ctx.putMember(new Member(new QName(NS, "wrapper"), wrapper));
        return ctx.enterCurrentMember();
    }

    private static String writeLiteral(Object data) throws Exception {
        SerializationContextImpl ctx = new SerializationContextImpl(repository, null, null);
        ctx.setSchema(schema, true);
        enterTop(ctx, "bean");
        // Moves onto the wrapper's one member, the top element, before writing. The read helpers
        // don't make this call.
        ctx.nextMember();
        StringWriter text = new StringWriter();
        XmlWriter writer = new XmlWriter(text, false);
        SerializationHelper.serialize(writer, data, ctx);
        writer.flush();
        return text.toString();
    }

    private static Object readLiteral(String xml) throws Exception {
        DeserializationContextImpl ctx = new DeserializationContextImpl(repository, null, null, Bean.class.getClassLoader());
        ctx.setSchema(schema, true);
        enterTop(ctx, "bean");
        XmlTokenizer tokenizer = new XmlTokenizer(new StringReader(xml));
        // Primes the tokenizer on the first token before deserialize reads from it.
        tokenizer.next();
        return SerializationHelper.deserialize(tokenizer, new Token(), Bean.class, ctx);
    }

    /** With grabReferences, objects met twice are multirefs: written once with an id, then as an href. */
    private static String writeEncoded(Object data, boolean grabReferences) throws Exception {
        SerializationContextImpl ctx = new SerializationContextImpl(repository, null, SOAP_ENCODING);
        ctx.setSchema(schema, true);
        // The state of the top level is kept so the context can be rewound after grabReferences.
        SchemaContext.State top = enterTop(ctx, "encodedBean");
        ctx.nextMember();
        if (grabReferences) {
            // Walks the object graph to find objects reached more than once, which moves the
            // context. Leaving to top, entering again and calling nextMember puts it back on the
            // top element before serialize.
            SerializationHelper.grabReferences(data, ctx);
            ctx.leave(top);
            ctx.enterCurrentMember();
            ctx.nextMember();
        }
        StringWriter text = new StringWriter();
        XmlWriter writer = new XmlWriter(text, false);
        EncodingRepository encodings = (EncodingRepository) Context.getInstance(EncodingRepository.class.getName());
        EncodingTokenWriter encodingWriter = encodings.getEncodingTokenWriter(null, SOAP_ENCODING);
        encodingWriter.setTokenWriter(writer);
        SerializationHelper.serialize(encodingWriter, data, null, ctx);
        encodingWriter.flush();
        // The writer goes back to the repository only after flush, so its buffered output is
        // already in text.
        encodings.releaseEncodingTokenWriter(null, SOAP_ENCODING, encodingWriter);
        return text.toString();
    }

    private static Object readEncoded(String xml) throws Exception {
        DeserializationContextImpl ctx = new DeserializationContextImpl(repository, null, SOAP_ENCODING, Bean.class.getClassLoader());
        ctx.setSchema(schema, true);
        enterTop(ctx, "encodedBean");
        XmlTokenizer tokenizer = new XmlTokenizer(new StringReader(xml));
        tokenizer.next();
        EncodingRepository encodings = (EncodingRepository) Context.getInstance(EncodingRepository.class.getName());
        EncodingTokenizer encodingTokenizer = encodings.getEncodingTokenizer(null, SOAP_ENCODING);
        encodingTokenizer.setInput(tokenizer, null);
        // Primes the encoding tokenizer on its first token before deserialize.
        encodingTokenizer.nextToken();
        Object ret = SerializationHelper.deserialize(encodingTokenizer, Bean.class, ctx);
        encodings.releaseEncodingTokenizer(null, SOAP_ENCODING, encodingTokenizer);
        return ret;
    }

    @Test
    public void encodedRoundTrip() throws Exception {
        String xml = writeEncoded(bean(false), false);
        assertEquals(xml, bean(false), readEncoded(xml));
    }

    @Test
    public void encodedMultirefIsReadAsOneObject() throws Exception {
        Bean bean = bean(false);
        // inner is now reached through two fields, so it becomes a multiref.
        bean.setOther(bean.getInner());
        String xml = writeEncoded(bean, true);
        // An href to a fragment shows that inner was written once and then referred to.
        assertTrue(xml, xml.contains("href=\"#"));
        Bean read = (Bean) readEncoded(xml);
        assertEquals(xml, bean, read);
        // The reader resolves both references to one object, not to two equal copies.
        assertSame(read.getInner(), read.getOther());
    }

    /** Array items that refer by href to an object read before: one String twice, the inner bean twice. */
    @Test
    public void encodedArrayItemReferringToAnObjectReadBefore() throws Exception {
        Bean bean = bean(false);
        // A String object of its own, so the only sharing grabReferences can see is its two array
        // slots.
        String tag = new String("t");
        bean.setTags(new String[] {tag, tag});
        // The inner bean is reached three times: through the inner field and through both list
        // items.
        bean.setItems(new ArrayList(Arrays.asList(new Object[] {bean.getInner(), bean.getInner()})));
        String xml = writeEncoded(bean, true);
        Bean read = (Bean) readEncoded(xml);
        assertEquals(xml, bean, read);
        // Both list items, read through their href, are the very bean already read for inner.
        assertSame(read.getInner(), read.getItems().get(0));
        assertSame(read.getInner(), read.getItems().get(1));
    }

    @Test
    public void literalRoundTrip() throws Exception {
        String xml = writeLiteral(bean(true));
        assertEquals(xml, bean(true), readLiteral(xml));
    }

    @Test
    public void infiniteDoubleIsWrittenAsINF() throws Exception {
        Bean bean = bean(true);
        bean.setRatio(Double.NEGATIVE_INFINITY);
        String xml = writeLiteral(bean);
        // Negative infinity is written as the XML Schema lexical form -INF and is read back to the
        // same value.
        assertTrue(xml, xml.contains(">-INF<"));
        assertEquals(xml, bean, readLiteral(xml));
    }

    @Test
    public void negativeLongIsTypedAsLong() throws Exception {
        Bean bean = bean(false);
        // A negative Long among the untyped items; the written type attribute must end in long.
        bean.setItems(new ArrayList(Arrays.asList(new Object[] {Long.valueOf(-1)})));
        String xml = writeEncoded(bean, false);
        assertTrue(xml, xml.contains(":long\""));
        assertEquals(xml, bean, readEncoded(xml));
    }

    @Test
    public void valueOfWrongTypeIsRefused() throws Exception {
        // Breaks the count 42 in both forms. The literal one comes from bean(true) and the encoded
        // one from bean(false), matching the helpers each is read with.
        String literal = writeLiteral(bean(true)).replace(">42<", ">forty-two<");
        String encoded = writeEncoded(bean(false), false).replace(">42<", ">forty-two<");
        for (int i = 0; i < 2; i++) {
            try {
                Object read = i == 0 ? readLiteral(literal) : readEncoded(encoded);
                fail("read " + read);
            } catch (MessageProcessingException expected) {
                // Walks to the innermost cause, whose message must name the value that failed to
                // convert.
                Throwable cause = expected;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                assertTrue(String.valueOf(cause), cause.getMessage().contains("forty-two"));
            }
        }
    }
}
