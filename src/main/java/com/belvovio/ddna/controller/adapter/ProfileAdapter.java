/*
 * Shows Profile objects in a spinner or list, each row with the profile's toString text and its
 * icon. setProfiles copies the given list and sorts it with the current comparator when one is
 * set. addProfile appends a profile, or moves an equal one to the end, without sorting.
 * getItemPosition maps a profile back to its row by equals.
 */
package com.belvovio.ddna.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.model.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileAdapter extends CustomBaseAdapter<Profile> {
    /**
     * Layout for new rows. It must contain profile_description_textView and profile_image. A
     * change through setLayoutResId affects only views inflated afterwards, since recycled views
     * keep their layout.
     */
    private int layoutResId = R.layout.spinner_item_profiles;

    private Activity context;
    private List<Profile> profiles;

    private Comparator<Profile> comparator;

    public ProfileAdapter(Activity context, Comparator<Profile> comparator) {
        super();
        this.context = context;
        profiles = new ArrayList<>();
        this.comparator = comparator;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Takes effect on the next setProfiles call; the current list is not re-sorted.
     */
    public void setComparator(Comparator<Profile> comparator) {
        this.comparator = comparator;
    }

    public void setProfiles(List<Profile> profiles) {
        this.profiles = new ArrayList<>();
        this.profiles.addAll(profiles);
        if (comparator != null) {
            Collections.sort(this.profiles, comparator);
        }
        notifyDataSetChanged();
    }

    /**
     * An existing equal profile is replaced and moved to the end, and the comparator is not
     * applied.
     */
    public void addProfile(Profile p) {
        if (!this.profiles.contains(p)) {
            this.profiles.add(p);
        } else {
            this.profiles.remove(p);
            this.profiles.add(p);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int i) {
        return profiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Fonts are set only when a row is inflated; a reused view keeps them.
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, null);
            FontUtils.setAllTextView(view, context);
        }


        Profile p = profiles.get(i);
        TextView profileView = view.findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_description_textView);
        profileView.setText(p.toString());

        ImageView profileIcon = view.findViewById(com.belvovio.firmafacil.ecuador.R.id.profile_image);
        profileIcon.setImageDrawable(p.getIcon());
        return view;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    /**
     * Returns the index found by equals, or -1 when the profile is absent or the list is empty.
     */
    public int getItemPosition(Profile profile) {
        if (getCount() > 0) {
            return profiles.indexOf(profile);
        } else {
            return -1;
        }
    }
}
