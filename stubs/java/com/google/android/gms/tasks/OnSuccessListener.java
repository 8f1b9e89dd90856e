package com.google.android.gms.tasks;

/** Stand-in for Play services' task listener: hears a task's result. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
