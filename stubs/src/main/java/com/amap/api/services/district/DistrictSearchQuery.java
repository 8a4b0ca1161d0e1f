// Stand-in for AMap search SDK's DistrictSearchQuery (not served): the name searched and its level.
package com.amap.api.services.district;

public class DistrictSearchQuery {
    public static final String KEYWORDS_CITY = "city";

    private String keywords;

    public DistrictSearchQuery() {
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    /** The name alone tells a city from a district here. */
    public void setKeywordsLevel(String keywordsLevel) {
    }

    /** No boundaries are kept. */
    public void setShowBoundary(boolean showBoundary) {
    }
}
