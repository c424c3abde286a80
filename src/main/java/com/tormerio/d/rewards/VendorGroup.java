/*
 * Bundles one reward type's vendors with their ordering mode and the SEQUENCE start position,
 * which updateCpm advances and wraps back to 0.
 */
package com.tormerio.d.rewards;

import java.util.List;

class VendorGroup {
    final VendorManager manager;
    public OrderMode mode;
    public List vendors;
    public int index;

    public VendorGroup(VendorManager manager, OrderMode loadMode, List vendors) {
        this.manager = manager;
        mode = loadMode;
        this.vendors = vendors;
        index = 0;
    }
}
