/*
 * Holds the details of one purchase. Only account ID and balance have public setters, so the other
 * fields can be filled only by subclasses or code in the same package.
 */
package com.tormerio.iap.api;

public class HSIapPurchase {
    protected String accountId;
    protected String balance;
    protected String orderId;
    protected String productId;
    protected long purchaseTime;
    protected HSIapFactory.Vender source;

    public String getAccountID() {
        return this.accountId;
    }

    public String getBalance() {
        return this.balance;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getProductID() {
        return this.productId;
    }

    public HSIapFactory.Vender getPurchaseSource() {
        return this.source;
    }

    public long getPurchaseTime() {
        return this.purchaseTime;
    }

    public void setAccountID(String id) {
        this.accountId = id;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        // The label reads HSPurchaseInfo and omits order ID, purchase time and source.
        return "HSPurchaseInfo ProductID\uff1a" + this.productId + " AccountID:" + this.accountId + " Balance:" + this.balance;
    }
}
