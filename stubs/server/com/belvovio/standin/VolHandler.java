/*
 * Once the HTTP Basic credentials match, reads the posted file and answers with the XML report
 * built by report. The first 64 bytes choose PDF, XML or CMS handling. Each signature found, with
 * its timestamps and nested countersignatures, becomes a node holding its integrity, signing time,
 * certificate fields and an Errors list. Any parse failure gives an empty report of the guessed
 * type.
 */
package com.belvovio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.Time;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.tsp.Accuracy;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerId;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.tsp.TimeStampTokenInfo;
import org.spongycastle.util.Store;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the VOL online verification service: POST the signed file (its name in the
 * "filename" query parameter) with HTTP Basic credentials {@link #USER}/{@link #PASSWORD}; the
 * answer is an XML report of every signature (CAdES .p7m and PAdES with spongycastle, XAdES with
 * the JDK's XML signature API): integrity, signer certificate, signing time, signature timestamps
 * and countersignatures.
 */
public class VolHandler implements HttpHandler {

    public static final String USER = "vol-user";
    public static final String PASSWORD = "vol-secret";

    private static final Provider SC = new BouncyCastleProvider();
    private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    private static final ASN1ObjectIdentifier[] NAMES = {BCStyle.CN, BCStyle.GIVENNAME, BCStyle.SURNAME,
            BCStyle.SERIALNUMBER, BCStyle.O, BCStyle.OU, BCStyle.C};
    private static final String[] TAGS = {"CN", "GN", "SN", "SER", "O", "OU", "C"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (StandInServer.refused(exchange, "vol", USER, PASSWORD)) return;
            byte[] data = exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            String name = query != null && query.startsWith("filename=")
                    ? URLDecoder.decode(query.substring(9), "UTF-8") : "document";
            byte[] answer = report(name, data).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    static String report(String name, byte[] data) {
        StringBuilder body = new StringBuilder();
        String type = "unsigned";
        try {
            String head = new String(data, 0, Math.min(data.length, 64), StandardCharsets.ISO_8859_1).trim();
            if (head.startsWith("%PDF")) {
                type = "PAdES";
                try (PDDocument document = PDDocument.load(data)) {
                    for (PDSignature signature : document.getSignatureDictionaries())
                        cms(body, new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(data)),
                                signature.getContents(data)));
                }
            } else if (head.startsWith("<")) {
                type = "XAdES";
                xades(body, data);
            } else {
                type = "CAdES";
                cms(body, new CMSSignedData(data));
            }
        } catch (Exception e) {
            // not a signed file of this kind: the report lists no signature
            body.setLength(0);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VerificationReport><File name=\"" + escape(name)
                + "\" type=\"" + type + "\">" + body + "</File></VerificationReport>";
    }

    private static void cms(StringBuilder r, CMSSignedData cms) throws Exception {
        for (SignerInformation signer : cms.getSignerInfos().getSigners())
            signer(r, "Signature", signer, cms.getCertificates());
    }

    private static void signer(StringBuilder r, String tag, SignerInformation signer, Store<X509CertificateHolder> certificates)
            throws Exception {
        X509Certificate certificate = certificate(certificates, signer.getSID());
        boolean intact;
        try {
            intact = certificate != null && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SC).build(certificate));
        } catch (Exception e) {
            intact = false;
        }
        Date signingTime = null;
        AttributeTable signed = signer.getSignedAttributes();
        Attribute time = signed == null ? null : signed.get(CMSAttributes.signingTime);
        if (time != null)
            signingTime = Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate();
        List<String> errors = open(r, tag, certificate, intact, signingTime);
        AttributeTable unsigned = signer.getUnsignedAttributes();
        Attribute stamp = unsigned == null ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (stamp != null)
            timestamp(r, new TimeStampToken(ContentInfo.getInstance(stamp.getAttrValues().getObjectAt(0))), signer.getSignature());
        for (SignerInformation counter : signer.getCounterSignatures().getSigners())
            signer(r, "CounterSigner", counter, certificates);
        close(r, tag, errors);
    }

    private static void xades(StringBuilder r, byte[] data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        NodeList all = document.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.hasAttribute("Id"))
                element.setIdAttribute("Id", true);
        }
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < signatures.getLength(); i++) {
            Element signature = (Element) signatures.item(i);
            if (owner(signature.getParentNode()) == null)
                xmlSignature(r, "Signature", signature);
        }
    }

    private static void xmlSignature(StringBuilder r, String tag, Element signature) throws Exception {
        X509Certificate certificate = null;
        NodeList certificates = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
        if (certificates.getLength() > 0)
            certificate = new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(
                    Base64.getMimeDecoder().decode(certificates.item(0).getTextContent())));
        boolean intact;
        try {
            DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
            intact = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
        } catch (Exception e) {
            intact = false;
        }
        Date signingTime = null;
        for (Element time : own(signature, XADES_NS, "SigningTime")) {
            try {
                signingTime = Date.from(OffsetDateTime.parse(time.getTextContent().trim()).toInstant());
            } catch (Exception e) {
                // not an xs:dateTime with its offset
            }
        }
        List<String> errors = open(r, tag, certificate, intact, signingTime);
        List<Element> values = own(signature, XMLSignature.XMLNS, "SignatureValue");
        byte[] value = values.isEmpty() ? new byte[0] : Base64.getMimeDecoder().decode(values.get(0).getTextContent().trim());
        for (Element stamp : own(signature, XADES_NS, "EncapsulatedTimeStamp"))
            timestamp(r, new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(stamp.getTextContent().trim()))), value);
        for (Element counter : own(signature, XADES_NS, "CounterSignature")) {
            NodeList inner = counter.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            if (inner.getLength() > 0)
                xmlSignature(r, "CounterSigner", (Element) inner.item(0));
        }
        close(r, tag, errors);
    }

    /** The descendants of the signature that belong to it, not to a signature inside it. */
    private static List<Element> own(Element signature, String namespace, String name) {
        List<Element> found = new ArrayList<>();
        NodeList list = signature.getElementsByTagNameNS(namespace, name);
        for (int i = 0; i < list.getLength(); i++) {
            if (owner(list.item(i).getParentNode()) == signature)
                found.add((Element) list.item(i));
        }
        return found;
    }

    /** The nearest ds:Signature at or above the node, null when there is none. */
    private static Element owner(Node node) {
        for (; node instanceof Element; node = node.getParentNode()) {
            if ("Signature".equals(node.getLocalName()) && XMLSignature.XMLNS.equals(node.getNamespaceURI()))
                return (Element) node;
        }
        return null;
    }

    /** A timestamp token over the signature value: the TSA's signature and the token's imprint. */
    private static void timestamp(StringBuilder r, TimeStampToken token, byte[] signatureValue) throws Exception {
        TimeStampTokenInfo info = token.getTimeStampInfo();
        X509Certificate certificate = certificate(token.getCertificates(), token.getSID());
        boolean valid;
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SC).build(certificate));
            valid = Arrays.equals(info.getMessageImprintDigest(), MessageDigest.getInstance(
                    info.getMessageImprintAlgOID().getId(), SC).digest(signatureValue));
        } catch (Exception e) {
            valid = false;
        }
        List<String> errors = open(r, "TimeStamp", certificate, valid, info.getGenTime());
        text(r, "timeStampSerial", hex(info.getSerialNumber()));
        text(r, "timeStampImprintAlgorithm", info.getMessageImprintAlgOID().getId());
        text(r, "timeStampDate", utcTime(info.getGenTime()));
        Accuracy accuracy = info.toASN1Structure().getAccuracy();
        if (accuracy != null)
            r.append("<Accuracy seconds=\"").append(accuracy.getSeconds() == null ? 0 : accuracy.getSeconds().getValue())
                    .append("\" millis=\"").append(accuracy.getMillis() == null ? 0 : accuracy.getMillis().getValue())
                    .append("\" micros=\"").append(accuracy.getMicros() == null ? 0 : accuracy.getMicros().getValue())
                    .append("\"/>");
        close(r, "TimeStamp", errors);
    }

    /** Opens the node with its certificate's values; the errors found so far are returned. */
    private static List<String> open(StringBuilder r, String tag, X509Certificate certificate, boolean intact, Date time)
            throws Exception {
        List<String> errors = new ArrayList<>();
        r.append('<').append(tag).append(" legalReference=\"-1\">");
        text(r, "integrity", String.valueOf(intact));
        if (!intact)
            errors.add("ERROR_SIGNATURE_NOT_INTACT");
        text(r, "verificationTime", iso(new Date()));
        if (time != null && !"TimeStamp".equals(tag))
            r.append("<SignedAttributes>").append(element("signingTime", iso(time))).append("</SignedAttributes>");
        if (certificate == null) {
            errors.add("ERROR_CERT_NOT_FOUND");
            return errors;
        }
        Date at = time != null ? time : new Date();
        if (at.before(certificate.getNotBefore()) || at.after(certificate.getNotAfter()))
            errors.add("ERROR_CERT_EXPIRED");
        text(r, "serial", hex(certificate.getSerialNumber()));
        text(r, "certNotBefore", utcTime(certificate.getNotBefore()));
        text(r, "certNotAfter", utcTime(certificate.getNotAfter()));
        X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
        names(r, "Subject", holder.getSubject());
        names(r, "Issuer", holder.getIssuer());
        text(r, "Certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()));
        return errors;
    }

    private static void close(StringBuilder r, String tag, List<String> errors) {
        r.append("<Errors>");
        for (String error : errors)
            r.append('<').append(error).append("/>");
        r.append("</Errors>");
        text(r, "status", errors.isEmpty() ? "OK" : "KO");
        r.append("</").append(tag).append('>');
    }

    private static void names(StringBuilder r, String tag, X500Name name) {
        r.append('<').append(tag).append('>');
        for (int i = 0; i < NAMES.length; i++) {
            RDN[] rdns = name.getRDNs(NAMES[i]);
            if (rdns.length > 0)
                text(r, TAGS[i], IETFUtils.valueToString(rdns[0].getFirst().getValue()));
        }
        r.append("</").append(tag).append('>');
    }

    private static X509Certificate certificate(Store<X509CertificateHolder> store, SignerId id) throws Exception {
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> matches = store.getMatches(id);
        return matches.isEmpty() ? null : new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
    }

    private static void text(StringBuilder r, String tag, String value) {
        r.append(element(tag, value));
    }

    private static String element(String tag, String value) {
        return "<" + tag + ">" + escape(value) + "</" + tag + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hex(BigInteger number) {
        String hex = number.toString(16).toUpperCase(Locale.ROOT);
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }

    private static String iso(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", date);
    }

    private static String utcTime(Date date) {
        return format("yyMMddHHmmss'Z'", date);
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
