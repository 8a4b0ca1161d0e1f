// Stand-in for the backend SDK's save mode (com.zenmeza.baas.android); the stand-in server keeps no versions.
package com.zenmeza.baas.android;

public enum SaveMode {
    IGNORE_VERSION
}
