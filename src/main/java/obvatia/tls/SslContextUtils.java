/*
 * Builds a trust store from the certificates the JRE already trusts plus every .cer, .crt or .pem
 * file of the certificates config folder, and installs an SSL context that uses it as the JVM
 * default. The JRE issuers are copied first because the new context replaces the default one, so
 * leaving them out would make the server distrust the usual public authorities. Any failure is
 * only logged and the previous default context stays in place, since setDefault is the last step.
 * Nothing happens when the folder is missing or holds no matching files.
 */
package obvatia.tls;

import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Lets the server trust the certificates of the servers it calls (the report servers) besides
 * those the JRE trusts: the certificate files (.cer, .crt, .pem) of Config/certificates/ are added
 * to the default SSL context when the server starts.
 */
public final class SslContextUtils {

    private SslContextUtils() {
    }

    public static void updateJRECertificatesList(AppServer appServer) {
        // The folder name is appended without a separator, so the config folder path must end with
        // one.
        File folder = new File(ABSFolders.getInstance().getConfigFolder() + "certificates");
        // The pattern matches the whole name, case-insensitively, so "a.PEM" is taken and
        // "a.pem.bak" is not; listFiles returns null when the folder does not exist.
        File[] files = folder.listFiles((dir, name) -> name.matches("(?i).*\\.(cer|crt|pem)"));
        if (files == null || files.length == 0) {
            return;
        }
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory store.
            store.load(null, null);
            // A factory initialized with a null store uses the JRE's default trust store.
            X509TrustManager jre = trustManager(null);
            // One counter runs through both loops so every alias is unique, e.g. the JRE issuers
            // get jre-0 to jre-149 and the next file's first certificate ends in -150.
            int i = 0;
            for (X509Certificate cert : jre.getAcceptedIssuers()) {
                store.setCertificateEntry("jre-" + i++, cert);
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    // generateCertificates reads every certificate in the file, so a PEM bundle
                    // adds all of its entries.
                    for (Certificate cert : factory.generateCertificates(in)) {
                        store.setCertificateEntry(file.getName() + "-" + i++, cert);
                    }
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and random source make the context present no client certificate
            // and use the default randomness.
            context.init(null, new TrustManager[] {trustManager(store)}, null);
            // Only code that fetches the default context after this call sees the new trust store.
            SSLContext.setDefault(context);
            // The count is of files, not of certificates.
            ExceptionHandlerServer.addToLogOnly(files.length + " certificate files of " + folder + " are trusted.");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "The certificates of " + folder + " could not be added");
        }
    }

    /**
     * Answers the first X509 trust manager of the default algorithm for the store, with null
     * meaning the JRE's own store.
     */
    private static X509TrustManager trustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("No X509 trust manager");
    }
}
