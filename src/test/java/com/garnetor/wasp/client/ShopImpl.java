package com.garnetor.wasp.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import org.garnetor.wasp.MessageAttachment;

/** The stub test's service: deployed on the server in a package. */
public class ShopImpl implements Shop {

    /** Items named the query's name and 1, 2, ... query.count; none for an empty name. */
    public Item[] find(Item query) throws NotFound {
        if (query.getName() == null || query.getName().length() == 0) {
            throw new NotFound("nothing is named ''");
        }
        Item[] items = new Item[query.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Item();
            items[i].setName(query.getName() + (i + 1));
            items[i].setCount(i + 1);
        }
        return items;
    }

    /** stock.wsdl's count: the length of the name; stock, ten times that; the name added to the note. */
    public int count(String name, IntHolder stock, StringHolder note) {
        stock.value = 10 * name.length();
        note.value = note.value + " " + name;
        return name.length();
    }

    public int twice(int n) {
        return 2 * n;
    }

    public String twice(String text) {
        return text + text;
    }

    /** The data upper-cased, as text/plain. */
    public MessageAttachment echo(MessageAttachment data) {
        try {
            MessageAttachment answer = new MessageAttachment();
            answer.setData(new ByteArrayInputStream(new String(data.getData().readAllBytes(), "UTF-8").toUpperCase().getBytes("UTF-8")));
            answer.setContentType("text/plain");
            return answer;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
