/*
 * Wraps one phrase entry read from the JSON key "0", together with its date and its list of phrase
 * strings.
 */
package com.pribeza.finsamobile.signals.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class T1Phrase {

    /**
     * Gson skips unknown keys by default, so only key "0" is read here, and sibling keys such as
     * "1" are dropped.
     */
    @SerializedName("0")
    @Expose
    private PhraseValue entry;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("phrase")
    @Expose
    private List<String> phrase = null;

    public PhraseValue getEntry() {
        return entry;
    }

    public void setEntry(PhraseValue entry) {
        this.entry = entry;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<String> getPhrase() {
        return phrase;
    }

    public void setPhrase(List<String> phrase) {
        this.phrase = phrase;
    }

}
