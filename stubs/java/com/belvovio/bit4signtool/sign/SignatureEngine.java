package com.belvovio.bit4signtool.sign;

import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration.GraphicSignatureInfo;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration.SignatureRect;
import com.belvovio.bit4signtool.timestamp.TimestampClient;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSProcessableFile;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSTypedData;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in for the signing library's engine: CAdES (.p7m, CMS with the content inside), PAdES
 * (PDF signature, with the visible box on the chosen page) and XAdES (enveloped XML signature).
 * The raw RSA signature always comes from the {@link ExternalSigner} (the profile's token or cloud
 * account); with a timestamp provider the signature gets a timestamp token from its TSA.
 */
public class SignatureEngine {

    private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

    /**
     * Signs the configuration's file into its signed file path.
     *
     * @throws ExternalSigner.SignerException when the key refuses to sign (wrong PIN, ...)
     */
    public static void sign(SignatureConfiguration configuration, X509Certificate certificate, ExternalSigner signer) throws Exception {
        File input = new File(configuration.getFileToSignPath().getPath());
        File output = new File(configuration.getSignedFilePath());
        TimestampProviderModel tsa = configuration.getTimestampProvider();
        try {
            switch (configuration.getType()) {
                case PADES:
                    pades(configuration, input, output, certificate, signer);
                    break;
                case XADES:
                    xades(input, output, certificate, signer, tsa);
                    break;
                default:
                    try (OutputStream out = new FileOutputStream(output)) {
                        out.write(cms(new CMSProcessableFile(input), true, certificate, signer, tsa).getEncoded());
                    }
            }
        } catch (Exception e) {
            output.delete();
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof ExternalSigner.SignerException)
                    throw (ExternalSigner.SignerException) cause;
            }
            throw e;
        }
    }

    /** A CMS signature (SHA-256 with RSA, signing-certificate-v2), detached or with the content. */
    public static CMSSignedData cms(CMSTypedData content, boolean encapsulate, X509Certificate certificate,
                                    ExternalSigner signer, TimestampProviderModel tsa) throws Exception {
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider(new ExternalProvider(signer))
                .build(new ExternalKey(certificate.getPublicKey()));
        Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(sha256(certificate.getEncoded())))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signingCertificate)))
                .build(contentSigner, certificate));
        generator.addCertificate(new JcaX509CertificateHolder(certificate));
        CMSSignedData data = generator.generate(content, encapsulate);
        if (tsa == null)
            return data;
        // The signature-time-stamp attribute: a TSA token over the signature value.
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation info : data.getSignerInfos().getSigners()) {
            byte[] token = timestampToken(tsa, info.getSignature());
            signers.add(SignerInformation.replaceUnsignedAttributes(info, new AttributeTable(new Attribute(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token))))));
        }
        return CMSSignedData.replaceSigners(data, new SignerInformationStore(signers));
    }

    private static byte[] timestampToken(TimestampProviderModel tsa, byte[] data) throws Exception {
        return TimestampClient.requestTimestamp(tsa, data).getTimeStampToken().getEncoded();
    }

    private static void pades(SignatureConfiguration configuration, File input, File output, X509Certificate certificate,
                              ExternalSigner signer) throws Exception {
        try (PDDocument document = PDDocument.load(input);
             FileOutputStream out = new FileOutputStream(output);
             SignatureOptions options = new SignatureOptions()) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setName(commonName(certificate));
            signature.setSignDate(Calendar.getInstance());
            GraphicSignatureInfo info = configuration.getGraphicSignatureInfo();
            options.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 2);
            if (info != null) {
                if (info.getGeofenceInfo() != null)
                    signature.setLocation(info.getGeofenceInfo().getAddress());
                options.setVisualSignature(appearance(document, info, configuration.getPdfFullImagePath(), certificate));
                options.setPage(info.getPage());
            }
            document.addSignature(signature, options);
            ExternalSigningSupport external = document.saveIncrementalForExternalSigning(out);
            external.setSignature(cms(new CMSProcessableByteArray(IOUtils.toByteArray(external.getContent())), false,
                    certificate, signer, configuration.getTimestampProvider()).getEncoded());
        }
    }

    /** A one-page PDF holding the signature field whose widget sits in the chosen box. */
    private static InputStream appearance(PDDocument source, GraphicSignatureInfo info, String imagePath,
                                          X509Certificate certificate) throws IOException {
        try (PDDocument template = new PDDocument()) {
            PDRectangle page = source.getPage(info.getPage()).getMediaBox();
            template.addPage(new PDPage(page));
            PDAcroForm form = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            form.setSignaturesExist(true);
            form.setAppendOnly(true);
            form.getCOSObject().setDirect(true);
            form.getFields().add(field);
            SignatureRect rect = info.getSignatureRect();
            float width = rect.getWidth(), height = rect.getHeight();
            widget.setRectangle(new PDRectangle(page.getLowerLeftX() + rect.getX(), page.getLowerLeftY() + rect.getY(), width, height));

            PDFormXObject xObject = new PDFormXObject(new PDStream(template));
            xObject.setResources(new PDResources());
            xObject.setFormType(1);
            xObject.setBBox(new PDRectangle(width, height));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream stream = new PDAppearanceStream(xObject.getCOSObject());
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);
            try (PDPageContentStream content = new PDPageContentStream(template, stream)) {
                if (imagePath != null && new File(imagePath).exists()) {
                    content.drawImage(PDImageXObject.createFromFile(imagePath, template), 0, 0, width, height);
                } else {
                    List<String> lines = info.getGraphicSignatureLinesModel() != null ? info.getGraphicSignatureLinesModel().getLines()
                            : Arrays.asList(commonName(certificate), DateFormat.getDateTimeInstance().format(new Date()));
                    float size = Math.min(10f, height / (lines.size() + 1f));
                    content.addRect(0.5f, 0.5f, width - 1, height - 1);
                    content.stroke();
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, size);
                    content.newLineAtOffset(2, height - size - 1);
                    for (String line : lines) {
                        content.showText(winAnsi(line));
                        content.newLineAtOffset(0, -size * 1.15f);
                    }
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            template.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    private static void xades(File input, File output, X509Certificate certificate, ExternalSigner signer,
                              TimestampProviderModel tsa) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(input);
        XMLSignatureFactory xml = XMLSignatureFactory.getInstance("DOM");
        Reference reference = xml.newReference("", xml.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(xml.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = xml.newSignedInfo(
                xml.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                xml.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
        KeyInfoFactory keys = xml.getKeyInfoFactory();
        KeyInfo keyInfo = keys.newKeyInfo(Collections.singletonList(keys.newX509Data(Collections.singletonList(certificate))));
        DOMSignContext context = new DOMSignContext(new ExternalKey(certificate.getPublicKey()), document.getDocumentElement());
        // The JDK's XML signature asks this provider for SHA256withRSA: the profile signs.
        context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", new ExternalProvider(signer));
        XMLSignature signature = xml.newXMLSignature(signedInfo, keyInfo, null, "Signature1", null);
        signature.sign(context);
        if (tsa != null) {
            // Unsigned XAdES property: a TSA token over the signature value.
            Element signatureElement = (Element) document.getDocumentElement().getLastChild();
            String prefix = signatureElement.getPrefix() == null ? "" : signatureElement.getPrefix() + ":";
            Element object = document.createElementNS(XMLSignature.XMLNS, prefix + "Object");
            Element parent = object;
            for (String name : new String[]{"QualifyingProperties", "UnsignedProperties", "UnsignedSignatureProperties",
                    "SignatureTimeStamp", "EncapsulatedTimeStamp"}) {
                Element child = document.createElementNS(XADES_NS, "xades:" + name);
                parent.appendChild(child);
                parent = child;
            }
            ((Element) object.getFirstChild()).setAttribute("Target", "#Signature1");
            parent.setTextContent(Base64.getEncoder().encodeToString(timestampToken(tsa, signature.getSignatureValue().getValue())));
            signatureElement.appendChild(object);
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(output));
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static byte[] digestInfo(byte[] sha256) throws IOException {
        return new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), sha256).getEncoded(ASN1Encoding.DER);
    }

    private static String commonName(X509Certificate certificate) {
        try {
            return IETFUtils.valueToString(new JcaX509CertificateHolder(certificate).getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
        } catch (Exception e) {
            return certificate.getSubjectX500Principal().getName();
        }
    }

    /** Keeps the characters the standard PDF font can write. */
    private static String winAnsi(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray())
            out.append((c >= 32 && c < 127) || (c >= 160 && c < 256) ? c : '?');
        return out.toString();
    }

    /** The private key that stays in the token or the cloud: only its size is known here. */
    private static class ExternalKey implements PrivateKey, RSAKey {

        private final BigInteger modulus;

        ExternalKey(PublicKey publicKey) {
            modulus = ((RSAKey) publicKey).getModulus();
        }

        @Override
        public BigInteger getModulus() {
            return modulus;
        }

        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** A JCA provider whose SHA256withRSA (CMS and XML signatures) hands the digest to the external signer. */
    private static class ExternalProvider extends Provider {

        ExternalProvider(final ExternalSigner signer) {
            super("ExternalSigner", "1.0", "SHA256withRSA through the profile's key");
            putService(new Service(this, "Signature", "SHA256withRSA", ExternalSignatureSpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new ExternalSignatureSpi(signer);
                }
            });
        }
    }

    private static class ExternalSignatureSpi extends SignatureSpi {

        private final ExternalSigner signer;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        ExternalSignatureSpi(ExternalSigner signer) {
            this.signer = signer;
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("Signing only");
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) {
            data.reset();
        }

        @Override
        protected void engineUpdate(byte b) {
            data.write(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            try {
                return signer.sign(digestInfo(sha256(data.toByteArray())));
            } catch (Exception e) {
                throw new SignatureException(e);
            }
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) {
            return false;
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            return null;
        }
    }
}
