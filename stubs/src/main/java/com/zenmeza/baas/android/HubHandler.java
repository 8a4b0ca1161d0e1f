// Stand-in for the backend SDK's result handler (com.zenmeza.baas.android), called on the main thread.
package com.zenmeza.baas.android;

public interface HubHandler<T> {
    void handle(HubResult<T> result);
}
