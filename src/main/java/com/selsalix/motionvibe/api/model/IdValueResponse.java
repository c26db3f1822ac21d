package com.selsalix.motionvibe.api.model;

import com.google.gson.annotations.SerializedName;

/** The web service's answer to a write: an id ("0" when nothing was written) and a message. */
public class IdValueResponse {
    @SerializedName("ID")
    private String id;
    @SerializedName("Value")
    private String value;

    public String getID() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
