/*
 * Keeps a profile's graphic-signature choices: which image type to draw, the custom logo as an
 * ImageFileModel, flags for showing location, reason and date, and the reason text. Profile stores
 * it as Java-serialized base64 inside the profile JSON, so every field has to remain serializable.
 * The Bitmap itself is not stored; getCurrentImage rebuilds it from the logo data each time it is
 * called.
 */
package com.belvovio.ddna.model;

import android.graphics.Bitmap;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;

import java.io.Serializable;

/** A profile's graphic signature settings: the image shown and the lines written in the box. */
public class GraphicSignatureModel implements Serializable {

    /**
     * Defaults: logo image type, location and date shown, reason hidden and unset.
     */
    private SignatureImageType signatureImageType = SignatureImageType.LOGO;
    private ImageFileModel customLogoBitmap;
    private boolean showLocation = true;
    private boolean showSignatureReason;
    private String signatureReason;
    private boolean graphicSignatureShowDate = true;

    public SignatureImageType getSignatureImageType() {
        return signatureImageType;
    }

    public void setSignatureImageType(SignatureImageType signatureImageType) {
        this.signatureImageType = signatureImageType;
    }

    public ImageFileModel getCustomLogoBitmap() {
        return customLogoBitmap;
    }

    public void setCustomLogoBitmap(ImageFileModel customLogoBitmap) {
        this.customLogoBitmap = customLogoBitmap;
    }

    /** The image of the current type: the logo, or none. */
    public Bitmap getCurrentImage() {
        // Only the LOGO type yields an image; any other type gives null even when a custom logo is
        // stored.
        ImageFileModel image = signatureImageType == SignatureImageType.LOGO ? customLogoBitmap : null;
        // A logo with null or empty data also gives null, because ImageFileModel.getBitmap returns
        // null in that case.
        return image != null ? image.getBitmap() : null;
    }

    public boolean getShowLocation() {
        return showLocation;
    }

    public boolean getShowSignatureReason() {
        return showSignatureReason;
    }

    public String getSignatureReason() {
        return signatureReason;
    }

    public boolean getGraphicSignatureShowDate() {
        return graphicSignatureShowDate;
    }

    public void setShowLocation(boolean showLocation) {
        this.showLocation = showLocation;
    }

    public void setShowSignatureReason(boolean showSignatureReason) {
        this.showSignatureReason = showSignatureReason;
    }

    public void setSignatureReason(String signatureReason) {
        this.signatureReason = signatureReason;
    }

    public void setGraphicSignatureShowDate(boolean graphicSignatureShowDate) {
        this.graphicSignatureShowDate = graphicSignatureShowDate;
    }
}
