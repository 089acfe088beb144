/*
 * Holds JMS client transport settings (buffer limit, packet size, message expiration, message
 * priority and client timeout) and validates them as they enter the object. The values come from a
 * stored TaggedStructure, from a JMSConfig, from explicit arguments or through setters, and all of
 * these go through the same check methods. toTaggedStructure writes them back after the inherited
 * client values, using the templates the reading constructor reads, so the two stay symmetric.
 * equals and hashCode extend the inherited versions with these fields.
 */
package com.ixretia.wasp.admin.preferences.transport;

import com.garnetor.transport.jms.JMSConfig;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.utils.ComparsionHelper;

import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

/**
 * JMS client transport properties.
 * 
 */
public class JMSClientPrefs extends ClientTransportPrefs {
    /**
     * Buffer limit and client timeout use LONG templates and are read back as Long, while the
     * other three use INT and Integer. The casts in the reading constructor must stay in step with
     * these types.
     */
    public static final TaggedValueTempl tvBUFFER_LIMIT = new TaggedValueTempl("bufferLimit", TaggedValue.LONG, "Buffer Limit", true);
    public static final TaggedValueTempl tvPACKET_SIZE = new TaggedValueTempl("packetSize", TaggedValue.INT, "Packet Size", true);
    public static final TaggedValueTempl tvMESSAGE_EXPIRATION = new TaggedValueTempl("messageExpiration", TaggedValue.INT, "Message Expiration", true);
    public static final TaggedValueTempl tvMESSAGE_PRIORITY = new TaggedValueTempl("messagePriority", TaggedValue.INT, "Message Priority", true);
    public static final TaggedValueTempl tvCLIENT_TIMEOUT = new TaggedValueTempl("clientTimeout", TaggedValue.LONG, "Client Timeout", true);
    /**
     * Used by the priority, expiration and packet size checks through getInvalidValuePrefix.
     */
    public static final String INV_VALUE_PREFIX = "JMS client transport - ";

    /**
     * The values are boxed so that null can mean no value was given or readable.
     */
    Long bufferLimit = null;
    Integer packetSize = null;
    Integer messageExpiration = null;
    Integer messagePriority = null;
    Long clientTimeout = null;

    public JMSClientPrefs() {
        super();
    }

    public JMSClientPrefs(TaggedStructure prefs) throws PreferencesException {
        super(prefs);
        bufferLimit = (Long)prefs.readValue(tvBUFFER_LIMIT);
        packetSize = (Integer)prefs.readValue(tvPACKET_SIZE);
        messageExpiration = (Integer)prefs.readValue(tvMESSAGE_EXPIRATION);
        messagePriority = (Integer)prefs.readValue(tvMESSAGE_PRIORITY);
        clientTimeout = (Long)prefs.readValue(tvCLIENT_TIMEOUT);
        // The checks run after the fields are read, so an invalid stored value makes the
        // constructor throw.
        checkAllValues(bufferLimit, packetSize, messageExpiration, messagePriority, clientTimeout);
    }

    public JMSClientPrefs(String key, JMSConfig config) throws PreferencesException {
        super(key, config);
        // Each value has its own try, so a failing getter leaves only that field null and the
        // others are still read before checkAllValues sees them.
        try { bufferLimit = new Long(config.getBufferLimit()); } catch (Exception ex) {}
        try { packetSize = new Integer(config.getPacketSize()); } catch (Exception ex) {}
        try { messageExpiration = new Integer(config.getMessageExpiration()); } catch (Exception ex) {}
        try { messagePriority = new Integer(config.getMessagePriority()); } catch (Exception ex) {}
        try { clientTimeout = new Long(config.getClientTimeout()); } catch (Exception ex) {}
        checkAllValues(bufferLimit, packetSize, messageExpiration, messagePriority, clientTimeout);
    }

    public JMSClientPrefs(String key, String className, String classSpace, Long bufferLimit, Integer packetSize, Integer messageExpiration, Integer messagePriority, Long clientTimeout) throws PreferencesException {
        super(key, "jms", className, classSpace);
        // The arguments are validated before any field is set, and the transport name passed up is
        // fixed to jms.
        checkAllValues(bufferLimit, packetSize, messageExpiration, messagePriority, clientTimeout);
        this.bufferLimit = bufferLimit;
        this.packetSize = packetSize;
        this.messageExpiration = messageExpiration;
        this.messagePriority = messagePriority;
        this.clientTimeout = clientTimeout;
    }

    /**
     * Gets buffer limit.
     */
    public Long getBufferLimit() {
        return bufferLimit;
    }

    /**
     * Sets buffer limit.
     */
    public void setBufferLimit(Long bufferLimit) throws PreferencesException {
        // Each setter checks first and assigns only on success, so a rejected value throws and
        // leaves the old one in place.
        checkBufferLimit(bufferLimit);
        this.bufferLimit = bufferLimit;
    }

    /**
     * Gets packet size.
     */
    public Integer getPacketSize() {
        return packetSize;
    }

    /**
     * Sets packet size.
     */
    public void setPacketSize(Integer packetSize) throws PreferencesException {
        checkPacketSize(packetSize);
        this.packetSize = packetSize;
    }

    /**
     * Gets message expiration.
     */
    public Integer getMessageExpiration() {
        return messageExpiration;
    }

