/*
 * Holds a back end's display name, which Gson maps to the `display_name` key and keeps when a
 * serializer requires `@Expose`.
 */
package com.pribeza.finsamobile.rest.models.tradenation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The trading back end that holds an account.
 */
public class Backend {

    @Expose
    @SerializedName("display_name")
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
