/*
 * Holds one phrase value record decoded by Gson, with each field bound to its snake_case JSON key
 * through SerializedName and plain getters and setters that add no logic. Keys missing from the
 * JSON leave their fields null, and Gson writes the fields by reflection, not through the setters.
 */
package com.pribeza.finsamobile.signals.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhraseValue {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("report_id")
    @Expose
    private String reportId;
    @SerializedName("phrase_id")
    @Expose
    private String phraseId;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("value")
    @Expose
    private String value;
    /**
     * Typed as Object so Gson keeps whatever JSON type arrives: a number such as 15 or 1.5 becomes
     * a Double, a string stays a String, and a nested object becomes a map. Callers must check the
     * type before casting.
     */
    @SerializedName("scaled")
    @Expose
    private Object scaled;
    @SerializedName("created")
    @Expose
    private String created;
    @SerializedName("modified")
    @Expose
    private String modified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getPhraseId() {
        return phraseId;
    }

    public void setPhraseId(String phraseId) {
        this.phraseId = phraseId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Object getScaled() {
        return scaled;
    }

    public void setScaled(Object scaled) {
        this.scaled = scaled;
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

}
