package com.garnetor.wasp;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.webservice.CallContext;
import org.garnetor.webservice.client.WebService;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * a HeaderProcessor that takes care of processing the WASP instance identification header
 * <br><br>
 * this header has the following XML layout:
 * <pre>
 * &lt;iox:instance xmlns:iox=&quot;http://garnetor.com/interface&quot;&gt;
 *   &lt;id&gt;THE ID&lt;/id&gt;
 * &lt;/iox:instance&gt;
 * or
 * &lt;iox:instance xmlns:iox=&quot;http://garnetor.com/interface&quot;&gt;
 *   &lt;setId&gt;THE ID&lt;/setId&gt;
 * &lt;/iox:instance&gt;
 * or
 * &lt;iox:instance xmlns:iox=&quot;http://garnetor.com/interface&quot;&gt;
 *   &lt;notFound&gt;THE ID&lt;/notFound&gt;
 * &lt;/iox:instance&gt;
 * </pre>
 *
 */
public class InstanceIDHeaderProcessor implements HeaderProcessor
{
    private static final Category log = Category.getCategory (InstanceIDHeaderProcessor.class.getName());

    static final String INSTID_HEADER_NS = "http://garnetor.com/interface";
    static final String INSTID_HEADER_NAME = "instance";
    static final String INSTID_HEADER_ID_NAME = "id";
    static final String INSTID_HEADER_SETID_NAME = "setId";
    static final String INSTID_HEADER_NOTFOUND_NAME = "notFound";
    /**
     * Qualified name of the header element; the <id>, <setId> and <notFound> children carry no
     * namespace.
     */
    static final QName  INSTID_QNAME = new QName (INSTID_HEADER_NS,INSTID_HEADER_NAME);


    /**
     * this really a "virtual" Tokenizer crafting the target XML content from very little information at runtime. It reports an XML document with the following structure, really the one that we want: <code>
     * &lt;id&gt;THE ID&lt;/id&gt;
     * </code>. <em>It works only the relatively "correct" way without any knowledge about the namespaces used in the header!</em>
     */
    class InstanceIDCreatingTokenizer implements Tokenizer
    {
        // shared data members
        private String theID;
        private String memberName;

        // per-parse brittle objects
        private int count = 0;  // can be easily converted into a state variable ...
        private String localName = null;
        private String nsUri = null;
        /**
         * State codes used throughout this file: 1 end of document, 2 start element, 3 end
         * element, 4 character data.
         */
        private byte state = 0;
        private String content = null;

        /**
         * allocates an Instance ID converter and initializes it. After this call,
         * the converter state is = 2, as in saying that the member element starts
         *
         * @param memberName - translates to <id> or <setId> or <notFound>
         */
        InstanceIDCreatingTokenizer (String memberName, String id)
        {
            theID = id;
            this.memberName = memberName;
            try
            {
                // Advances to the start element at once, so the header writer sees state 2 before
                // its own first next(). The first step never throws, so the catch is not reached.
                next();
            }
            catch (TokenizerException e)
            {
                // nop. no chance ...
            }
        }

        /**
         * The next() method reports the start and end of a document containing something like: <code>
         * &lt;id&gt;THE ID&lt;/id&gt;
         * </code> when used with a <code>parameter = "id"</code>. A similar document is created for the "setId" case. <p>
         * In all the cases, we don't use a namespace here, so the tokenizer will not fool anyone in this sense ...
         */
        public byte next() throws TokenizerException
        {
            // count is the position in the fixed sequence start element, text, end element, end of
            // document. After the constructor, three more next() calls reach state 1 and a fourth
            // throws.
            switch (count)
            {
                case 0:         // startElement
                    localName = memberName;
                    state = 2;
                    // Always null, which processInput accepts as an unqualified <id> or <setId>.
                    nsUri = null;
                    count ++;

                    break;

                case 1:         // chars
                    // There is no name on character data, so getLocalName() returns null here.
                    localName = null;
                    state = 4;
                    content = theID;
                    count ++;

                    break;

                case 2:         // endElement
                    localName = memberName;
                    state = 3;
                    content = null;
                    count ++;

                    break;

                case 3:         // endDocument
                    // localName keeps memberName at the end of the document.
                    state = 1;
                    count ++;

                    break;

                default:
                    throw new TokenizerException ("next() after the end of the document!");
            }

            return state;
        }


        public String getLocalName() throws TokenizerException
        {
            if (state == 0)
                throw new TokenizerException ("Invalid state.");

            return localName;
        }

        public String getNamespace() throws TokenizerException
        {
            if (state == 0)
                throw new TokenizerException ("Invalid state.");

            return nsUri;
        }

        /**
         * The generated content declares no prefixes, so namespace and prefix queries report
         * nothing.
         */
        public String getNamespaceForPrefix(String prefix)
        {
            return null;
        }

