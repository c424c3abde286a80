/*
 * Sorts ad configuration maps so the highest "cpm" value comes first, converting each value with
 * NumberUtil.toFloat.
 */
package com.ralraria.ad;

import com.ralraria.ad.util.NumberUtil;

import java.util.Comparator;
import java.util.Map;

class CpmComparator implements Comparator
{
    final HSAdBannerView bannerView;

    CpmComparator(HSAdBannerView hsAdBannerView)
    {
        bannerView = hsAdBannerView;
    }

    // Orders configurations by descending "cpm" value
    public int compareCpm(Map map1, Map map2)
    {
        // With cpm 2.5 and 1.0 the result is -1, so the 2.5 map sorts ahead; equal values give 0.
        float cpm1 = NumberUtil.toFloat(map1.get("cpm"));
        float cpm2 = NumberUtil.toFloat(map2.get("cpm"));
        if (cpm1> cpm2)
            return -1;
        if (cpm1 < cpm2)
            return 1;
        return 0;
    }
    
    public int compare(Object obj1, Object obj2)
    {
        return compareCpm((Map)obj1, (Map)obj2);
    }
}
