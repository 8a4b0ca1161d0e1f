// Stand-in for AMap search SDK's RideRouteResult (not served): only named by the listener, no ride routes are searched.
package com.amap.api.services.route;

public class RideRouteResult {
}
