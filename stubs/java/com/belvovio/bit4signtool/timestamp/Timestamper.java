package com.belvovio.bit4signtool.timestamp;

import android.util.Base64;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;

import org.spongycastle.cms.CMSException;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.cms.CMSTimeStampedDataGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the signing library's timestamping engine. The TSA timestamps the file's SHA-256;
 * the result is saved as TSR (the TSA's response), TST (the token), TSD (RFC 5544
 * TimeStampedData holding the file and the token) or M7M (a MIME message with the .p7m file and
 * its .tsr).
 */
public final class Timestamper {

    private Timestamper() {
    }

    /** Timestamps the content of fileName and writes the result into outputDir. */
    public static File timestamp(byte[] content, String fileName, String mediaType, String format,
                                 TimestampProviderModel provider, File outputDir) throws IOException {
        TimeStampResponse response = TimestampClient.requestTimestamp(provider, content);
        byte[] output;
        switch (format) {
            case "TSR":
                output = response.getEncoded();
                break;
            case "TST":
                output = response.getTimeStampToken().getEncoded();
                break;
            case "TSD":
                CMSTimeStampedDataGenerator generator = new CMSTimeStampedDataGenerator();
                generator.setMetaData(false, fileName, mediaType);
                try {
                    output = generator.generate(response.getTimeStampToken(), content).getEncoded();
                } catch (CMSException e) {
                    throw new IOException(e.getMessage(), e);
                }
                break;
            case "M7M":
                output = mime(fileName, content, response.getEncoded());
                break;
            default:
                throw new IllegalArgumentException("Unknown timestamp format " + format);
        }
        if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
            throw new IOException("Cannot create " + outputDir);
        }
        // "a.pdf" gives "a.pdf.tsr"; an M7M replaces the ".p7m": "a.pdf.p7m" gives "a.pdf.m7m".
        String base = "M7M".equals(format) ? fileName.replaceAll("(?i)\\.p7m$", "") : fileName;
        String extension = "." + format.toLowerCase(Locale.ROOT);
        File file = new File(outputDir, base + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(outputDir, base + " (" + i + ")" + extension);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(output);
        }
        return file;
    }

    private static byte[] mime(String p7mName, byte[] p7m, byte[] tsr) {
        String boundary = "----=_Part_" + UUID.randomUUID();
        String tsrName = p7mName + ".tsr";
        return ("Mime-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n"
                + part(boundary, "application/pkcs7-mime", p7mName, p7m)
                + part(boundary, "application/timestamp-reply", tsrName, tsr)
                + "--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static String part(String boundary, String type, String name, byte[] data) {
        return "--" + boundary + "\r\n"
                + "Content-Type: " + type + "; name=\"" + name + "\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"" + name + "\"\r\n\r\n"
                + Base64.encodeToString(data, Base64.CRLF) + "\r\n";
    }
}
