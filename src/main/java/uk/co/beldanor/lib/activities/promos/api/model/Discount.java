/*
 * Realm-stored discount read from JSON by Gson, holding the amount off and an integer type that
 * Promotion uses as an ordinal into DiscountType.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import uk.co.beldanor.lib.networking.RequiredNonNull;

public class Discount extends RealmObject {

    @SerializedName("off")
    @RequiredNonNull
    private double mOff;
    @SerializedName("type")
    @RequiredNonNull
    private int mType;

    public Discount() {}

    public double getOff() {
        return mOff;
    }

    public int getType() {
        return mType;
    }

    public void setOff(double off) {
        mOff = off;
    }

    public void setType(int type) {
        mType = type;
    }
}
