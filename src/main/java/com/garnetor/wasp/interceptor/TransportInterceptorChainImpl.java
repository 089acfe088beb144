/*
 * Keeps an ordered chain of interceptor names with one direction per entry, in two lists that
 * every synchronized method changes together, so index i of one list always belongs with index i
 * of the other.
 */
package com.garnetor.wasp.interceptor;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.wasp.interceptor.InterceptorChain;

/**
 * An interceptor chain: the names of its interceptors in order, each with the direction of the
 * messages it sees.
 */
public class TransportInterceptorChainImpl implements InterceptorChain
{
    private List names = new ArrayList();
    private List directions = new ArrayList();

    public synchronized void add(String name, int direction)
    {
        add(name, names.size(), direction);
    }

    public synchronized void add(String name, int position, int direction)
    {
        // If the position is out of range, names.add throws before directions is touched, so the
        // two lists stay aligned.
        names.add(position, name);
        directions.add(position, new Integer(direction));
    }

    public synchronized int size()
    {
        return names.size();
    }

    public synchronized String getName(int index)
    {
        return (String) names.get(index);
    }

    public synchronized int getDirection(int index)
    {
        return ((Integer) directions.get(index)).intValue();
    }

    public synchronized void remove(int index)
    {
        names.remove(index);
        directions.remove(index);
    }
}
