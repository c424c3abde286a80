/*
 * Orders AdAdapter instances so that the adapter with the highest getScore value comes first.
 */
package com.ralraria.ad;

import com.ralraria.ad.adapters.AdAdapter;

import java.util.Comparator;

class ScoreComparator implements Comparator
{
    final HSAdBannerView bannerView;

    ScoreComparator(HSAdBannerView hsAdBannerView)
    {
        bannerView = hsAdBannerView;
    }

    // Orders adapters by descending score
    public int compareScore(AdAdapter ad1, AdAdapter ad2)
    {
        // Scores 0.8 and 0.3 return -1, putting the 0.8 adapter first; NaN is neither greater nor
        // less than anything, so it compares as 0.
        float cpt1 = ad1.getScore();
        float cpt2 = ad2.getScore();
        if (cpt1 > cpt2)
            return -1;
        if (cpt1 < cpt2)
            return 1;
        return 0;
    }
    
    public int compare(Object obj, Object obj2)
    {
        return compareScore((AdAdapter) obj, (AdAdapter) obj2);
    }
}
