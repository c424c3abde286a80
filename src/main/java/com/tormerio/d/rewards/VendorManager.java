/*
 * Lazily created singleton that builds vendor groups for VIDEO and OFFER_WALL from the LibRewards
 * config and answers which vendors to try, and in what order. reload replaces the groups and the
 * overall timeout. getVendorOrder builds a new list on each call according to the group's mode.
 * updateCpm records each attempt by shifting CPMs or the sequence start, and resetCpm restores
 * base CPMs. The order lists hold the same Vendor objects as the groups, so CPM changes affect the
 * next ordering.
 */
package com.tormerio.d.rewards;

import com.tormerio.app.utils.AppInstallUtils;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.tormerio.sync.MapReader;
import com.tormerio.rewards.RewardProvider;
import com.tormerio.rewards.RewardType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class VendorManager {
    private HashMap vendorGroups;
    private long timeoutMillis;
    private Random random;
    private static VendorManager instance;

    private VendorManager() {
        // Seeded from the clock, so RANDOM order differs between runs.
        random = new Random(System.currentTimeMillis());
    }

    public static VendorManager getInstance() {
        if (instance == null) {
            instance = new VendorManager();
        }

        return instance;
    }

    /**
     * Builds Vendor objects in config order and skips entries that fail the region check. With
     * filterGooglePlay set, it also skips SUPER_SONIC when com.android.vending is not installed.
     */
    private List createVendors(List venderListData, boolean filterGooglePlay) {
        Logger.debug("venderListData =" + venderListData.toString());
        List venders = new ArrayList();

        Iterator it = venderListData.iterator();
        while (it.hasNext()) {
            Map venderData = (Map) it.next();

            String venderName = MapReader.getString(venderData, "Vendor");
            Vendor vendor = new Vendor(this, RewardProvider.fromName(venderName), venderData);
            if (vendor.isAllowedInRegion()) {
                if (filterGooglePlay && !AppInstallUtils.isAppInstalled2("com.android.vending") && vendor.getType() == RewardProvider.SUPER_SONIC) {
                    Logger.info("Google Play not installed, Super Sonic Offer Wall should not be displayed");
                    continue;
                }
                venders.add(vendor);
            }
        }

        return venders;
    }

    public Vendor getVendor(RewardType adType, RewardProvider vendorType) {
        // Returns null before reload has run, or when there is no group or no matching provider.
        // If a provider is listed twice, the first entry wins.
        if (vendorGroups == null) {
            return null;
        }

        if (vendorGroups.get(adType) != null) {
            List vendors = ((VendorGroup) vendorGroups.get(adType)).vendors;
            Iterator it = vendors.iterator();
            while (it.hasNext()) {
                Vendor vendor = (Vendor) it.next();
                if (vendor.type == vendorType) {
                    return vendor;
                }
            }
        }

        return null;
    }

    public List getVendorOrder(RewardType adType) {
        List vendorOrder = new ArrayList();
        if (vendorGroups == null || vendorGroups.get(adType) == null) {
            return vendorOrder;
        }

        VendorGroup group = (VendorGroup) vendorGroups.get(adType);
        List vendors = group.vendors;

        switch (group.mode) {
            // Each pass draws one remaining vendor at random, which shuffles a copy of the group's
            // list uniformly; three vendors take draws from sizes 3, 2 and 1.
            case RANDOM: {
                List sourceList = new ArrayList();
                Iterator it = vendors.iterator();
                while (it.hasNext()) {
                    sourceList.add(it.next());
                }

                while (sourceList.size() > 0) {
                    int toBeRemoved = random.nextInt(sourceList.size());

                    Vendor vendor = (Vendor) sourceList.get(toBeRemoved);
                    vendorOrder.add(vendor);
                    sourceList.remove(vendor);
                }
                break;
            }
            case SEQUENCE: {
                // Rotates the list to begin at group.index; vendors A, B, C with index 1 give B,
                // C, A.
                for (int i = group.index; i < vendors.size(); i++) {
                    vendorOrder.add(vendors.get(i));
                }
                for (int i = 0; i < group.index && i < vendors.size(); i++) {
                    vendorOrder.add(vendors.get(i));
                }
                break;
            }
            case CPM: {
                Iterator it = vendors.iterator();
                while (it.hasNext()) {
                    vendorOrder.add(it.next());
                }
                // highest current CPM first
                Collections.sort(vendorOrder, new Comparator() {
                    @Override
                    public int compare(Object o, Object o2) {
                        return compare((Vendor) o, (Vendor) o2);
                    }

                    // Returns 1 when vendor1 is lower, so higher CPMs sort first. Ties keep their
                    // config order, because Collections.sort is stable.
                    public int compare(Vendor vendor1, Vendor vendor2) {
                        double d = vendor1.currentCpm - vendor2.currentCpm;
                        return d < 0 ? 1 : d > 0 ? -1 : 0;
                    }
                });
                break;
            }
            default:
                break;
        }

        return vendorOrder;
    }

    /**
     * Rebuilds both groups from config, which resets CPMs to base and sequence positions to 0. A
     * missing VendorList leaves that type with no group, so getVendorOrder returns an empty list
     * for it.
     */
    synchronized public void reload() {
        if (vendorGroups != null) {
            for (Object element : vendorGroups.values()) {
                VendorGroup group = (VendorGroup) element;
                group.vendors.clear();
            }
            vendorGroups.clear();
        }

        vendorGroups = new HashMap();

        // The overall timeout is given in seconds and defaults to 40; a value of 30 gives 30000
        // ms.
        timeoutMillis = 1000 * ConfigReader.getInt(40, new String[]{"LibRewards", RewardType.VIDEO.getName(), "TimeOutAll"});

        {
            // LoadMode defaults to 1, which maps to RANDOM.
            OrderMode LoadMode = OrderMode.fromValue(ConfigReader.getInt(1, new String[]{"LibRewards", RewardType.VIDEO.getName(), "LoadMode"}));
            List venderListData = ConfigReader.getList("LibRewards", RewardType.VIDEO.getName(), "VendorList");
            if (venderListData != null) {
                vendorGroups.put(RewardType.VIDEO, new VendorGroup(this, LoadMode, createVendors(venderListData, false)));
            }

        }

        {
            OrderMode LoadMode = OrderMode.fromValue(ConfigReader.getInt(1, new String[]{"LibRewards", RewardType.OFFER_WALL.getName(), "LoadMode"}));
            List venderListData = ConfigReader.getList("LibRewards", RewardType.OFFER_WALL.getName(), "VendorList");
            if (venderListData != null) {
                // Only the offer-wall list applies the Google Play check.
                vendorGroups.put(RewardType.OFFER_WALL, new VendorGroup(this, LoadMode, createVendors(venderListData, true)));
            }

        }
    }

    public void updateCpm(RewardType adType, RewardProvider vendor) {
        // Called by tryNextVendor right after a vendor from this type's order has started.
        VendorGroup group = (VendorGroup) vendorGroups.get(adType);
        List vendors = group.vendors;
        // In CPM mode, every vendor matching the one just tried is lowered and every other vendor
        // is raised, up to its base. With both rates at 0.5 and A and B at base 2.0, trying A
        // leaves A at 1.0 and B capped at 2.0, so B sorts first next time.
        if (group.mode == OrderMode.CPM) {
            Iterator it = vendors.iterator();
            while (it.hasNext()) {
                Vendor v = (Vendor) it.next();
                if (vendor == v.type) {
                    v.decreaseCpm();
                } else {
                    v.increaseCpm();
                }
            }
        } else if (((VendorGroup) vendorGroups.get(adType)).mode == OrderMode.SEQUENCE) {
            // In SEQUENCE mode the start moves one step and wraps; index 2 of three vendors
            // becomes 0.
            group.index++;
            if (group.index >= vendors.size()) {
                group.index = 0;
            }
        }
    }

    /**
     * Restores every vendor in every group to its configured base CPM; called on each session
     * start.
     */
    public void resetCpm() {
        Collection groupList = vendorGroups.values();
        if (groupList == null) {
            return;
        }

        Iterator it = groupList.iterator();
        while (it.hasNext()) {
            VendorGroup group = (VendorGroup) it.next();
            List vendors = group.vendors;
            Iterator groupIt = vendors.iterator();
            while (groupIt.hasNext()) {
                Vendor v = (Vendor) groupIt.next();
                v.currentCpm = v.baseCpm;
            }
        }
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

}
