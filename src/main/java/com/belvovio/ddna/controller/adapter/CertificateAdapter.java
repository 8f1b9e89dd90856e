/*
 * List adapter over one profile's certificates, read live from the profile on every call instead
 * of copied; setProfile swaps the source and asks the list to redraw. Each row uses the platform
 * two-line layout, with the certificate label on top and the X.509 expiry date below, formatted in
 * the default locale's date style.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.model.Profile;

import java.text.DateFormat;

/**
 * The certificates of a profile, one row each in the profile's order: label and expiry date.
 */
public class CertificateAdapter extends BaseAdapter {

    private final Context context;
    private Profile profile;

    public CertificateAdapter(Context context, Profile profile) {
        this.context = context;
        this.profile = profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return profile.getCertificates().size();
    }

    @Override
    public Object getItem(int position) {
        return profile.getCertificates().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay stable across profile changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows always come from the same built-in layout, so only their text needs
        // replacing.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // The profile's list must not shrink between getCount and getView without notifying, or
        // this get throws.
        CryptokiCertificate certificate = profile.getCertificates().get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(certificate.getLabel());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                DateFormat.getDateInstance().format(certificate.getX509Certificate().getNotAfter()));
        return convertView;
    }
}
