/*
 * Signs RFC 3161 timestamp tokens for requests that carry the fixed Basic credentials, using an
 * RSA key and a self-signed timestamping certificate made when the class loads, so each JVM run
 * signs under a new certificate.
 */
package com.belvovio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampResponseGenerator;
import org.spongycastle.tsp.TimeStampTokenGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a timestamp authority: an RFC 3161 TSA over HTTP (POST application/timestamp-query)
 * behind HTTP Basic credentials {@link #USER}/{@link #PASSWORD}, signing tokens with a key and
 * certificate it makes at start.
 */
public class TsaHandler implements HttpHandler {

    public static final String USER = "tsa-user";
    public static final String PASSWORD = "tsa-secret";

    private static final KeyPair KEY;
    private static final X509Certificate CERTIFICATE;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEY = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Stand-in TSA,O=Stand-in");
            long now = System.currentTimeMillis();
            X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, KEY.getPublic())
                    .addExtension(Extension.extendedKeyUsage, true,
                            new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(KEY.getPrivate()));
            CERTIFICATE = new JcaX509CertificateConverter().getCertificate(holder);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final AtomicLong serial = new AtomicLong();

    /** The certificate the TSA signs its tokens with. */
    public static X509Certificate certificate() {
        return CERTIFICATE;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (StandInServer.refused(exchange, "tsa", USER, PASSWORD)) return;
            byte[] answer;
            try {
                TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                        new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", KEY.getPrivate(), CERTIFICATE),
                        new JcaDigestCalculatorProviderBuilder().build()
                                .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                        new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
                tokens.addCertificates(new JcaCertStore(Collections.singletonList(CERTIFICATE)));
                answer = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                        .generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date())
                        .getEncoded();
            } catch (IOException e) {
                // A request body that cannot be read or parsed gets a bare HTTP 400 here, whereas
                // RFC 3161 has the TSA answer with a TimeStampResp whose status is rejection with
                // failInfo badDataFormat.
                exchange.sendResponseHeaders(400, -1);
                return;
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }
}
