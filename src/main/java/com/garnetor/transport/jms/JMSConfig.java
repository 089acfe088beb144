/*
 * Declares paired getters and setters for a JMS transport entry's settings: destination and
 * factory names, a base context, buffer limit and packet size, type and server ID, message
 * expiration and priority, and client timeout. As an interface it fixes no units, defaults or
 * ranges; whichever class implements it decides them.
 */
package com.garnetor.transport.jms;

import org.garnetor.transport.config.TransportConfig;

/**
 * The settings of a JMS transport entry, as the administration reads and changes them.
 */
public interface JMSConfig extends TransportConfig {

    public String getJMSDestName();

    public void setJMSDestName(String name);

    public String getJMSDestFactoryName();

    public void setJMSDestFactoryName(String name);

    public String getBaseContext();

    public void setBaseContext(String context);

    public long getBufferLimit();

    public void setBufferLimit(long limit);

    public int getPacketSize();

    public void setPacketSize(int size);

    public String getType();

    public void setType(String type);

    public String getServerID();

    public void setServerID(String id);

    public int getMessageExpiration();

    public void setMessageExpiration(int expiration);

    public int getMessagePriority();

    public void setMessagePriority(int priority);

    public long getClientTimeout();

    public void setClientTimeout(long timeout);
}
