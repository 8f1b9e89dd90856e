package com.belvovio.ddna.controller.task;

/**
 * What a {@link CryptokiAsyncTask} hands to its listener: a value, or the exception that stopped it.
 */
public class AsyncTaskResult<T> {

    /**
     * A result built from a value has a null exception, and one built from an exception has a null
     * value.
     */
    private T value;
    private Exception exception;

    public AsyncTaskResult(T value) {
        this.value = value;
    }

    public AsyncTaskResult(Exception exception) {
        this.exception = exception;
    }

    public T getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }
}
