package com.belvovio.bms.core.tasks;

/** Stand-in for the maker's task library: hears a task's result. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
