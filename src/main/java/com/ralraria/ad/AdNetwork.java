/*
 * Lists the ad networks the banner code can name, pairing each with the adapter class that serves
 * it (null where there is none) and a priority. The priority defaults to 4, or is 9 or 10 where
 * the constructor is given one. fromValue turns a configuration value into a constant, by name or
 * by position in declaration order. Callers then read getAdapterClass and getPriority from that
 * constant.
 */
package com.ralraria.ad;

import com.ralraria.ad.adapters.AdViewAdapter;
import com.ralraria.ad.adapters.AmazonAdapter;
import com.ralraria.ad.adapters.FacebookAdapter;
import com.ralraria.ad.adapters.FlurryAdapter;
import com.ralraria.ad.adapters.InMobiAdapter;
import com.ralraria.ad.adapters.InneractiveAdapter;
import com.ralraria.ad.adapters.MillennialAdapter;
import com.ralraria.ad.adapters.MobFoxAdapter;
import com.ralraria.ad.adapters.MoPubAdapter;
import com.ralraria.ad.adapters.TorrozaAdapter;
import com.ralraria.ad.adapters.PublisherAdAdapter;
import com.ralraria.ad.adapters.SmaatoAdapter;

public enum AdNetwork
{
    /**
     * These constants resolve through fromValue like any other, but getAdapterClass returns null
     * for them.
     */
    None(null),
    Internal(null),
    Apple(null),
    Google(null),
    AdMob(PublisherAdAdapter.class, 9),
    InMobi(InMobiAdapter.class),
    JumpTap(null),
    MdotM(null),
    Millennial(MillennialAdapter.class, 10),
    MoPub(MoPubAdapter.class),
    Amazon(AmazonAdapter.class),
    Flurry(FlurryAdapter.class, 10),
    DFP(AdViewAdapter.class, 9),
    RevMob(null),
    TapIt(null),
    Greystripe(null),
    MOcean(null),
    Madvertise(null),
    Inneractive(InneractiveAdapter.class),
    Torroza(TorrozaAdapter.class),
    Facebook(FacebookAdapter.class),
    MobFox(MobFoxAdapter.class),
    Smaato(SmaatoAdapter.class);

    private Class adapterClass;
    /**
     * Used by every constant built with the one-argument constructor; AdMob and DFP set 9,
     * Millennial and Flurry set 10.
     */
    private int priority = 4;

    AdNetwork(Class cls)
    {
        adapterClass = cls;
    }

    AdNetwork(Class cls, int priority)
    {
        this.adapterClass = cls;
        this.priority = priority;
    }

    /**
     * Cached once, so index lookups don't copy the values array on each call. Positions follow
     * declaration order, so reordering or inserting constants changes what a numeric index means.
     */
    private static AdNetwork[] ALL_NETWORKS = AdNetwork.values();

    /**
     * Throws ArrayIndexOutOfBoundsException for an index below 0 or above 22, the last of the 23
     * positions; both callers catch it.
     */
    private static AdNetwork fromIndex(int index)
    {
        return ALL_NETWORKS[index];
    }

    // Accepts a network name (case-insensitive), a numeric string or an Integer index
    public static AdNetwork fromValue(Object obj)
    {
        // Stays null for null input, for types other than String and Integer, and for values that
        // match no constant.
        AdNetwork network = null;
        if (obj instanceof String)
        {
            String str = (String)obj;
            if (str != null)
            {
                // A name match is tried before any number parsing, so "mopub" gives MoPub without
                // reaching parseInt.
                for (AdNetwork n : AdNetwork.values())
                {
                    if (str.equalsIgnoreCase(n.name()))
                    {
                        network = n;
                        break;
                    }
                }
            }
            if (network == null)
            {
                // A string that names no constant is read as a position, so "4" gives AdMob; text
                // that won't parse, or a number out of range, leaves network null because the
                // exception is swallowed.
                try
                {
                    int ad_network_index = Integer.parseInt(str);
                    network = fromIndex(ad_network_index);
                }
                catch (Exception ignored)
                {
                }
            }
        }
        else if (obj instanceof Integer)
        {
            // Integer 22 gives Smaato, the last constant; 23 throws inside fromIndex and is
            // caught, so null is returned.
            Integer ad_network_index = (Integer)obj;
            try
            {
                network = fromIndex(ad_network_index);
            }
            catch (Exception ignored)
            {
            }
        }

        return network;
    }

    public Class getAdapterClass()
    {
        return adapterClass;
    }

    public int getPriority()
    {
        return priority;
    }
}
