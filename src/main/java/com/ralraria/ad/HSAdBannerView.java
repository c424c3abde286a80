package com.ralraria.ad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.ralraria.ad.adapters.AdAdapter;
import com.ralraria.ad.adapters.AdAdapterListener;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The chat screen's ad banner. It asks the ad networks of config libAds/Banner/AdNetworks, best
 * score first, for one ad; the first network that has one shows it here and the listener hears
 * bannerViewDidLoadAd. A network without an ad passes on to the next; when none has one, the
 * banner stays empty and the listener hears nothing.
 */
public class HSAdBannerView extends FrameLayout implements AdAdapterListener
{
    private BannerViewListener listener;
    private boolean active = false;
    private final List candidates = new ArrayList();
    private AdAdapter loading;
    private AdAdapter shown;

    public HSAdBannerView(Context context)
    {
        super(context);
    }

    public void setListener(BannerViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * The chat screen calls this from onStart and from onStop, so calls alternate: one starts
     * asking the networks, the next stops asking (an ad already shown stays).
     */
    public void updateAdState()
    {
        active = !active;
        if (active)
        {
            loadAdapters();
            requestNext();
        }
        else
        {
            stopLoading();
        }
    }

    public void destroy()
    {
        active = false;
        stopLoading();
        if (shown != null)
        {
            shown.unload();
            shown = null;
        }
        removeAllViews();
    }

    private void loadAdapters()
    {
        candidates.clear();
        List configs = ConfigReader.getList("libAds", "Banner", "AdNetworks");
        if (configs == null)
        {
            return;
        }
        List sorted = new ArrayList(configs);
        Collections.sort(sorted, new CpmComparator(this));
        for (Object item : sorted)
        {
            Map config = (Map)item;
            AdNetwork network = AdNetwork.fromValue(config.get("network"));
            if (network == null || network.getAdapterClass() == null)
            {
                continue;
            }
            try
            {
                AdAdapter adapter = (AdAdapter)network.getAdapterClass().newInstance();
                adapter.setup(getContext(), config, this);
                candidates.add(adapter);
            }
            catch (Exception e)
            {
                Logger.log("HSAd", "no adapter for " + network + ": " + e);
            }
        }
        Collections.sort(candidates, new ScoreComparator(this));
    }

    private void requestNext()
    {
        if (active && loading == null && !candidates.isEmpty())
        {
            loading = (AdAdapter)candidates.remove(0);
            loading.start();
        }
    }

    private void stopLoading()
    {
        candidates.clear();
        if (loading != null)
        {
            loading.unload();
            loading = null;
        }
    }

    public void onAdLoaded(AdAdapter adapter)
    {
        if (adapter != loading)
        {
            return;
        }
        loading = null;
        if (shown != null)
        {
            shown.unload();
        }
        shown = adapter;
        removeAllViews();
        if (adapter.getAdView() instanceof View)
        {
            addView((View)adapter.getAdView());
        }
        if (listener != null)
        {
            listener.bannerViewDidLoadAd();
        }
    }

    public void onAdFailed(AdAdapter adapter, Exception exception)
    {
        Logger.log("HSAd", adapter.getName() + " has no ad: " + exception.getMessage());
        if (adapter != loading)
        {
            return;
        }
        adapter.unload();
        loading = null;
        requestNext();
    }

    public void onAdExpanded(AdAdapter adapter)
    {
        Logger.log("HSAd", adapter.getName() + " expanded.");
    }

    public void onAdLeftApplication(AdAdapter adapter)
    {
        Logger.log("HSAd", adapter.getName() + " left the application.");
    }

    public void onAdClosed(AdAdapter adapter)
    {
        Logger.log("HSAd", adapter.getName() + " closed.");
    }

    public void onAdClicked(AdAdapter adapter)
    {
        Logger.log("HSAd", adapter.getName() + " clicked.");
    }
}
