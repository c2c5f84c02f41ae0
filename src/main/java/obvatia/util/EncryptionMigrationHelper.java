/*
 * Scans the server properties for values in ENC(...) form, checks that a key is available and
 * test-decrypts each value. validateEncryptionKey has to run first, because decrypt sets whatever
 * getKey returns without checking it. The decrypted texts are thrown away; the only effect of
 * decrypt is an exception when a value does not decrypt with the key.
 */
package obvatia.util;

import java.util.ArrayList;
import java.util.List;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.jasypt.salt.RandomSaltGenerator;

/**
 * Checks, before Spring starts, the encrypted settings of application.properties (values written
 * as ENC(...) by PropertyEncryptor with Jasypt): the Jasypt key must be given (the system property
 * jasypt.encryptor.password or the environment variable JASYPT_ENCRYPTOR_PASSWORD), and every
 * encrypted value must decrypt with it, so that a wrong key stops the start with a clear message.
 */
public final class EncryptionMigrationHelper {

    private static final String KEY_PROPERTY = "jasypt.encryptor.password";
    private static final String KEY_VARIABLE = "JASYPT_ENCRYPTOR_PASSWORD";

    private EncryptionMigrationHelper() {
    }

    private static String getKey() {
        String key = System.getProperty(KEY_PROPERTY);
        // The system property wins over the environment variable.
        return key != null ? key : System.getenv(KEY_VARIABLE);
    }

    private static List<String> getEncryptedKeys() {
        ServerPropertiesImpl props = ServerPropertiesImpl.getInstance();
        List<String> keys = new ArrayList<>();
        for (String name : props.getPropertyNames()) {
            String value = props.getProperty(name).trim();
            // After trimming, a value counts as encrypted only when it both starts with ENC( and
            // ends with ).
            if (value.startsWith("ENC(") && value.endsWith(")")) {
                keys.add(name);
            }
        }
        return keys;
    }

    /** Fails when application.properties holds encrypted values and no Jasypt key is given. */
    public static void validateEncryptionKey() {
        // An empty key counts as missing; when there are no encrypted values, no key is needed.
        if (!getEncryptedKeys().isEmpty() && (getKey() == null || getKey().isEmpty())) {
            throw new IllegalStateException("application.properties holds encrypted values but no encryption key is given ("
                    + KEY_PROPERTY + " or " + KEY_VARIABLE + ")");
        }
    }

    /**
     * Decrypts the encrypted values of application.properties with the key, with the settings of
     * the Jasypt Spring Boot encryptor; throws EncryptionOperationNotPossibleException when the
     * key does not fit.
     */
    public static void decrypt() {
        List<String> keys = getEncryptedKeys();
        if (keys.isEmpty()) {
            return;
        }
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(getKey());
        // Algorithm, iterations, output type and generators must match the settings the values
        // were encrypted with, or decryption fails. Salt and IV are read from the start of each
        // encrypted value.
        encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
        encryptor.setKeyObtentionIterations(1000);
        encryptor.setSaltGenerator(new RandomSaltGenerator());
        encryptor.setIvGenerator(new RandomIvGenerator());
        encryptor.setStringOutputType("base64");
        ServerPropertiesImpl props = ServerPropertiesImpl.getInstance();
        for (String name : keys) {
            String value = props.getProperty(name).trim();
            // substring strips ENC( and the closing parenthesis, so ENC(abc) gives abc.
            encryptor.decrypt(value.substring(4, value.length() - 1));
        }
    }
}
