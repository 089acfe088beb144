package com.garnetor.wasp.client;

import org.garnetor.wasp.MessageAttachment;

/** The interface of the stub test's service. */
public interface Shop {
    Item[] find(Item query) throws NotFound;

    MessageAttachment echo(MessageAttachment data);

    int twice(int n);

    String twice(String text);
}
