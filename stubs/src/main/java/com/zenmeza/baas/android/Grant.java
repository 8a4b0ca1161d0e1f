// Stand-in for the backend SDK's ACL grant (com.zenmeza.baas.android).
package com.zenmeza.baas.android;

public enum Grant {
    READ, ALL
}
