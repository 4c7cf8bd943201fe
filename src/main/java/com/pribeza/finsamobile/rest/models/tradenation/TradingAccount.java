/*
 * Data model that Gson fills from one trading-account JSON object, with each field bound to a
 * snake_case key by @SerializedName and exposed through plain getters and setters. The nested
 * backend and links objects map to Backend and Links. compareTo gives the natural order these
 * accounts take when sorted. That order depends only on keywords found in the platform string, so
 * no other field affects it.
 */
package com.pribeza.finsamobile.rest.models.tradenation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TradingAccount implements Comparable<TradingAccount> {

    @Expose
    @SerializedName("backend")
    private Backend backend;
    @Expose
    @SerializedName("currency")
    private String currency;
    @Expose
    @SerializedName("created")
    private String created;
    @Expose
    @SerializedName("brand")
    private String brand;
    @Expose
    @SerializedName("is_allowed_bonus")
    private Boolean isAllowedBonus;
    @Expose
    @SerializedName("expires_at")
    private String expiresAt;
    @Expose
    @SerializedName("account_id")
    private String accountId;
    /**
     * Starts false, and Gson builds the object through the implicit no-argument constructor, so it
     * stays false when the key is absent. isAllowedBonus has no such default and stays null in
     * that case.
     */
    @Expose
    @SerializedName("is_allowed_withdrawal")
    private Boolean isAllowedWithdrawal = false;
    @Expose
    @SerializedName("is_allowed_deposit")
    private Boolean isAllowedDeposit = false;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("alpha_code")
    private String alphaCode;
    @Expose
    @SerializedName("platform_url")
    private String platformUrl;
    /**
     * Typed as Object, so Gson stores whatever JSON value arrives (string, number, object, array
     * or null), and callers must check its runtime type.
     */
    @Expose
    @SerializedName("group_name")
    private Object groupName;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("display_name")
    private String displayName;
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("platform")
    private String platform;
    @Expose
    @SerializedName("login_name")
    private String loginName;
    @Expose
    @SerializedName("ct_login_id")
    private String ct_login_id;
    @Expose
    @SerializedName("ct_login_password")
    private String ct_login_password;
    @Expose
    @SerializedName("client_profile_id")
    private String clientProfileID;
    @Expose
    @SerializedName("external_id")
    private String externalId;

    /**
     * Links declares no fields, so only the presence of the object survives: it is non-null when
     * the key is present, but its contents are dropped.
     */
    @Expose
    @SerializedName("links")
    private Links links;

    public String getAccountId() {
        return accountId;
    }

    public String getAlphaCode() {
        return alphaCode;
    }

    public Backend getBackend() {
        return backend;
    }

    public String getBrand() {
        return brand;
    }

    public String getCTLoginID() {
        return ct_login_id;
    }

    public String getCTLoginPassword() {
        return ct_login_password;
    }

    public String getClientProfileID() {
        return clientProfileID;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public String getExternalId() {
        return externalId;
    }

    public Object getGroupName() {
        return groupName;
    }

    public Integer getId() {
        return id;
    }

    public Boolean getIsAllowedBonus() {
        return isAllowedBonus;
    }

    public Boolean getIsAllowedDeposit() {
        return isAllowedDeposit;
    }

    public Boolean getIsAllowedWithdrawal() {
        return isAllowedWithdrawal;
    }

    public Links getLinks() {
        return links;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformUrl() {
        return platformUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAlphaCode(String alphaCode) {
        this.alphaCode = alphaCode;
    }

    public void setBackend(Backend backend) {
        this.backend = backend;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCTLoginID(String ct_login_id) {
        this.ct_login_id = ct_login_id;
    }

    public void setCTLoginPassword(String ct_login_password) {
        this.ct_login_password = ct_login_password;
    }

    public void setClientProfileID(String clientProfileID) {
        this.clientProfileID = clientProfileID;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setGroupName(Object groupName) {
        this.groupName = groupName;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setIsAllowedBonus(Boolean isAllowedBonus) {
        this.isAllowedBonus = isAllowedBonus;
    }

    public void setIsAllowedDeposit(Boolean isAllowedDeposit) {
        this.isAllowedDeposit = isAllowedDeposit;
    }

    public void setIsAllowedWithdrawal(Boolean isAllowedWithdrawal) {
        this.isAllowedWithdrawal = isAllowedWithdrawal;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformUrl(String platformUrl) {
        this.platformUrl = platformUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Natural order over platform strings only: each side gets a rank from the keyword list, and
     * the lower rank sorts first. Both platforms must be non-null, because contains is called on
     * them unguarded and a null would throw NullPointerException.
     */
    @Override
    public int compareTo(TradingAccount o) {
        // Ranks each platform by the first keyword it contains, ignoring "Live" and MT4 platforms
        String[] platformStrings = {"Live", "Demo", "MT4", "Open Account"};

        // -1 means no rank was found. Every MT4 platform, and any platform without Demo or Open
        // Account, keeps it, so those sort ahead of all ranked ones.
        int index = -1;
        int otherIndex = -1;
        for (int i = 0; i < platformStrings.length; i++) {
            // Example: "cTrader Demo" matches at i = 1 and gets index 1, while "MT4 Demo" matches
            // Demo but fails the MT4 check and keeps -1.
            if (index < 0 && getPlatform().contains(platformStrings[i]) && !platformStrings[i].contains("Live") && !getPlatform().contains("MT4")) {
                index = i;
            }

            if (otherIndex < 0 && o.getPlatform().contains(platformStrings[i]) && !platformStrings[i].contains("Live") && !o.getPlatform().contains("MT4")) {
                otherIndex = i;
            }

            // Stops once both sides are ranked. Each side keeps its first match, so "Demo Open
            // Account" ranks 1 whatever it is compared against.
            if (index >= 0 && otherIndex >= 0) {
                break;
            }
        }

        // Example: Demo (1) against Open Account (3) returns -1, and MT4 (-1) against Demo (1)
        // also returns -1. Equal ranks, including two unranked platforms, return 0, so a stable
        // sort such as Collections.sort keeps their prior relative order.
        if (index < otherIndex) {
            return -1;
        } else if (index > otherIndex){
            return 1;
        }

        return 0;
    }
}
