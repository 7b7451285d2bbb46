package backend;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/**
 * The stand-in's certificates: a server certificate (also the CA of the client certificates) under which
 * it serves https, and the client certificate and key that downLoadcert hands to the app. All are made
 * on first need, once per run.
 */
class CertHandlers {

    private static final String CA = "CN=127.0.0.1, O=Stand-in";
    private static KeyPair serverKeys;
    private static X509Certificate serverCert;
    private static KeyPair clientKeys;
    private static X509Certificate clientCert;
    private static final Map<String, String> libIds = new HashMap<String, String>();

    static void register(final StandInServer s) {
        // appName, appVersion, imei, macAddress -> libId (one per device) and the PEM bodies
        s.on("downLoadcert", r -> {
            make();
            String device = r.str("imei") + "/" + r.str("macAddress");
            String libId = libIds.get(device);
            if (libId == null) {
                libId = String.format("LIB%05d", libIds.size() + 1);
                libIds.put(device, libId);
            }
            Map<String, Object> m = StandInServer.ok();
            m.put("libId", libId);
            m.put("appServerCertificate", pem(serverCert.getEncoded()));
            m.put("clientCertificate", pem(clientCert.getEncoded()));
            m.put("clientPrivateKey", "-----BEGIN PRIVATE KEY-----\n" + pem(clientKeys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
            return m;
        });
    }

    /** The TLS context of the https start: the server certificate and its key. */
    static SSLContext sslContext() throws Exception {
        make();
        char[] pass = "stand-in".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", serverKeys.getPrivate(), pass, new Certificate[]{serverCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static synchronized void make() throws Exception {
        if (serverCert != null) {
            return;
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        serverKeys = gen.generateKeyPair();
        serverCert = cert(CA, serverKeys.getPublic(), true);
        clientKeys = gen.generateKeyPair();
        clientCert = cert("CN=client, O=Stand-in", clientKeys.getPublic(), false);
    }

    /** A certificate for SUBJECT's key, issued and signed by the server's key, valid for ten years. */
    private static X509Certificate cert(String subject, PublicKey key, boolean ca) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        long now = System.currentTimeMillis();
        g.setSerialNumber(BigInteger.valueOf(now).shiftLeft(1).add(BigInteger.valueOf(ca ? 0 : 1)));
        g.setIssuerDN(new X500Principal(CA));
        g.setSubjectDN(new X500Principal(subject));
        g.setNotBefore(new Date(now - 86400000L));
        g.setNotAfter(new Date(now + 3650L * 86400000L));
        g.setPublicKey(key);
        g.setSignatureAlgorithm("SHA256WithRSA");
        g.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (ca) {
            g.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        }
        PrivateKey signer = serverKeys.getPrivate();
        return g.generate(signer);
    }

    /** A PEM body: base64 in lines of 64, without the header and footer lines. */
    private static String pem(byte[] der) {
        return Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
    }
}
