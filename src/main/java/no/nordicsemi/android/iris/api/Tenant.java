package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

/**
 * The account a signed-in user belongs to in the cloud.
 */
public class Tenant {

    @SerializedName("id")
    private String id = null;

    public Tenant id(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }
}
