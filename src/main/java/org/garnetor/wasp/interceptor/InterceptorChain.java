package org.garnetor.wasp.interceptor;

/**
 * The ordered interceptors of a processing configuration, each named as registered in the
 * InterceptorRepository, with the direction of the messages it sees.
 */
public interface InterceptorChain {

    void add(String name, int direction);

    void add(String name, int position, int direction);

    int size();

    String getName(int index);

    int getDirection(int index);

    void remove(int index);
}
