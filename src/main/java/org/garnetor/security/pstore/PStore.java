package org.garnetor.security.pstore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.config.SecurityModuleConfig;

/**
 * The server's principal store: its user store (conf/users.properties of the wasp home) and key
 * store (conf/keystore.p12). A new wasp home gets the users of the resource users.properties
 * beside this class. The SecurityModule's pStoreInitParams name the serializers (classes) of user
 * properties (serializer names).
 */
public class PStore {

    /**
     * The key store's password when none is given.
     */
    public static final String DEFAULT_PASSWORD = "wasp";

    private static PStore instance;

    private final String password;

    private final UserStore userStore;

    private final KeyStore keyStore;

    private PStore(String password) throws BadPasswordException, IOException {
        this.password = password;
        File users = getWaspHomeFile("conf/users.properties");
        if (!users.exists()) {
            users.getParentFile().mkdirs();
            InputStream in = PStore.class.getResourceAsStream("users.properties");
            try {
                Files.copy(in, users.toPath());
            } finally {
                in.close();
            }
        }
        Map serializers = new HashMap();
        Configurable module = ((Configurator) Context.getInstance("org.garnetor.config.Configurator"))
                .getConfigurable("module", "SecurityModule");
        SecurityModuleConfig.PStoreInitParams params = module == null ? null
                : ((SecurityModuleConfig) module.narrow(SecurityModuleConfig.class)).getPStoreInitParams();
        SecurityModuleConfig.PropertySerializer[] configured = params == null
                ? new SecurityModuleConfig.PropertySerializer[0] : params.getPropertySerializers();
        for (int i = 0; i < configured.length; i++) {
            try {
                serializers.put(configured[i].getSerializerName(),
                        Class.forName(configured[i].getProviderClass()).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IOException("Can't make the property serializer " + configured[i].getProviderClass(), e);
            }
        }
        userStore = new FileUserStore(users, serializers);
        keyStore = new FileKeyStore(getWaspHomeFile("conf/keystore.p12"), password);
    }

    /**
     * The store, opened with the password (null for the default one) on first use.
     */
    public static synchronized PStore getInstance(String password) throws BadPasswordException {
        if (instance == null) {
            try {
                instance = new PStore(password == null ? DEFAULT_PASSWORD : password);
            } catch (IOException e) {
                throw new UserStoreException("Can't open the principal store", e);
            }
        } else if (password != null && !password.equals(instance.password)) {
            throw new BadPasswordException("The password does not open the principal store");
        }
        return instance;
    }

    public UserStore getUserStore() {
        return userStore;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * A file of the running server's wasp home.
     */
    public static File getWaspHomeFile(String path) {
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        try {
            return new File(new URL(configurator.getWaspLocation()).getFile(), path);
        } catch (IOException e) {
            throw new UserStoreException("The wasp location is not a file path: " + configurator.getWaspLocation(), e);
        }
    }
}
