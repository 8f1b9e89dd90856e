package com.belvovio.bms.core.tasks;

/** Stand-in for the maker's task library: hears a task's failure. */
public interface OnFailureListener {
    void onFailure(Throwable exception);
}
