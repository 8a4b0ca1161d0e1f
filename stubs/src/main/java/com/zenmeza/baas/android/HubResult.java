// Stand-in for the backend SDK's call result (com.zenmeza.baas.android).
package com.zenmeza.baas.android;

public class HubResult<T> {
    private final T value;
    private final HubException error;

    private HubResult(T value, HubException error) {
        this.value = value;
        this.error = error;
    }

    static <T> HubResult<T> success(T value) {
        return new HubResult<>(value, null);
    }

    static <T> HubResult<T> failure(HubException error) {
        return new HubResult<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T value() {
        return value;
    }

    public T getData() {
        return value;
    }

    public HubException error() {
        return error;
    }

    public T get() throws HubException {
        if (error != null) throw error;
        return value;
    }

    @Override
    public String toString() {
        return error == null ? "HubResult{value=" + value + "}" : "HubResult{error=" + error.getMessage() + "}";
    }
}
