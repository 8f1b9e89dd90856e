/*
 * Spinner adapter over a list of profile-certificate pairs, so a single profile appears once for
 * each certificate it holds. setPairs copies the given list and refreshes the spinner. Each row
 * shows the profile's text, a dash and the certificate subject, falling back to the label when
 * reading the subject throws, next to the profile's icon.
 */
package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.model.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter with one row per certificate of each profile (multi-certificate mode).
 */
public class ProfileCertificateAdapter extends CustomBaseAdapter<Pair<Profile, CryptokiCertificate>> {

    private final Activity context;
    /**
     * Starts empty, so the spinner shows nothing until setPairs is called.
     */
    private List<Pair<Profile, CryptokiCertificate>> pairs = new ArrayList<>();

    public ProfileCertificateAdapter(Activity context) {
        this.context = context;
    }

    public List<Pair<Profile, CryptokiCertificate>> getPairs() {
        // Returns the adapter's own list, so changes made through it bypass notifyDataSetChanged.
        return pairs;
    }

    public void setPairs(List<Pair<Profile, CryptokiCertificate>> pairs) {
        // Copied, so later changes to the caller's list do not reach the spinner.
        this.pairs = new ArrayList<>(pairs);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pairs.size();
    }

    @Override
    public Pair<Profile, CryptokiCertificate> getItem(int i) {
        return pairs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemPosition(Pair<Profile, CryptokiCertificate> item) {
        // Pair equality compares both members with equals; returns -1 when the pair is absent, for
        // example after a new list of different objects was set.
        return pairs.indexOf(item);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.spinner_item_profiles, parent, false);
            // Fonts are applied only when a row is inflated, because recycled rows keep theirs.
            FontUtils.setAllTextView(view, context);
        }
        Pair<Profile, CryptokiCertificate> pair = pairs.get(i);
        String subject;
        try {
            // Any failure while reading the subject falls back to the certificate label, so one
            // unreadable certificate does not break the spinner.
            subject = pair.second.getSubjectName();
        } catch (Exception e) {
            subject = pair.second.getLabel();
        }
        ((TextView) view.findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_description_textView)).setText(pair.first + " - " + subject);
        ((ImageView) view.findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_image)).setImageDrawable(pair.first.getIcon());
        return view;
    }
}
