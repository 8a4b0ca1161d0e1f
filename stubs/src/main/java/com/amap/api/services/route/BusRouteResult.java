// Stand-in for AMap search SDK's BusRouteResult (not served): only named by the listener, no bus routes are searched.
package com.amap.api.services.route;

public class BusRouteResult {
}
