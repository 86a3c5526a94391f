/*
 * Stand-in for the TaiBai SDK's order (see TaiBaiSdk): the fields its chained setters fill.
 */
package com.taibai.gamesdk.core.open.entity;

public class TaiBaiPayInfo {
    public String currency, cpOrderId, productId, productName, productDesc, productPrice, extString;
    public TaiBaiRoleInfo roleInfo;

    public TaiBaiPayInfo setCurrency(String currency) { this.currency = currency; return this; }
    public TaiBaiPayInfo setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; return this; }
    public TaiBaiPayInfo setProductId(String productId) { this.productId = productId; return this; }
    public TaiBaiPayInfo setProductName(String productName) { this.productName = productName; return this; }
    public TaiBaiPayInfo setProductDesc(String productDesc) { this.productDesc = productDesc; return this; }
    public TaiBaiPayInfo setProductPrice(String productPrice) { this.productPrice = productPrice; return this; }
    public TaiBaiPayInfo setExtString(String extString) { this.extString = extString; return this; }
    public TaiBaiPayInfo setRoleInfo(TaiBaiRoleInfo roleInfo) { this.roleInfo = roleInfo; return this; }
}
