// Stand-in for the backend SDK's result callback (com.zenmeza.baas.android), called on the main thread.
package com.zenmeza.baas.android;

public interface HubCallback<T> {
    void onResult(HubResult<T> result);
}
