// Stand-in for AMap search SDK's WalkRouteResult (not served): only named by the listener, no walk routes are searched.
package com.amap.api.services.route;

public class WalkRouteResult {
}
