/*
 * Shows a list of Profile objects as text rows in a RecyclerView and reports a tap through
 * OnProfileClickedListener. setProfiles swaps in a new list and redraws every row. Each bound row
 * captures its own profile, and the listener is read at click time, so it may be set before or
 * after binding.
 */
package com.belvovio.ddna.view.auth.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.model.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick-pick row above the keyboard: one button per profile that authenticates by fingerprint.
 */
public class KeyboardActionAdapter extends RecyclerView.Adapter<KeyboardActionAdapter.Holder> {

    public interface OnProfileClickedListener {
        void onProfileClicked(Profile profile);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    /**
     * Starts empty, so getItemCount is 0 until setProfiles is called.
     */
    private List<Profile> profiles = new ArrayList<>();
    private OnProfileClickedListener listener;

    public void setListener(OnProfileClickedListener listener) {
        this.listener = listener;
    }

    public void setProfiles(List<Profile> profiles) {
        // A new ArrayList is taken, so later changes to the caller's list don't reach the rows
        // until setProfiles is called again; a null list throws NullPointerException.
        this.profiles = new ArrayList<>(profiles);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_keyboard_action, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The inflated item layout's root must be a TextView for the cast below.
        final Profile profile = profiles.get(position);
        ((TextView) holder.itemView).setText(profile.toString());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before any listener is set do nothing.
                if (listener != null) listener.onProfileClicked(profile);
            }
        });
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }
}
