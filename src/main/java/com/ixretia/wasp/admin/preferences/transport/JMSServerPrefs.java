/*
 * Holds the settings of a JMS server transport as an editable preferences object on top of
 * ServerTransportPrefs. An instance is filled from a TaggedStructure, read from a live JMSConfig,
 * or given value by value. Each of those three constructors ends by running checkAllValues, so a
 * rejected buffer limit, packet size, communication type, expiration, priority or timeout raises
 * PreferencesException. The validating setters call the same per-field check methods.
 * toTaggedStructure writes the fields under the same TaggedValueTempl templates the reading
 * constructor uses, and every error message starts with the text from getInvalidValuePrefix.
 */
package com.ixretia.wasp.admin.preferences.transport;

import com.garnetor.transport.jms.JMSConfig;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.utils.ComparsionHelper;

import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class JMSServerPrefs extends ServerTransportPrefs {
    /**
     * Each template carries a key, a TaggedValue type, a display label and a flag. The reading
     * constructor and toTaggedStructure use the same template for a field, so changing a key or
     * type here changes both the read and the write side.
     */
    public static final TaggedValueTempl tvJMS_DEST_NAME = new TaggedValueTempl("jmsDestName", TaggedValue.STRING, "JMS Destination Name", true);
    public static final TaggedValueTempl tvJMS_DEST_FACTORY_NAME = new TaggedValueTempl("jmsDestFactoryName", TaggedValue.STRING, "JMS Destination Factory Name", true);
    public static final TaggedValueTempl tvBASE_CONTEXT = new TaggedValueTempl("baseContext", TaggedValue.STRING, "Base Context", true);
    public static final TaggedValueTempl tv = new TaggedValueTempl("", TaggedValue.STRING, "", true);
    /**
     * bufferLimit and clientTimeout are declared LONG and the other numbers INT, which matches the
     * Long and Integer casts in the TaggedStructure constructor.
     */
    public static final TaggedValueTempl tvBUFFER_LIMIT = new TaggedValueTempl("bufferLimit", TaggedValue.LONG, "Buffer Limit", true);
    public static final TaggedValueTempl tvPACKET_SIZE = new TaggedValueTempl("packetSize", TaggedValue.INT, "Packet Size", true);
    public static final TaggedValueTempl tvCOMMUNICATION_TYPE = new TaggedValueTempl("communicationType", TaggedValue.STRING, "Communication Type", true);
    public static final TaggedValueTempl tvSERVER_ID = new TaggedValueTempl("serverID", TaggedValue.STRING, "Server Identification", true);
    public static final TaggedValueTempl tvMESSAGE_EXPIRATION = new TaggedValueTempl("messageExpiration", TaggedValue.INT, "Message Expiration", true);
    public static final TaggedValueTempl tvMESSAGE_PRIORITY = new TaggedValueTempl("messagePriority", TaggedValue.INT, "Message Priority", true);
    public static final TaggedValueTempl tvCLIENT_TIMEOUT = new TaggedValueTempl("clientTimeout", TaggedValue.LONG, "Client Timeout", true);

    /**
     * Prefix for check error messages; it is returned through getInvalidValuePrefix.
     */
    public static final String INV_VALUE_PREFIX = "JMS server transport - ";

    /**
     * Every field starts as null, and communicationType gets the same null default without an
     * initializer. Fields also stay null when their getter fails in the JMSConfig constructor.
     */
    String jmsDestName = null;
    String jmsDestFactoryName = null;
    String baseContext = null;
    Long bufferLimit = null;
    Integer packetSize = null;
    String communicationType;
    String serverID = null;
    Integer messageExpiration = null;
    Integer messagePriority = null;
    Long clientTimeout = null;

    /**
     * Leaves every field null and runs no checks. Unlike the other constructors, it can therefore
     * produce an object that checkAllValues would reject, for example one with a null
     * communication type.
     */
    public JMSServerPrefs() {
    }

    /**
     * Reads the superclass values first, then each field by its template, casting to the type
     * declared there. Validation runs only after all ten values are read, so the first failing
     * check in checkAllValues order decides the message.
     */
    public JMSServerPrefs(TaggedStructure prefs) throws PreferencesException {
        super(prefs);
        jmsDestName = (String) prefs.readValue(tvJMS_DEST_NAME);
        jmsDestFactoryName = (String) prefs.readValue(tvJMS_DEST_FACTORY_NAME);
        baseContext = (String) prefs.readValue(tvBASE_CONTEXT);
        bufferLimit = (Long) prefs.readValue(tvBUFFER_LIMIT);
        packetSize = (Integer) prefs.readValue(tvPACKET_SIZE);
        communicationType = (String) prefs.readValue(tvCOMMUNICATION_TYPE);
        serverID = (String) prefs.readValue(tvSERVER_ID);
        messageExpiration = (Integer) prefs.readValue(tvMESSAGE_EXPIRATION);
        messagePriority = (Integer) prefs.readValue(tvMESSAGE_PRIORITY);
        clientTimeout = (Long) prefs.readValue(tvCLIENT_TIMEOUT);

        checkAllValues(bufferLimit, packetSize, communicationType, messageExpiration, 
                        messagePriority, clientTimeout);
    }

    /**
     * Copies values from a JMSConfig. Each getter sits in its own try block that discards any
     * exception, so one failing getter leaves only its own field null and the remaining values are
     * still read.
     */
    public JMSServerPrefs(String key, JMSConfig config, boolean isStarted) throws PreferencesException {
        super(key, config, isStarted);
        try {
            jmsDestName = config.getJMSDestName();
        } catch (Exception e) {
        }
        try {
            jmsDestFactoryName = config.getJMSDestFactoryName();
        } catch (Exception e) {
        }
        try {
            baseContext = config.getBaseContext();
        } catch (Exception e) {
        }
        try {
            bufferLimit = new Long(config.getBufferLimit());
        } catch (Exception e) {
        }
        try {
            packetSize = new Integer(config.getPacketSize());
        } catch (Exception e) {
        }
        try {
            communicationType = config.getType();
        } catch (Exception e) {
        }
        try {
            serverID = config.getServerID();
        } catch (Exception e) {
        }
        try {
            messageExpiration = new Integer(config.getMessageExpiration());
        } catch (Exception e) {
        }
        try {
            messagePriority = new Integer(config.getMessagePriority());
        } catch (Exception e) {
        }
        try {
            clientTimeout = new Long(config.getClientTimeout());
        } catch (Exception e) {
        }

        // The checks then see any nulls left behind. A failed getType leaves communicationType
        // null, which checkCommunicationType rejects, so the constructor throws. A failed
        // getMessagePriority leaves a null that checkMessagePriority accepts.
        checkAllValues(bufferLimit, packetSize, communicationType, messageExpiration, 
                        messagePriority, clientTimeout);
    }

    /**
     * Takes every value as an argument. name, className and classSpace go to the superclass, while
     * bufferLimit and the JMS values are stored here. The fields are assigned before the check,
     * but a failed check throws, so the caller never receives the object.
     */
    public JMSServerPrefs(String key, String name, String className, String classSpace, 
                    Long bufferLimit, boolean isStarted,
                    String jmsDestName, String jmsDestFactoryName, String baseContext,
                    Integer packetSize, String communicationType, String serverID,
                    Integer messageExpiration, Integer messagePriority, Long clientTimeout) 
                    throws PreferencesException {
        super(key, name, className, classSpace, isStarted);
        this.jmsDestName = jmsDestName;
        this.jmsDestFactoryName = jmsDestFactoryName;
        this.baseContext = baseContext;
        this.bufferLimit = bufferLimit;
        this.packetSize = packetSize;
        this.communicationType = communicationType;
        this.serverID = serverID;
        this.messageExpiration = messageExpiration;
        this.messagePriority = messagePriority;
        this.clientTimeout = clientTimeout;

        checkAllValues(bufferLimit, packetSize, communicationType, messageExpiration, 
                        messagePriority, clientTimeout);
    }

    public String getJMSDestName() {
        return this.jmsDestName;
    }

    public void setJMSDestName(String jmsDestName) {
        this.jmsDestName = jmsDestName;
    }

    public String getJMSDestFactoryName() {
        return this.jmsDestFactoryName;
    }

    public void setJMSDestFactoryName(String jmsDestFactoryName) {
        this.jmsDestFactoryName = jmsDestFactoryName;
    }

    public String getBaseContext() {
        return this.baseContext;
    }

    public void setBaseContext(String baseContext) {
        this.baseContext = baseContext;
    }

    public Long getBufferLimit() {
        return this.bufferLimit;
    }

    /**
     * Checks before assigning, so a rejected value leaves the previous one in place. The
     * destination-name, factory-name, base-context and server-ID setters store their value without
     * any check.
     */
    public void setBufferLimit(Long bufferLimit) throws PreferencesException {
        checkBufferLimit(bufferLimit);
        this.bufferLimit = bufferLimit;
    }

    public Integer getPacketSize() {
        return this.packetSize;
    }

    public void setPacketSize(Integer packetSize) throws PreferencesException {
        checkPacketSize(packetSize);
        this.packetSize = packetSize;
    }

    public String getCommunicationType() {
        return this.communicationType;
    }

    public void setCommunicationType(String communicationType) throws PreferencesException {
        checkCommunicationType(communicationType);
        this.communicationType = communicationType;
    }

    public String getServerID() {
        return this.serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public Integer getMessageExpiration() {
        return this.messageExpiration;
    }

    public void setMessageExpiration(Integer messageExpiration) throws PreferencesException {
        checkMessageExpiration(messageExpiration);
        this.messageExpiration = messageExpiration;
    }

    public Integer getMessagePriority() {
        return this.messagePriority;
    }

    public void setMessagePriority(Integer messagePriority) throws PreferencesException {
        checkMessagePriority(messagePriority);
        this.messagePriority = messagePriority;
    }

    public Long getClientTimeout() {
        return this.clientTimeout;
    }

    public void setClientTimeout(Long clientTimeout) throws PreferencesException {
        checkClientTimeout(clientTimeout);
        this.clientTimeout = clientTimeout;
    }

    /**
     * Lets the superclass write its values into prefs first and continues with the structure it
     * returns. It then adds the ten JMS values, nulls included, under their templates.
     */
    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
        prefs = super.toTaggedStructure(prefs);

        prefs.writeValue(tvJMS_DEST_NAME, this.jmsDestName);
        prefs.writeValue(tvJMS_DEST_FACTORY_NAME, this.jmsDestFactoryName);
        prefs.writeValue(tvBASE_CONTEXT, this.baseContext);
        prefs.writeValue(tvBUFFER_LIMIT, this.bufferLimit);
        prefs.writeValue(tvPACKET_SIZE, this.packetSize);
        prefs.writeValue(tvCOMMUNICATION_TYPE, this.communicationType);
        prefs.writeValue(tvSERVER_ID, this.serverID);
        prefs.writeValue(tvMESSAGE_EXPIRATION, this.messageExpiration);
        prefs.writeValue(tvMESSAGE_PRIORITY, this.messagePriority);
        prefs.writeValue(tvCLIENT_TIMEOUT, this.clientTimeout);
        
        return prefs;
    }

    /**
     * Shows only the numeric settings next to the superclass text. Destination names, base
     * context, communication type and server ID are left out.
     */
    public String toString() {
        return "JMSServer[" + super.toString() + 
               " buffer:" + bufferLimit + 
               " packet:" + packetSize + " exp:" + messageExpiration + " prior:" + messagePriority +
               " tout" + clientTimeout + "]";
    }

    /**
     * Requires o to be a JMSServerPrefs; null fails instanceof and gives false. It then requires
     * superclass equality and compares each of the ten fields through ComparsionHelper.equals,
     * stopping at the first mismatch.
     */
    public boolean equals(Object o) {
        if (o instanceof JMSServerPrefs) {        
            JMSServerPrefs tmp = (JMSServerPrefs) o;
            return super.equals(o) &&
                    ComparsionHelper.equals(tmp.getJMSDestName(), this.jmsDestName) &&
                    ComparsionHelper.equals(tmp.getJMSDestFactoryName(), this.jmsDestFactoryName) &&
                    ComparsionHelper.equals(tmp.getBaseContext(), this.baseContext) &&
                    ComparsionHelper.equals(tmp.getBufferLimit(), this.bufferLimit) &&
                    ComparsionHelper.equals(tmp.getPacketSize(), this.packetSize) &&
                    ComparsionHelper.equals(tmp.getCommunicationType(), this.communicationType) &&
                    ComparsionHelper.equals(tmp.getServerID(), this.serverID) &&
                    ComparsionHelper.equals(tmp.getMessageExpiration(), this.messageExpiration) &&
                    ComparsionHelper.equals(tmp.getMessagePriority(), this.messagePriority) &&
                    ComparsionHelper.equals(tmp.getClientTimeout(), this.clientTimeout);
        }
        return false;
    }

    /**
     * Adds to the superclass hash the hash of jmsDestName and the int value of packetSize, with
     * null counting as 0. Example: a superclass hash of 100, a null jmsDestName and a packetSize
     * of 1024 give 1124. The other fields do not affect the hash, and the int sum wraps on
     * overflow.
     */
    public int hashCode() {
        return super.hashCode() + (jmsDestName == null ? 0 : jmsDestName.hashCode()) +
                                  (packetSize == null ? 0 : packetSize.intValue());
    }

    /**
     * Runs the six checks in a fixed order and stops at the first PreferencesException. The string
     * fields other than communicationType are not checked here.
     */
    protected void checkAllValues(Long bufferLimit, Integer packetSize, String communicationType,
                                  Integer messageExpiration, Integer messagePriority, Long clientTimeout) throws PreferencesException {
        checkBufferLimit(bufferLimit);
        checkPacketSize(packetSize);
        checkCommunicationType(communicationType);
        checkMessageExpiration(messageExpiration);
        checkMessagePriority(messagePriority);
        checkClientTimeout(clientTimeout);
    }

    /**
     * Delegates to ConfigurationHelper's shared positive-or-zero checker; on rejection the message
     * states the at-least-zero rule.
     */
    protected void checkClientTimeout(Long clientTimeout) throws PreferencesException {
        if (!ConfigurationHelper.positiveOrZeroValueChecker.check(clientTimeout))
            throw new PreferencesException("Value of client timeout must be greater or equal to zero");
    }

    /**
     * A null priority returns without any check. Otherwise the value must lie in 0..9 inclusive,
     * so 9 passes while 10 or -1 throws, naming the supplied value.
     */
    protected void checkMessagePriority(Integer messagePriority) throws PreferencesException {
        if (messagePriority == null) {
            return;
        }

        int pri = messagePriority.intValue();
        if (pri > 9 || pri < 0) {
            throw new PreferencesException(getInvalidValuePrefix() + 
                "value of message priority must be between 0 and 9: supplied value='" + messagePriority + "'");
        }
    }

    /**
     * Uses the positive-or-zero checker, so according to its message an expiration of 0 is
     * allowed.
     */
    protected void checkMessageExpiration(Integer messageExpiration) throws PreferencesException {
        if (!ConfigurationHelper.positiveOrZeroValueChecker.check(messageExpiration))
            throw new PreferencesException(getInvalidValuePrefix() + 
                "value of message expiration must be greater or equal to zero: supplied value=\'" + messageExpiration + "\'");
    }

    /**
     * Uses the positive checker rather than the positive-or-zero one, so according to the message
     * a packet size of 0 is rejected while 0 passes for expiration.
     */
    protected void checkPacketSize(Integer packetSize) throws PreferencesException {
        if (!ConfigurationHelper.positiveValueChecker.check(packetSize)) {
            throw new PreferencesException(getInvalidValuePrefix() + 
                "value of packet size must be greater than zero: supplied value=\'" + packetSize + "\'");
        }
    }

    /**
     * Accepts any value, null included. Because it is protected, a subclass can override it, and
     * both setBufferLimit and checkAllValues will then use the override.
     */
    protected void checkBufferLimit(Long bufferLimit) throws PreferencesException {
    }

    /**
     * Compares exactly and case-sensitively against the two literals, so null, "Topic" or "queue "
     * are all rejected.
     */
    protected void checkCommunicationType(String communicationType) throws PreferencesException {
        // Value of communication type must be 'topic' or 'queue' !!!
        if (!"topic".equals(communicationType) && !"queue".equals(communicationType)) {
            throw new PreferencesException(getInvalidValuePrefix() + 
                "value of communication type must be 'topic' or 'queue': supplied value=\'" + communicationType + "\'");
        }
    }

    /**
     * A subclass can override this to change the start of every message built with it.
     */
    protected String getInvalidValuePrefix() {
        return INV_VALUE_PREFIX;
    }
    
}
