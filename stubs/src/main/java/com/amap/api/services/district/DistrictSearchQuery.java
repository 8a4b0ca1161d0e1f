// Stand-in for AMap search SDK's DistrictSearchQuery (not served): the name searched and its level.
package com.amap.api.services.district;

public class DistrictSearchQuery {
    public static final String KEYWORDS_CITY = "city";
    public static final String KEYWORDS_DISTRICT = "district";

    private String keywords;
    private String keywordsLevel;
    private boolean showBoundary;

    public DistrictSearchQuery() {
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywordsLevel(String keywordsLevel) {
        this.keywordsLevel = keywordsLevel;
    }

    public String getKeywordsLevel() {
        return keywordsLevel;
    }

    public void setShowBoundary(boolean showBoundary) {
        this.showBoundary = showBoundary;
    }
}
