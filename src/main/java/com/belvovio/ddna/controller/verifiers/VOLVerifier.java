package com.belvovio.ddna.controller.verifiers;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.verifiers.nodes.AccuracyNode;
import com.belvovio.ddna.controller.verifiers.nodes.CounterSignerNode;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.SignatureNode;
import com.belvovio.ddna.controller.verifiers.nodes.TimeStamp;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Has a signed file verified by the VOL online service and reads its XML report into a
 * {@link QDigitSign}: one list of nodes per signed file (signatures with their timestamps and
 * countersignatures).
 */
public class VOLVerifier {

    private static final int TIMEOUT_MS = 30000;

    private final String url;
    private final String username;
    private final String password;

    public VOLVerifier() {
        this(BuildConfig.VOL_URL, BuildConfig.VOL_USERNAME, BuildConfig.VOL_PASSWORD);
    }

    public VOLVerifier(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /** The report on the file; the exception's message tells the user what went wrong. */
    public QDigitSign verify(Context context, byte[] file, String filename) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "?filename="
                + URLEncoder.encode(filename, "UTF-8")).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(file);
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                throw new IOException(context.getString(R.string.vol_unauthorized));
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException(context.getString(R.string.vol_error, status));
            QDigitSign report;
            try (InputStream in = connection.getInputStream()) {
                report = parse(in);
            } catch (XmlPullParserException | CertificateException e) {
                throw new IOException(context.getString(R.string.vol_error, status), e);
            }
            if (report.getOrderedMap().isEmpty())
                throw new IOException(context.getString(R.string.vol_no_signatures));
            return report;
        } finally {
            connection.disconnect();
        }
    }

    private static QDigitSign parse(InputStream in) throws XmlPullParserException, IOException, CertificateException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        QDigitSign report = new QDigitSign();
        List<XMLNode> nodes = new ArrayList<>();
        String name = null, type = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "File".equals(parser.getName())) {
                name = parser.getAttributeValue(null, "name");
                type = parser.getAttributeValue(null, "type");
                nodes = new ArrayList<>();
            } else if (event == XmlPullParser.START_TAG && "Signature".equals(parser.getName())) {
                nodes.add(node(parser, new SignatureNode(), name, type, 0));
            } else if (event == XmlPullParser.START_TAG && "TimeStamp".equals(parser.getName())) {
                nodes.add(node(parser, new TimeStamp(), name, type, 0));
            } else if (event == XmlPullParser.END_TAG && "File".equals(parser.getName()) && !nodes.isEmpty()) {
                report.getOrderedMap().put(report.getOrderedMap().size() + "/" + name, nodes);
            }
        }
        return report;
    }

    /** Reads the element the parser is on into the node, up to its end tag. */
    private static XMLNode node(XmlPullParser parser, XMLNode node, String filename, String filetype, int level)
            throws XmlPullParserException, IOException, CertificateException {
        node.filename = filename;
        node.filetype = filetype;
        node.signatureLevel = level;
        node.legalReference = parser.getAttributeValue(null, "legalReference");
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String tag = parser.getName();
            if ("Subject".equals(tag)) {
                values(parser, node.subject);
            } else if ("Issuer".equals(tag)) {
                values(parser, node.issuer);
            } else if ("Errors".equals(tag)) {
                values(parser, node.detailedErrors.errors);
            } else if ("SignedAttributes".equals(tag)) {
                values(parser, ((SignatureNode) node).signedAttributes);
            } else if ("Certificate".equals(tag)) {
                node.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.decode(parser.nextText(), Base64.DEFAULT)));
            } else if ("Accuracy".equals(tag)) {
                ((TimeStamp) node).accuracy = new AccuracyNode(number(parser, "seconds"),
                        number(parser, "millis"), number(parser, "micros"));
            } else if ("TimeStamp".equals(tag)) {
                ((SignatureNode) node).signatureTimeStamp =
                        (TimeStamp) node(parser, new TimeStamp(), filename, filetype, level + 1);
            } else if ("CounterSigner".equals(tag)) {
                ((SignatureNode) node).countersigners.add(
                        node(parser, new CounterSignerNode(), filename, filetype, level + 1));
            } else {
                node.textnodes.put(tag, parser.nextText());
            }
        }
        return node;
    }

    /** Each child element's name and text. */
    private static void values(XmlPullParser parser, Map<String, String> into) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.START_TAG)
                into.put(parser.getName(), parser.nextText());
        }
    }

    private static int number(XmlPullParser parser, String attribute) {
        String value = parser.getAttributeValue(null, attribute);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
