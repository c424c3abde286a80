/*
 * Names the billing stores the asset code can refer to.
 */
package com.tormerio.asset;

public enum BillingStore {
    GOOGLE, PAYPAL
}
