package com.garnetor.transport.util;

/** No password is stored for the account named in the message. */
public class UnknownAccountException extends Exception {

    public UnknownAccountException(String account) {
        super(account);
    }
}
