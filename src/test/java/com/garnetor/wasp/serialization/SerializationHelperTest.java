package com.garnetor.wasp.serialization;

import static org.junit.Assert.assertEquals;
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
import org.junit.BeforeClass;
import org.junit.Test;

import com.garnetor.xml.XmlTokenizer;
import com.garnetor.xml.XmlWriter;

/**
 * Java objects written to XML and read back through SerializationHelper, with the
 * SerializationRepository of the runtime and the serializers of the built-in configuration.
 */
public class SerializationHelperTest {
    private static final String NS = "urn:bean";
    private static SerializationRepository repository;
    private static Schema schema;

    public static class Bean {
        private String name;
        private int count;
        private double ratio;
        private Bean inner;
        private String[] tags;
        private List items;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public double getRatio() { return ratio; }
        public void setRatio(double ratio) { this.ratio = ratio; }
        public Bean getInner() { return inner; }
        public void setInner(Bean inner) { this.inner = inner; }
        public String[] getTags() { return tags; }
        public void setTags(String[] tags) { this.tags = tags; }
        public List getItems() { return items; }
        public void setItems(List items) { this.items = items; }

        public boolean equals(Object o) {
            Bean b = (Bean) o;
            return Objects.equals(name, b.name) && count == b.count && ratio == b.ratio && Objects.equals(inner, b.inner)
                && Arrays.equals(tags, b.tags) && Objects.equals(items, b.items);
        }

        public String toString() {
            return "Bean[" + name + "," + count + "," + ratio + "," + inner + "," + Arrays.toString(tags) + "," + items + "]";
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        System.setProperty("wasp.location", Files.createTempDirectory("wasphome").toString());
        repository = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        SchemaParser parser = ((SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory")).newSchemaParser();
        parser.parse(new Endpoint(SerializationHelperTest.class.getResource("bean.xsd").toExternalForm()));
        parser.resolve();
        schema = parser.getSchema();
        System.out.println("TYPE " + schema.getSchemaType(new QName(NS, "ArrayOfString")).toIndentedString());
    }

    private static Bean bean() {
        Bean inner = new Bean();
        inner.setName("inner");
        inner.setCount(-7);
        Bean bean = new Bean();
        bean.setName("a<b & \"c\"");
        bean.setCount(42);
        bean.setRatio(2.5);
        bean.setInner(inner);
        bean.setTags(new String[] {"x", "y"});
        bean.setItems(new ArrayList(Arrays.asList(new Object[] {"one", "two"})));
        return bean;
    }

    /** A context standing on the top element bean, inside a wrapper that holds it as its only member. */
    private static void enterTop(SchemaContext ctx) {
        Type wrapper = new Type(new QName(NS, "wrapper"));
        wrapper.setKind((short) 35);
        wrapper.setSubconstructs(new SchemaConstruct[] {schema.getSchemaElement(new QName(NS, "bean"))});
        ctx.putMember(new Member(new QName(NS, "wrapper"), wrapper));
        ctx.enterCurrentMember();
    }

    private static String writeLiteral(Object data) throws Exception {
        SerializationContextImpl ctx = new SerializationContextImpl(repository, null, null);
        ctx.setSchema(schema, true);
        enterTop(ctx);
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
        enterTop(ctx);
        XmlTokenizer tokenizer = new XmlTokenizer(new StringReader(xml));
        tokenizer.next();
        return SerializationHelper.deserialize(tokenizer, new Token(), Bean.class, ctx);
    }

    @Test
    public void literalRoundTrip() throws Exception {
        String xml = writeLiteral(bean());
        System.out.println(xml);
        assertEquals(xml, bean(), readLiteral(xml));
    }

    @Test
    public void literalValueOfWrongTypeIsRefused() throws Exception {
        String xml = writeLiteral(bean()).replace(">42<", ">forty-two<");
        try {
            readLiteral(xml);
            fail("read " + xml);
        } catch (MessageProcessingException expected) {
            Throwable cause = expected;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(String.valueOf(cause), cause.getMessage().contains("forty-two"));
        }
    }
}
