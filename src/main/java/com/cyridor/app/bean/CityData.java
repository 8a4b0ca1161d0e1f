/*
 * Keeps a fixed table of 63 cities, each a two-element row of Chinese name then pinyin, and turns
 * it into CityItem objects on request. Both public methods return the same content.
 */
package com.cyridor.app.bean;

import com.cyridor.app.model.CityItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 可选城市的列表（中文名和拼音）。
 */
public class CityData {
    /**
     * Column 0 is the display name and column 1 the pinyin; the rows are not sorted, and
     * loadCities keeps their order.
     */
    private static final String[][] CITIES = {
            {"北京", "beijing"}, {"上海", "shanghai"}, {"天津", "tianjin"}, {"重庆", "chongqing"},
            {"广州", "guangzhou"}, {"深圳", "shenzhen"}, {"杭州", "hangzhou"}, {"南京", "nanjing"},
            {"苏州", "suzhou"}, {"无锡", "wuxi"}, {"宁波", "ningbo"}, {"温州", "wenzhou"},
            {"武汉", "wuhan"}, {"长沙", "changsha"}, {"成都", "chengdu"}, {"西安", "xian"},
            {"郑州", "zhengzhou"}, {"济南", "jinan"}, {"青岛", "qingdao"}, {"大连", "dalian"},
            {"沈阳", "shenyang"}, {"长春", "changchun"}, {"哈尔滨", "haerbin"}, {"石家庄", "shijiazhuang"},
            {"太原", "taiyuan"}, {"呼和浩特", "huhehaote"}, {"合肥", "hefei"}, {"福州", "fuzhou"},
            {"厦门", "xiamen"}, {"南昌", "nanchang"}, {"南宁", "nanning"}, {"海口", "haikou"},
            {"三亚", "sanya"}, {"贵阳", "guiyang"}, {"昆明", "kunming"}, {"拉萨", "lasa"},
            {"兰州", "lanzhou"}, {"西宁", "xining"}, {"银川", "yinchuan"}, {"乌鲁木齐", "wulumuqi"},
            {"东莞", "dongguan"}, {"佛山", "foshan"}, {"珠海", "zhuhai"}, {"中山", "zhongshan"},
            {"惠州", "huizhou"}, {"常州", "changzhou"}, {"徐州", "xuzhou"}, {"扬州", "yangzhou"},
            {"绍兴", "shaoxing"}, {"金华", "jinhua"}, {"嘉兴", "jiaxing"}, {"台州", "taizhou"},
            {"烟台", "yantai"}, {"潍坊", "weifang"}, {"洛阳", "luoyang"}, {"桂林", "guilin"},
            {"泉州", "quanzhou"}, {"保定", "baoding"}, {"唐山", "tangshan"}, {"邯郸", "handan"},
            {"香港", "xianggang"}, {"澳门", "aomen"}, {"台北", "taibei"}
    };

    /** 全部城市，按表中顺序。 */
    public static List<CityItem> loadCities() {
        // A new list and new items are built on every call, so a caller can sort or filter its
        // copy without touching the table or other callers' lists.
        List<CityItem> list = new ArrayList<>();
        for (String[] city : CITIES) {
            // The name goes first to the CityItem constructor and the pinyin second.
            list.add(new CityItem(city[0], city[1]));
        }
        return list;
    }

    /** 城市选择页的城市列表，同 loadCities。 */
    public static List<CityItem> getSampleContactList() {
        return loadCities();
    }
}
