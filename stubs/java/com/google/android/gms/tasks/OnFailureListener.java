package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/** Stand-in for Play services' task listener: hears a task's failure. */
public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