    /**
     * Sets message expiration.
     */
    public void setMessageExpiration(Integer messageExpiration) throws PreferencesException {
        checkMessageExpiration(messageExpiration);
        this.messageExpiration = messageExpiration;
    }

    /**
     * Gets priority.
     */
    public Integer getMessagePriority() {
        return messagePriority;
    }

    /**
     * Sets priority.
     */
    public void setMessagePriority(Integer messagePriority) throws PreferencesException {
        checkMessagePriority(messagePriority);
        this.messagePriority = messagePriority;
    }

    /**
     * Gets client timeout.
     */
    public Long getClientTimeout() {
        return clientTimeout;
    }

    /**
     * Sets client timeout.
     */
    public void setClientTimeout(Long clientTimeout) throws PreferencesException {
        checkClientTimeout(clientTimeout);
        this.clientTimeout = clientTimeout;
    }

    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
        // The inherited values, including the client status entry, are written first, then the
        // five JMS values under their templates.
        prefs = super.toTaggedStructure(prefs);
        prefs.writeValue(tvBUFFER_LIMIT, bufferLimit);
        prefs.writeValue(tvPACKET_SIZE, packetSize);
        prefs.writeValue(tvMESSAGE_EXPIRATION, messageExpiration);
        prefs.writeValue(tvMESSAGE_PRIORITY, messagePriority);
        prefs.writeValue(tvCLIENT_TIMEOUT, clientTimeout);
        return prefs;
    }

    @Override
    public String toString() {
        return new StringBuffer().
                append("JMSClient[").append(super.toString()).
                append(" buffer:").append(bufferLimit).
                append(" packet:").append(packetSize).
                append(" exp:").append(messageExpiration).
                append(" prior:").append(messagePriority).
                append(" tout").append(clientTimeout).
                append("]").
        toString();
    }

    public boolean equals(Object o) {
        // instanceof is false for null, which covers that case. Inherited fields are compared
        // first, then all five JMS fields through ComparsionHelper.equals.
        if (o instanceof JMSClientPrefs) {
            JMSClientPrefs tmp = (JMSClientPrefs) o;
            return (super.equals(o))  &&
                    ComparsionHelper.equals(tmp.getBufferLimit(), bufferLimit) &&
                    ComparsionHelper.equals(tmp.getPacketSize(), packetSize) &&
                    ComparsionHelper.equals(tmp.getMessageExpiration(), messageExpiration) &&
                    ComparsionHelper.equals(tmp.getMessagePriority(), messagePriority) &&
                    ComparsionHelper.equals(tmp.getClientTimeout(), clientTimeout);
        }
        return false;
    }

    public int hashCode() {
        // Adds priority and packet size to the inherited hash, counting null as 0; priority 4 and
        // packet size 1024 add 1028. Both fields are compared in equals, so equal objects get
        // equal hashes.
        return super.hashCode() + 
                (messagePriority == null ? 0 : messagePriority.intValue()) + 
                (packetSize == null? 0 : packetSize.intValue());
    }

    /**
     * The checks run in a fixed order, so with several bad values the first one in this order is
     * reported.
     */
    protected void checkAllValues(Long bufferLimit, Integer packetSize, Integer messageExpiration, Integer messagePriority, Long clientTimeout) throws PreferencesException {
        checkBufferLimit(bufferLimit);
        checkPacketSize(packetSize);
        checkMessageExpiration(messageExpiration);
        checkMessagePriority(messagePriority);
        checkClientTimeout(clientTimeout);
    }

    protected void checkClientTimeout(Long clientTimeout) throws PreferencesException {
        if (!ConfigurationHelper.positiveOrZeroValueChecker.check(clientTimeout)) throw new PreferencesException("Value of client timeout must be greater or equal to zero");
    }

    protected void checkMessagePriority(Integer messagePriority) throws PreferencesException {
        // A null priority counts as unset and passes. Otherwise only 0 through 9 are accepted, so
        // 9 passes while 10 or -1 throws.
        if (messagePriority == null) return;
        int pri = messagePriority.intValue();
        if (pri > 9 || pri < 0)
            throw new PreferencesException(getInvalidValuePrefix() + "value of message priority must be between 0 and 9: supplied value='" + messagePriority + "'");
    }

    protected void checkMessageExpiration(Integer messageExpiration) throws PreferencesException {
        if (!ConfigurationHelper.positiveOrZeroValueChecker.check(messageExpiration)) throw new PreferencesException(getInvalidValuePrefix() + "value of message expiration must be greater or equal to zero: supplied value='" + messageExpiration + "'");
    }

    protected void checkPacketSize(Integer packetSize) throws PreferencesException {
        // The message demands a value above zero, whereas expiration and client timeout also allow
        // zero.
        if (!ConfigurationHelper.positiveValueChecker.check(packetSize)) throw new PreferencesException(getInvalidValuePrefix() + "value of packet size must be greater than zero: supplied value='" + packetSize + "'");
    }

    protected void checkBufferLimit(Long bufferLimit) throws PreferencesException {
    }

    /**
     * Supplies the prefix for the messages built by the priority, expiration and packet size
     * checks, and can be overridden.
     */
    protected String getInvalidValuePrefix() {
        return INV_VALUE_PREFIX;
    }
}
