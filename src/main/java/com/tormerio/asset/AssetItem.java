/*
 * Holds one asset row: owner mid, table group, name, amount as text, expiry, unlimited flag,
 * update time and par. AssetDatabase builds items from query rows and reads them back through the
 * getters when saving.
 */
package com.tormerio.asset;

import com.tormerio.util.SharpLog;

public class AssetItem {
    private String group;
    private String name;
    private String mid;
    private String amount;
    private long expire;
    private boolean unlimited;
    private long utime;
    /**
     * Boxed, so it can hold null; getPar covers that case.
     */
    private Double par;

    public AssetItem(String group, String mid, String name, String amount, long expire, boolean unlimited, long utime, Double par) {
        this.mid = mid;
        this.group = group;
        this.name = name;
        this.amount = amount;
        this.expire = expire;
        this.unlimited = unlimited;
        this.utime = utime;
        this.par = par;
    }

    public String getMid() {
        return mid;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public long getExpire() {
        return expire;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public long getUtime() {
        return utime;
    }
    
    /**
     * Returns 1.0 when par is null or NaN, so a stored Double.NaN reads back as 1.0 and 2.5 reads
     * back as 2.5; every call is logged.
     */
    public Double getPar() {
        if (par == null || par.isNaN()) {
            SharpLog.logLocation("par:[" + par + "],return:" + 1.0d);
            return 1.0d;
        } else {
            SharpLog.logLocation("par:[" + par + "],return:" + par);
            return par;
        }
    }

    /**
     * One field per line plus a trailing blank line; par is left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mid = ").append(mid).append("\n");
        sb.append("group = ").append(group).append("\n");
        sb.append("name = ").append(name).append("\n");
        sb.append("amount = ").append(amount).append("\n");
        sb.append("expire = ").append(expire).append("\n");
        sb.append("unlimited = ").append(unlimited).append("\n");
        sb.append("utime = ").append(utime).append("\n");
        sb.append("\n");
        return sb.toString();
    }
}
