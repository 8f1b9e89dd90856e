package com.belvovio.bit4signtool.sign.models;

import android.graphics.Point;
import android.util.Size;

import com.belvovio.bit4signtool.models.FileInfo;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;

import java.io.Serializable;

/** Stand-in for the signing library's signature request: format, files, PIN, graphic box, timestamp. */
public class SignatureConfiguration implements Serializable {

    public enum SignatureType {
        CADES, PADES, XADES
    }

    private SignatureType type = SignatureType.CADES;
    private String pin;
    private FileInfo fileToSignPath;
    private String signedFilePath;
    private GraphicSignatureInfo graphicSignatureInfo;
    private String pdfFullImagePath;
    private TimestampProviderModel timestampProvider;

    public SignatureType getType() {
        return type;
    }

    public void setType(SignatureType type) {
        this.type = type;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public FileInfo getFileToSignPath() {
        return fileToSignPath;
    }

    public void setFileToSignPath(FileInfo fileToSignPath) {
        this.fileToSignPath = fileToSignPath;
    }

    public String getSignedFilePath() {
        return signedFilePath;
    }

    public void setSignedFilePath(String signedFilePath) {
        this.signedFilePath = signedFilePath;
    }

    public GraphicSignatureInfo getGraphicSignatureInfo() {
        return graphicSignatureInfo;
    }

    public void setGraphicSignatureInfo(GraphicSignatureInfo graphicSignatureInfo) {
        this.graphicSignatureInfo = graphicSignatureInfo;
    }

    public boolean isGraphicSignatureEnabled() {
        return graphicSignatureInfo != null;
    }

    public String getPdfFullImagePath() {
        return pdfFullImagePath;
    }

    public void setPdfFullImagePath(String pdfFullImagePath) {
        this.pdfFullImagePath = pdfFullImagePath;
    }

    public TimestampProviderModel getTimestampProvider() {
        return timestampProvider;
    }

    public void setTimestampProvider(TimestampProviderModel timestampProvider) {
        this.timestampProvider = timestampProvider;
    }

    /** The place written in the signature. */
    public static class GeofenceInfo implements Serializable {

        private final String address;

        public GeofenceInfo(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    /** The box of a visible PDF signature, in PDF units from the page's bottom-left corner. */
    public static class SignatureRect implements Serializable {

        private int x, y, width, height;

        public void setBottomLeft(Point point) {
            x = point.x;
            y = point.y;
        }

        public void setSize(Size size) {
            width = size.getWidth();
            height = size.getHeight();
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** A visible PDF signature: its page, box, text lines and place. */
    public static class GraphicSignatureInfo implements Serializable {

        private int page;
        private final SignatureRect signatureRect = new SignatureRect();
        private GeofenceInfo geofenceInfo;
        private GraphicSignatureLinesModel graphicSignatureLinesModel;

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public SignatureRect getSignatureRect() {
            return signatureRect;
        }

        public GeofenceInfo getGeofenceInfo() {
            return geofenceInfo;
        }

        public void setGeofenceInfo(GeofenceInfo geofenceInfo) {
            this.geofenceInfo = geofenceInfo;
        }

        public GraphicSignatureLinesModel getGraphicSignatureLinesModel() {
            return graphicSignatureLinesModel;
        }

        public void setGraphicSignatureLinesModel(GraphicSignatureLinesModel graphicSignatureLinesModel) {
            this.graphicSignatureLinesModel = graphicSignatureLinesModel;
        }
    }
}