        public QName parseQName(String qname)
        {
            return null;
        }

        public byte currentState()
        {
            return state;
        }

        public String readContent() throws TokenizerException
        {
            if (state != 4)
                throw new TokenizerException ("Invalid state.");

            return content;
        }


        public void readToken(Token stoken) throws TokenizerException
        {
            if (stoken == null)
                throw new TokenizerException ("Null token to fill.");

            // Only type, URI and local name are filled; the ID text is reachable through
            // readContent() alone.
            stoken.clear();
            stoken.type = state;
            stoken.uri  = nsUri;
            stoken.localName = localName;
        }

        public boolean whitespaceContent() throws TokenizerException
        {
            if (state != 4)
                throw new TokenizerException ("Invalid state.");

            // no whitespaces are involved here!
            return false;
        }

        public Map getCurrentPrefixMap()
        {
            return null;
        }

        public int pushNewlyDeclaredPrefixes (DeclaredPrefixesStack stack)
        {
            return 0;
        }

        public Element getDOMRepresentation (Document doc) throws TokenizerException
        {
            throw new UnsupportedOperationException ("not supported");
        }
    }



    /**
     * On the client side, where a stub is in the call context, sends the stub's stored ID as <id>.
     * On the server side, sends <setId> only when the call context holds the set key. Both are
     * marked mustUnderstand.
     */
    public void processOutput(Message message) throws HeaderProcessingException
    {
        CallContext callContext = CallContext.getInstance();
        WebService ws = (WebService)callContext.get("Stub.web-service-implementation");
        // no stub for a web service - this is a server-side response, not an outgoing call
        if (ws == null)
        {
            // check if we got a server-side call with the wasp.service.instance.id.set key - in this case, we will set the ID


            if (callContext.containsKey ("wasp.service.instance.id.set"))
            {
                // toString() lets any value under the key be sent; a key mapped to null throws
                // NullPointerException here.
                Tokenizer ttt = new InstanceIDCreatingTokenizer("setId",callContext.get("wasp.service.instance.id.set").toString());
                Map    elementHeaderProperties = new HashMap();
                elementHeaderProperties.put(org.garnetor.xmlrpc.Constants.MUST_UNDERSTAND_PROPERTY,"1");   // add the mustUnderstand="true" special annotation
                try
                {
                        message.addHeader(INSTID_QNAME,elementHeaderProperties,ttt);
                }
                catch (IOException e)
                {
                        log.error("an IOException occurred when adding the instanceID header",e);
                        throw new HeaderProcessingException("IOException when adding the instanceID header.");
                }
            }
            // The server side never falls through to the stub branch.
            return;
        }
        Map context = ws.getStubContext();

        if (context.containsKey ("wasp.service.instance.id"))
        {
            // This is the ID that processInput stored in the stub context on receiving <setId>.
            Tokenizer ttt = new InstanceIDCreatingTokenizer("id",context.get("wasp.service.instance.id").toString());
            Map    elementHeaderProperties = new HashMap();
            elementHeaderProperties.put(org.garnetor.xmlrpc.Constants.MUST_UNDERSTAND_PROPERTY,"1");   // add the mustUnderstand="true" special annotation
            try
            {
                    message.addHeader(INSTID_QNAME,elementHeaderProperties,ttt);
            }
            catch (IOException e)
            {
                    log.error("an IOException occurred when adding the instanceID header",e);
                    throw new HeaderProcessingException("IOException when adding the instanceID header.");
            }
        }
    }

    /**
     * Returns an ID the client sent that matched no instance, as <notFound> and without
     * mustUnderstand.
     */
    public void processOutputFault(Message message) throws HeaderProcessingException
    {
        // if for some reason the Instance ID requested by the client does not correspond to a remote Instance Part, we return the same ID back inside

        final CallContext ctx = CallContext.getInstance();
        if (ctx.containsKey ("wasp.service.instance.id.invalid"))
        {
            Tokenizer ttt = new InstanceIDCreatingTokenizer("notFound",ctx.get("wasp.service.instance.id.invalid").toString());
            Map    elementHeaderProperties = new HashMap();
            try
            {
                message.addHeader(INSTID_QNAME,elementHeaderProperties,ttt);
            }
            catch (IOException e)
            {
                log.error("an IOException occurred when adding the instanceID header",e);
                throw new HeaderProcessingException("IOException when adding the instanceID header.");
            }
        }
    }

