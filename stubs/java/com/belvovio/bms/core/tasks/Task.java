package com.belvovio.bms.core.tasks;

import java.util.concurrent.Callable;

/** Stand-in for the maker's task library: work run by execute(), its outcome given to the listeners. */
public class Task<T> {

    private final Callable<T> work;
    private OnSuccessListener<T> onSuccess;
    private OnFailureListener onFailure;

    public Task(Callable<T> work) {
        this.work = work;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        onSuccess = listener;
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        onFailure = listener;
        return this;
    }

    public void execute() {
        T result;
        try {
            result = work.call();
        } catch (Throwable e) {
            if (onFailure != null)
                onFailure.onFailure(e);
            return;
        }
        if (onSuccess != null)
            onSuccess.onSuccess(result);
    }
}
