/*
 * Builds, once per process, the SSLContext used for the cloud gateway connection and returns that
 * same instance afterwards. Trust setup depends on the unit's flags: a gammaBoard gets a "TLS"
 * context trusting the certificates loaded into an in-memory keystore; otherwise, unless PCDebug
 * is set, a "TLSv1" context trusts that keystore through the "JessieX509" trust manager factory,
 * or uses default trust managers when DEBUG is set; with PCDebug a "TLS" context with default
 * trust managers is used. The keystore is filled from the "keystore" directory or, when that
 * cannot be listed, from "trust.pem". The caught checked exceptions are wrapped in
 * CloudCryptoException.
 */
package be.jalrovan.doip.ethernet.cloud.connection;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CloudSslContextProvider {
    /**
     * Null until the first successful getSslContext call.
     */
    private static SSLContext mContext;

    public static SSLContext getSslContext() throws CloudCryptoException {
        if (mContext == null) {
            boolean created = false;
            try {
                CreateSslContext();
                created = true;
            } finally {
                // CreateSslContext may already have assigned mContext before a later step threw,
                // so it is cleared on failure; otherwise the next call would return a context that
                // was never initialised.
                if (!created)
                    mContext = null;
            }
        }
        return mContext;
    }

    private static void CreateSslContext() throws CloudCryptoException {
        try {
            // The branches are tested in order, so gammaBoard wins even when PCDebug or DEBUG is
            // also set.
            if (TDSMain.cu.gammaBoard) {
                mContext = SSLContext.getInstance("TLS");
                KeyStore tks = loadKeyStore();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X.509");
                tmf.init(tks);
                mContext.init(null, tmf.getTrustManagers(), new SecureRandom());
                TDSMain.cu.log.debug("Initialized SSL context for gammaboard");
            } else if (!TDSMain.cu.PCDebug) {
                mContext = SSLContext.getInstance("TLSv1");

                TDSMain.cu.log.debug("SSL context with protocol " + mContext.getProtocol());
                // In DEBUG mode the "TLSv1" context created above is kept but initialised with
                // default trust managers instead of the keystore.
                if (!TDSMain.cu.DEBUG) {
                    TDSMain.cu.log.debug("SSL loading keystore");
                    // finally the trust managers must initialized, therefore it needs the keystore
                    KeyStore tks = loadKeyStore();

                    // since the keystore is loaded, load a trust manager which uses our keystore for authentication
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance("JessieX509");
                    tmf.init(tks);

                    // because of our keystore, our client will only trust servers with the cert in our keystore
                    TDSMain.cu.log.debug("SSL list Trusted cert");

                    X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                    trustManager.getAcceptedIssuers();
                    mContext.init(null, tmf.getTrustManagers(), new SecureRandom());
                    TDSMain.cu.log.debug("SSL Context OK");
                } else {
                    mContext = createDefaultTrustSslContext(mContext);
                }
            } else {
                mContext = createDefaultTrustSslContext(SSLContext.getInstance("TLS"));
            }
        } catch (FileNotFoundException e) {
            throw new CloudCryptoException("Failed to find keyStore file", e);
        } catch (KeyStoreException e) {
            throw new CloudCryptoException("Failed to initialize trust manager with keystore", e);
        } catch (NoSuchAlgorithmException e) {
            throw new CloudCryptoException("Unsupported algorithm in keystore", e);
        } catch (CertificateException e) {
            throw new CloudCryptoException("Failed to load the certificate from the keystore", e);
        } catch (IOException e) {
            throw new CloudCryptoException("Failed to read from the keyStore, verify the password ", e);
        } catch (KeyManagementException e) {
            throw new CloudCryptoException("Failed to init the ssl context", e);
        }
    }

    /**
     * Starts from an empty keystore, created by load with a null stream, and adds certificates
     * parsed from files as trusted entries; no keystore file is read.
     */
    private static KeyStore loadKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        String password = "password";
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(null, password.toCharArray());
        CertificateFactory factory = CertificateFactory.getInstance("X509");

        File dir = new File("keystore");
        File[] directoryListing = dir.listFiles();

        // listFiles returns null when "keystore" is missing or not a directory, which selects the
        // trust.pem fallback; an existing but empty directory yields no certificates and trust.pem
        // is not read.
        if (directoryListing != null) {
            TDSMain.cu.log.debug("Loading keystore from dir");
            // Every entry must be a parseable certificate file whose name contains a dot; the
            // alias is the part before the last dot, so "root.pem" becomes "root", a name without
            // a dot makes substring throw, and files sharing a base name such as "a.pem" and
            // "a.crt" share one alias, the one processed later replacing the other.
            for (File pemFile : directoryListing) {
                String pemName = pemFile.getName();
                FileInputStream pemStream = new FileInputStream(pemFile.getCanonicalFile());

                // generate the certificate from our pem file
                Certificate trustCert;
                try {
                    trustCert = factory.generateCertificate(pemStream);
                } finally {
                    // Closing in finally releases the file handle even when parsing throws.
                    pemStream.close();
                }

                // add certificate to the keystore, it can then be referenced by name
                keystore.setCertificateEntry(pemName.substring(0, pemName.lastIndexOf(".")), trustCert);
            }
        } else {
            // no keystore directory, fall back to a single trust file
            FileInputStream pemStream = new FileInputStream("trust.pem");

            // generate the certificate from our pem file
            Certificate trustCert;
            try {
                trustCert = factory.generateCertificate(pemStream);
            } finally {
                pemStream.close();
            }

            // add certificate to the keystore, it can then be referenced by name
            keystore.setCertificateEntry("digicert", trustCert);
        }
        return keystore;
    }

    /**
     * Initialises the given context with no key managers and returns it, so callers can create and
     * assign in one expression.
     */
    private static SSLContext createDefaultTrustSslContext(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException {

        // use the platform's default trust managers
        sslContext.init(null, null, new SecureRandom());
        return sslContext;
    }
}
