// Stand-in for GalleryFinal's ThemeConfig (not served): the picking screen's colours.
package cn.finalteam.galleryfinal;

import android.graphics.Color;

public class ThemeConfig {
    public static final ThemeConfig DEFAULT = new ThemeConfig(Color.rgb(0x3F, 0x51, 0xB5), Color.WHITE);

    final int titleBarBgColor;
    final int titleBarTextColor;

    private ThemeConfig(int titleBarBgColor, int titleBarTextColor) {
        this.titleBarBgColor = titleBarBgColor;
        this.titleBarTextColor = titleBarTextColor;
    }
}
