package org.garnetor.security.providers;

import com.garnetor.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;

import org.garnetor.security.AuthResult;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.security.spi.ClientSecurityProvider;

/**
 * The "HttpBasic" security provider: a client sends the user id and password in the HTTP
 * Authorization header ("Basic " and the Base64 of "user:password"); the server checks them
 * against the "password" property of the user in the user store.
 */
public class HttpBasicProvider implements ClientSecurityProvider {

    public static final String NAME = "HttpBasic";

    /**
     * The client side: the password is only checked by the server, so authentication keeps the
     * name and password as credentials for the calls.
     */
    public static final PrincipalAuthenticator CLIENT_AUTHENTICATOR = new PrincipalAuthenticator() {
        public AuthResult authenticate(String name, byte[] password) {
            return result(new BasicCredentials(name, new String(password, StandardCharsets.UTF_8)));
        }
    };

    /**
     * The server side: the user store must hold the user with this password.
     */
    public static final PrincipalAuthenticator SERVER_AUTHENTICATOR = new PrincipalAuthenticator() {
        public AuthResult authenticate(String name, byte[] password) {
            String pwd = new String(password, StandardCharsets.UTF_8);
            Object stored;
            try {
                stored = PStore.getInstance(null).getUserStore().getUserProperty(name, "password");
            } catch (BadPasswordException e) {
                stored = null;
            }
            if (stored == null || !stored.equals(pwd)) {
                AuthResult failed = new AuthResult();
                failed.resultCode = 1;
                return failed;
            }
            return result(new BasicCredentials(name, pwd));
        }
    };

    private static AuthResult result(BasicCredentials creds) {
        AuthResult result = new AuthResult();
        result.creds = creds;
        return result;
    }

    /**
     * The value of the Authorization header for the credentials, null if they are not HTTP Basic
     * ones.
     */
    public static String toAuthorization(Object creds) {
        if (!(creds instanceof BasicCredentials)) {
            return null;
        }
        BasicCredentials basic = (BasicCredentials) creds;
        byte[] pair = (basic.name + ":" + basic.password).getBytes(StandardCharsets.UTF_8);
        return "Basic " + new String(Base64.encode(pair, false), StandardCharsets.US_ASCII);
    }

    /**
     * Checks the Authorization header of a request with the server authenticator; null if it is
     * not an HTTP Basic one or the user or password is wrong.
     */
    public static ReceivedCredentials accept(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair = new String(Base64.decode(authorization.substring(6).trim().getBytes(StandardCharsets.US_ASCII)),
                StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        AuthResult result = SERVER_AUTHENTICATOR.authenticate(pair.substring(0, colon),
                pair.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
        return result.resultCode == 0 ? (ReceivedCredentials) result.creds : null;
    }

    /**
     * HTTP Basic keeps nothing per stub: each request carries the credentials of its call.
     */
    public void setCurrent(Map stub) {
    }

    public void unsetCurrent(Map stub) {
    }

    /**
     * A user id and password; the subject holds the user as a WASPPrincipal.
     */
    static class BasicCredentials implements ReceivedCredentials {

        private final String name;

        private final String password;

        private final Subject subject;

        BasicCredentials(String name, String password) {
            this.name = name;
            this.password = password;
            subject = new Subject(true, Collections.singleton(new WASPPrincipal(name)), Collections.EMPTY_SET,
                    Collections.EMPTY_SET);
        }

        public Subject getSubject() {
            return subject;
        }
    }
}
