/*
 * Carries one report object decoded by Gson, mapping each snake_case JSON key onto a camelCase
 * field through SerializedName, with a getter and setter pair for every field and no validation or
 * conversion. Most values stay Strings, so numeric-looking data reaches callers unparsed; only
 * trigger, reportStatus and dailyFreeTradeStrategy use other types. Gson fills the fields by
 * reflection, so setters are not called during decoding, and keys absent from the JSON leave their
 * fields null.
 */
package com.pribeza.finsamobile.signals.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Report {

    /**
     * A Java field can be renamed freely because only the SerializedName string decides which JSON
     * key fills it; editing that string changes the key that is matched and breaks decoding of
     * existing payloads.
     */
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("locale")
    @Expose
    private String locale;

    /**
     * The id fields stay Strings even when the JSON sends numbers, because Gson's string adapter
     * accepts a numeric token and keeps its text, so 7 and "7" both read as "7".
     */
    @SerializedName("product_id")
    @Expose
    private String productId;

    @SerializedName("market_id")
    @Expose
    private String marketId;

    @SerializedName("period_id")
    @Expose
    private String periodId;

    @SerializedName("group_id")
    @Expose
    private String groupId;

    /**
     * status and statusText come from separate keys and nothing links them here; setting one
     * leaves the other unchanged, and the direction and action pairs below work the same way.
     */
    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("status_text")
    @Expose
    private String statusText;

    /**
     * Held as text, so any numeric comparison needs the caller to parse it and handle a null or
     * non-numeric value.
     */
    @SerializedName("confidence")
    @Expose
    private String confidence;

    @SerializedName("direction")
    @Expose
    private String direction;

    @SerializedName("direction_text")
    @Expose
    private String directionText;

    @SerializedName("action")
    @Expose
    private String action;

    @SerializedName("action_text")
    @Expose
    private String actionText;

    /**
     * chart, chartLarge and piaChart are stored exactly as received; this class checks no format
     * and assumes no relation between them.
     */
    @SerializedName("chart")
    @Expose
    private String chart;

    @SerializedName("chart_large")
    @Expose
    private String chartLarge;

    @SerializedName("pia_chart")
    @Expose
    private String piaChart;

    /**
     * liveTime and expiry are raw text with no date parsing here, so any ordering or comparison
     * between them is left to the caller.
     */
    @SerializedName("live_time")
    @Expose
    private String liveTime;

    /**
     * Boxed Integer, so a missing key yields null and unboxing it into an int throws
     * NullPointerException. Gson's integer adapter also reads a quoted number such as "3" as 3,
     * but a value such as 3.5 makes the whole decode fail with a JsonSyntaxException.
     */
    @SerializedName("trigger")
    @Expose
    private Integer trigger;

    @SerializedName("expiry")
    @Expose
    private String expiry;

    /**
     * Each res and sup value comes as a pair: the raw field and a matching _scaled field, each
     * read from its own key. The class never derives one from the other, so changing res1 leaves
     * res1Scaled as it was, and callers must set both to keep them consistent.
     */
    @SerializedName("res_1")
    @Expose
    private String res1;

    @SerializedName("res_1_scaled")
    @Expose
    private String res1Scaled;

    @SerializedName("res_2")
    @Expose
    private String res2;

    @SerializedName("res_2_scaled")
    @Expose
    private String res2Scaled;

    @SerializedName("res_3")
    @Expose
    private String res3;

    @SerializedName("res_3_scaled")
    @Expose
    private String res3Scaled;

    @SerializedName("sup_1")
    @Expose
    private String sup1;

    @SerializedName("sup_1_scaled")
    @Expose
    private String sup1Scaled;

    @SerializedName("sup_2")
    @Expose
    private String sup2;

    @SerializedName("sup_2_scaled")
    @Expose
    private String sup2Scaled;

    @SerializedName("sup_3")
    @Expose
    private String sup3;

    @SerializedName("sup_3_scaled")
    @Expose
    private String sup3Scaled;

    /**
     * buyEntryTarget1 and sellEntryTarget1 have no scaled partner, unlike the target fields that
     * follow them, so code that loops over raw and scaled pairs must treat these two separately.
     */
    @SerializedName("buy_entry_target_1")
    @Expose
    private String buyEntryTarget1;

    @SerializedName("buy_target_1")
    @Expose
    private String buyTarget1;

    @SerializedName("buy_target_1_scaled")
    @Expose
    private String buyTarget1Scaled;

    @SerializedName("buy_target_2")
    @Expose
    private String buyTarget2;

    @SerializedName("buy_target_2_scaled")
    @Expose
    private String buyTarget2Scaled;

    @SerializedName("sell_entry_target_1")
    @Expose
    private String sellEntryTarget1;

    @SerializedName("sell_target_1")
    @Expose
    private String sellTarget1;

    @SerializedName("sell_target_1_scaled")
    @Expose
    private String sellTarget1Scaled;

    @SerializedName("sell_target_2")
    @Expose
    private String sellTarget2;

    @SerializedName("sell_target_2_scaled")
    @Expose
    private String sellTarget2Scaled;

    /**
     * stop and its scaled twin follow the same raw and scaled pairing, with no rule enforced
     * between the two values.
     */
    @SerializedName("stop")
    @Expose
    private String stop;

    @SerializedName("stop_scaled")
    @Expose
    private String stopScaled;

    /**
     * stopUpdate and targetUpdate each have their own scaled twin and are stored independently of
     * stop and the target fields; nothing here decides which of them applies.
     */
    @SerializedName("stop_update")
    @Expose
    private String stopUpdate;

    @SerializedName("stop_update_scaled")
    @Expose
    private String stopUpdateScaled;

    @SerializedName("target_update")
    @Expose
    private String targetUpdate;

    @SerializedName("target_update_scaled")
    @Expose
    private String targetUpdateScaled;

    /**
     * scale, chartScale and chartScaleLarge are plain text with no link to the _scaled fields; no
     * scaling is computed anywhere in this class.
     */
    @SerializedName("scale")
    @Expose
    private String scale;

    @SerializedName("chart_scale")
    @Expose
    private String chartScale;

    @SerializedName("chart_scale_large")
    @Expose
    private String chartScaleLarge;

    /**
     * Typed Object, so its runtime class follows the JSON: a string stays a String, a number
     * becomes a Double, an object becomes a map and an array becomes a list. Check with instanceof
     * before casting.
     */
    @SerializedName("report_status")
    @Expose
    private Object reportStatus;

    /**
     * created and modified are kept as text; nothing here parses them, and modified is not updated
     * when a setter runs.
     */
    @SerializedName("created")
    @Expose
    private String created;

    @SerializedName("modified")
    @Expose
    private String modified;

    @SerializedName("author")
    @Expose
    private String author;

    /**
     * Boxed Boolean: a missing key gives null, and using it directly as an if condition unboxes it
     * and throws NullPointerException, whereas Boolean.TRUE.equals(value) treats null as false.
     */
    @SerializedName("daily_free_trade_strategy")
    @Expose
    private Boolean dailyFreeTradeStrategy;

    /**
     * Getters return the stored reference directly and substitute no default, so any of them may
     * return null.
     */
    public String getId() {
        return id;
    }

    /**
     * Setters assign without checks, so null and empty strings are stored as given.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMarketId() {
        return marketId;
    }

    public void setMarketId(String marketId) {
        this.marketId = marketId;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getConfidence() {
        return confidence;
    }

    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDirectionText() {
        return directionText;
    }

    public void setDirectionText(String directionText) {
        this.directionText = directionText;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getChart() {
        return chart;
    }

    public void setChart(String chart) {
        this.chart = chart;
    }

    public String getChartLarge() {
        return chartLarge;
    }

    public void setChartLarge(String chartLarge) {
        this.chartLarge = chartLarge;
    }

    public String getPiaChart() {
        return piaChart;
    }

    public void setPiaChart(String piaChart) {
        this.piaChart = piaChart;
    }

    public String getLiveTime() {
        return liveTime;
    }

    public void setLiveTime(String liveTime) {
        this.liveTime = liveTime;
    }

    /**
     * Returns the boxed value. Compare it with equals or unbox it after a null check, because ==
     * between two Integer objects compares identity and can fail outside the cached range of -128
     * to 127.
     */
    public Integer getTrigger() {
        return trigger;
    }

    public void setTrigger(Integer trigger) {
        this.trigger = trigger;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getRes1() {
        return res1;
    }

    public void setRes1(String res1) {
        this.res1 = res1;
    }

    /**
     * Returns the scaled text exactly as it was decoded; no scaling happens on read.
     */
    public String getRes1Scaled() {
        return res1Scaled;
    }

    public void setRes1Scaled(String res1Scaled) {
        this.res1Scaled = res1Scaled;
    }

    public String getRes2() {
        return res2;
    }

    public void setRes2(String res2) {
        this.res2 = res2;
    }

    public String getRes2Scaled() {
        return res2Scaled;
    }

    public void setRes2Scaled(String res2Scaled) {
        this.res2Scaled = res2Scaled;
    }

    public String getRes3() {
        return res3;
    }

    public void setRes3(String res3) {
        this.res3 = res3;
    }

    public String getRes3Scaled() {
        return res3Scaled;
    }

    public void setRes3Scaled(String res3Scaled) {
        this.res3Scaled = res3Scaled;
    }

    public String getSup1() {
        return sup1;
    }

    public void setSup1(String sup1) {
        this.sup1 = sup1;
    }

    public String getSup1Scaled() {
        return sup1Scaled;
    }

    public void setSup1Scaled(String sup1Scaled) {
        this.sup1Scaled = sup1Scaled;
    }

    public String getSup2() {
        return sup2;
    }

    public void setSup2(String sup2) {
        this.sup2 = sup2;
    }

    public String getSup2Scaled() {
        return sup2Scaled;
    }

    public void setSup2Scaled(String sup2Scaled) {
        this.sup2Scaled = sup2Scaled;
    }

    public String getSup3() {
        return sup3;
    }

    public void setSup3(String sup3) {
        this.sup3 = sup3;
    }

    public String getSup3Scaled() {
        return sup3Scaled;
    }

    public void setSup3Scaled(String sup3Scaled) {
        this.sup3Scaled = sup3Scaled;
    }

    public String getBuyEntryTarget1() {
        return buyEntryTarget1;
    }

    public void setBuyEntryTarget1(String buyEntryTarget1) {
        this.buyEntryTarget1 = buyEntryTarget1;
    }

    public String getBuyTarget1() {
        return buyTarget1;
    }

    public void setBuyTarget1(String buyTarget1) {
        this.buyTarget1 = buyTarget1;
    }

    public String getBuyTarget1Scaled() {
        return buyTarget1Scaled;
    }

    public void setBuyTarget1Scaled(String buyTarget1Scaled) {
        this.buyTarget1Scaled = buyTarget1Scaled;
    }

    public String getBuyTarget2() {
        return buyTarget2;
    }

    public void setBuyTarget2(String buyTarget2) {
        this.buyTarget2 = buyTarget2;
    }

    public String getBuyTarget2Scaled() {
        return buyTarget2Scaled;
    }

    public void setBuyTarget2Scaled(String buyTarget2Scaled) {
        this.buyTarget2Scaled = buyTarget2Scaled;
    }

    public String getSellEntryTarget1() {
        return sellEntryTarget1;
    }

    public void setSellEntryTarget1(String sellEntryTarget1) {
        this.sellEntryTarget1 = sellEntryTarget1;
    }

    public String getSellTarget1() {
        return sellTarget1;
    }

    public void setSellTarget1(String sellTarget1) {
        this.sellTarget1 = sellTarget1;
    }

    public String getSellTarget1Scaled() {
        return sellTarget1Scaled;
    }

    public void setSellTarget1Scaled(String sellTarget1Scaled) {
        this.sellTarget1Scaled = sellTarget1Scaled;
    }

    public String getSellTarget2() {
        return sellTarget2;
    }

    public void setSellTarget2(String sellTarget2) {
        this.sellTarget2 = sellTarget2;
    }

    public String getSellTarget2Scaled() {
        return sellTarget2Scaled;
    }

    public void setSellTarget2Scaled(String sellTarget2Scaled) {
        this.sellTarget2Scaled = sellTarget2Scaled;
    }

    public String getStop() {
        return stop;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public String getStopScaled() {
        return stopScaled;
    }

    public void setStopScaled(String stopScaled) {
        this.stopScaled = stopScaled;
    }

    public String getStopUpdate() {
        return stopUpdate;
    }

    public void setStopUpdate(String stopUpdate) {
        this.stopUpdate = stopUpdate;
    }

    public String getStopUpdateScaled() {
        return stopUpdateScaled;
    }

    public void setStopUpdateScaled(String stopUpdateScaled) {
        this.stopUpdateScaled = stopUpdateScaled;
    }

    public String getTargetUpdate() {
        return targetUpdate;
    }

    public void setTargetUpdate(String targetUpdate) {
        this.targetUpdate = targetUpdate;
    }

    public String getTargetUpdateScaled() {
        return targetUpdateScaled;
    }

    public void setTargetUpdateScaled(String targetUpdateScaled) {
        this.targetUpdateScaled = targetUpdateScaled;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getChartScale() {
        return chartScale;
    }

    public void setChartScale(String chartScale) {
        this.chartScale = chartScale;
    }

    public String getChartScaleLarge() {
        return chartScaleLarge;
    }

    public void setChartScaleLarge(String chartScaleLarge) {
        this.chartScaleLarge = chartScaleLarge;
    }

    /**
     * The returned object's class depends on the JSON that was decoded, so callers must test its
     * type each time.
     */
    public Object getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(Object reportStatus) {
        this.reportStatus = reportStatus;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * May return null when the key was absent, since the value is a boxed Boolean rather than a
     * primitive with a false default.
     */
    public Boolean getDailyFreeTradeStrategy() {
        return dailyFreeTradeStrategy;
    }

    public void setDailyFreeTradeStrategy(Boolean dailyFreeTradeStrategy) {
        this.dailyFreeTradeStrategy = dailyFreeTradeStrategy;
    }

}
