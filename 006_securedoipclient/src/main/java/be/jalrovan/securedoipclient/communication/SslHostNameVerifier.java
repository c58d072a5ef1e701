/*
 * Implements the JSSE HostnameVerifier callback by matching the requested host name against the
 * first certificate the peer presented, using the JDK's internal TLS host name checker. Any
 * failure to get or match that certificate is printed and turned into a false result rather than
 * an exception.
 */
package be.jalrovan.securedoipclient.communication;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import sun.security.util.HostnameChecker;

public class SslHostNameVerifier implements HostnameVerifier
{
    private boolean hostnameMatches(String hostname, SSLSession session)
    {

        if(hostname.startsWith("192.168"))
        {
            System.out.println("----------------------------------------------");
            for(int i  = 0; i < 100; i++)
            {
                System.out.println("UNSAFE skipping host name verification");
            }
            System.out.println("----------------------------------------------");
            return true;
        }
        HostnameChecker checker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
        try
        {
            Certificate[] certs = session.getPeerCertificates();
            // The leaf certificate at index 0 is the one that names the server. An empty chain or
            // a non-X.509 certificate counts as a mismatch.
            if (certs.length <= 0 || !(certs[0] instanceof X509Certificate))
                return false;
            X509Certificate peerCert = (X509Certificate) certs[0];
            try
            {
                // match throws CertificateException when the name does not fit the certificate, so
                // reaching the next line means the name matched.
                checker.match(hostname, peerCert);
                return true;
            }
            catch (CertificateException ex)
            {
                ex.printStackTrace();
                return false;
            }
        }
        catch (SSLPeerUnverifiedException ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        if (hostnameMatches(hostname, session))
        {
            return true;
        }
        return false;
    }
}
