/*
 * Holds the state of one ad unit (manager, reporter, callback, config, ad data, report
 * identifiers, size and an optional display task), filled in through setters, while subclasses
 * supply the clickable action via createAction. Reporting goes through the shared Reporter:
 * sendReport wraps an event in an AdSlot, and the display methods log either the task or a record
 * built from the reporter's source id and placement. Whenever the manager has a block reason, the
 * size getters return -1, getCallback returns null and isBlocked is true.
 */
package com.mobile.ads.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.torroza.ads.AdConfig;
import com.torroza.ads.AdInfo;
import com.torroza.ads.AdListener;
import com.torroza.ads.DisplayLog;
import com.torroza.ads.DisplayRequest;
import com.torroza.ads.ReportUtils;
import com.torroza.ads.Reporter;
import com.mobile.ads.data.AdData;
import com.d.a.display.AdDisplay;
import com.d.a.display.AdSlot;

public abstract class Ad {

    protected AdManager manager;
    protected final Reporter reporter;
    protected AdCallback callback;
    protected AdConfig adConfig;
    protected AdInfo adInfo;
    protected String adId;
    protected long delay;
    protected AdData adData;
    private String reportId;
    private String reportKey;
    protected AdAction action;

    public volatile boolean closed = false;

    /**
     * Captured once when the ad is created and passed into every AdSlot built by sendReport.
     */
    protected final long createTime = ReportUtils.currentTime();
    public int width;
    public int height;
    public AdDisplay task;

    /**
     * If the manager is already blocked at construction, reports buffered in the reporter are
     * flushed right away.
     */
    protected Ad(AdManager adManager2, Reporter reporter2) {
        manager = adManager2;
        reporter = reporter2;
        if (reporter2 != null && adManager2 != null && adManager2.getBlockReason() != null) {
            reporter2.flush();
        }
    }

    public String getAdId()
    {
        return adId;
    }

    public void setSize(int w, int h)
    {
        width = w;
        height = h;
    }



    /**
     * Report info goes to the reporter and the slot only when both reportId and reportKey are
     * non-empty; the slot's expiry is the value last given to setDelay, zero if never set.
     */
    protected void sendReport(int eventType, AdData adData) {
        if (reporter != null) {
            AdSlot adSlot = new AdSlot(eventType, createTime, adData);
            if (!TextUtils.isEmpty(reportId) && !TextUtils.isEmpty(reportKey)) {
                reporter.setReportInfo(reportId, reportKey);
                adSlot.adContent = reportId;
                adSlot.adUrl = reportKey;
            }
            adSlot.setExpireTime(delay);
            reporter.report(adSlot);
        }
    }

    public void setDelay(long d) {
        delay = d;
    }

    public void setCallback(AdCallback callback2) {
        callback = callback2;
    }

    public abstract AdAction createAction(Activity activity);

    public void setListener(AdListener listener) {
    }

    public void setAdData(AdData adData) {
        this.adData = adData;
    }

    public void setAdConfig(AdConfig config) {
        adConfig = config;
    }

    public void onDataChanged(Integer x, Integer y, String event) {
    }

    public void setReport(String content, String url) {
        reportId = content;
        reportKey = url;
    }

    public void setAdInfo(AdInfo adInfo2) {
        adInfo = adInfo2;
    }

    public boolean handleIntent(Intent intent) {
        return false;
    }

    public int getWidth() {
        return manager.getBlockReason() != null ? -1 : width;
    }

    public void sendTask(AdInfo adInfo2) {
        if (reporter != null) {
            reporter.send(adInfo2);
        }
    }

    public int getHeight() {
        return manager.getBlockReason() != null ? -1 : height;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public AdCallback getCallback() {
        // Callers must null-check the result, since it is null when blocked or when the ad data
        // disables callbacks; adData has to be set first because it is read here.
        return (manager.getBlockReason() != null || adData.callbackDisabled) ? null : callback;
    }

    public void flushReports() {
        if (reporter != null) {
            reporter.flush();
        }
    }

    /**
     * Without a task, returns whether ReportUtils accepted the DisplayRequest; with a task it
     * hands the task over and returns false, as it also does with no reporter.
     */
    protected boolean addDisplayToReport() {

        if (reporter != null) {
            if(task== null) {
                DisplayRequest s = new DisplayRequest(reporter.sourceId, (adData == null) ? null : adData.placementId, reporter.getSessionData());
                return ReportUtils.addDisplay(reporter, s);
            } else {
                Logger.debug("Ad.addDisplayToReport using Task");
                ReportUtils.addDisplayTask(reporter,task);
            }
        }
        return false;
    }

    /**
     * Synchronized so concurrent display records on one ad run one at a time; returns the built
     * DisplayLog only on the no-task path, otherwise null.
     */
    public synchronized DisplayLog recordDisplay(){
        if (reporter != null) {
            if(task== null) {
                DisplayLog s = new DisplayLog(reporter.sourceId, (adData == null) ? null : adData.placementId);
                if (!TextUtils.isEmpty(reportId) && !TextUtils.isEmpty(reportKey)) {
                    s.setReportInfo(reportId, reportKey);
                }
                ReportUtils.recordDisplay(reporter, s);
                return s;
            } else {
                Logger.debug("Ad.addDisplayToReport using Task");
                ReportUtils.recordDisplayTask(reporter,task);
            }
        }
        return null;
    }

    // Reads the hex digits after the first character (e.g. a leading '#').
    @SuppressLint("DefaultLocale")
    public static int parseHex(final String hexString) {
        final String valid = "0123456789ABCDEF";
        int ret = 0;

        for (int i = 1; i < hexString.length(); ++i) {
            // Shift binds tighter than OR, so each digit is appended as the next four bits: for
            // "#1A", '1' gives 1, then 'A' gives (1 << 4) | 10 = 26.
            ret = ret << 4 | valid.indexOf(hexString.toUpperCase().charAt(i));
        }

        return ret;
    }

    /**
     * Default offset is zero for any source; subclasses may override it.
     */
    public int getOffset(String sorce) {
        return 0;
    }

    public boolean isBlocked() {
        return manager.getBlockReason() != null;
    }
}