    public void processInput(Message message) throws HeaderProcessingException
    {
        Tokenizer instanceIDHeader = null;
        try
        {
            // The header is removed as soon as it is read, so it is consumed here.
            instanceIDHeader = message.getHeader(INSTID_QNAME);
            if (instanceIDHeader != null)
                message.removeHeader(INSTID_QNAME);
        }
        catch (MultipleHeadersException e)
        {
            // More than one instance header makes the whole message fail.
            log.error("Too many instanceIDs headers present in one message.");
            throw new HeaderProcessingException("Multiple instanceID headers present in one message.");
        }
        if (instanceIDHeader == null)
            return;

        // state variables for the parser
        new Token();
        byte  state;

        try
        {
            // Scans for the first unqualified <id> or <setId>. Character data is skipped, and so
            // is any other element with its whole subtree, including a qualified <iox:id> and
            // <notFound>.
            state = instanceIDHeader.next();
            // skip character data (4) and any element (2) other than an unqualified <id> or <setId>
            while (state == 2 || state == 4)
                if (state == 4)
                    state = instanceIDHeader.next();
                else
                    if( INSTID_HEADER_ID_NAME.equals (instanceIDHeader.getLocalName()) &&
                        (instanceIDHeader.getNamespace() == null ||
                         instanceIDHeader.getNamespace().length() == 0)
                      ||
                        INSTID_HEADER_SETID_NAME.equals (instanceIDHeader.getLocalName()) &&
                        (instanceIDHeader.getNamespace() == null ||
                         instanceIDHeader.getNamespace().length() == 0)
                      )
                        break;
                    else                            // eat up an uninteresting element
                    {
                        // Depth within the element being skipped. For <a><b/></a> it goes 1, 2, 1,
                        // 0 and the loop stops on </a>.
                        int ignoredElements = 1;
                        do
                        {
                            state = instanceIDHeader.next();
                            switch (state)
                            {
                                case 1:     // end of document
                                    log.error("Unexpected tokenizer end of document in instanceID header.");
                                    throw new HeaderProcessingException("Unexpected tokenizer end of document in instanceID header.");
                                case 2:     // start element
                                    ignoredElements ++;
                                    break;
                                case 3:     // end element
                                    ignoredElements --;
                                    break;
                                default:
                            }
                        }
                        while (ignoredElements > 0);

                        // Reads the token after the skipped subtree so the outer loop tests it.
                        state = instanceIDHeader.next();
                    }

            // The loop also stops at state 1 or 3, at the end of the header or document without a
            // match.
            if (state != 2)
            {
                log.error("no unqualified <id> or <setId> element in the instanceID header");
                throw new HeaderProcessingException("No unqualified <id> or <setId> element in the instanceID header.");
            }

            boolean isSetId = false;
            if (INSTID_HEADER_SETID_NAME.equals(instanceIDHeader.getLocalName()))
                isSetId = true;

            // The element must hold exactly one text token; no text, a child element or any other
            // token is rejected.
            state = instanceIDHeader.next();
            if (state == 3)
            {
                log.error("empty <id> or <setId> element - the header shouldn't have been there at all");
                throw new HeaderProcessingException("empty <id> or <setId> element - the header shouldn't have been there at all");
            }
            else
                if (state == 2)
                {
                    log.error("<id> or <setId> element is invalid for it has children");
                    throw new HeaderProcessingException("<id> or <setId> element is invalid for it has children");
                }
                else
                    if (state != 4)
                    {
                        log.error("malformed <id> or <setId> element");
                        throw new HeaderProcessingException("malformed <id> or <setId> element");
                    }

            final String key = instanceIDHeader.readContent(); // consume the character data
            // set the instance id in the context
            final CallContext context = CallContext.getInstance();
            // A <setId> received by a client goes to the stub context, from which processOutput
            // sends it as <id> on later calls through that stub.
            if (isSetId)
            {
                // we have a <setId> header, this will be used by future http requests to set the service instance ID
                WebService ws = (WebService)context.get("Stub.web-service-implementation");
                if (ws == null)
                {
                    // we are on the server side - this doesn't make sense, so just ignore the header
                    log.warn("setID on something that is not a stub");
                    // Returns before the closing tag is checked, so a server ignores even a
                    // malformed <setId>.
                    return;
                }
                Map context2 = ws.getStubContext();
                context2.put ("wasp.service.instance.id",key);
            }
            else
            {
                // An <id> goes into the call context of the current call.
                context.put ("wasp.service.instance.id",key);
            }

            state = instanceIDHeader.next(); // advance to the matching closing element

            // Anything other than the end tag after the text, for example a second text token, is
            // rejected, but only after the ID has already been stored.
            if (state != 3)
            {
                log.error("malformed <id> or <setId> element");
                throw new HeaderProcessingException("malformed <id> or <setId> element");
            }
        }
        catch (IOException e)
        {
            log.error("an IOException occurred when reading the instanceID header",e);
            throw new HeaderProcessingException("IOException when trying to parse the instanceID header.");
        }
        catch (TokenizerException e)
        {
            log.error("a tokenizer exception occurred when reading the instanceID header",e);
            throw new HeaderProcessingException("Tokenizer exception when trying to parse the instanceID header.");
        }
    }

    public void processInputFault(Message message) throws HeaderProcessingException
    {
    }
}
