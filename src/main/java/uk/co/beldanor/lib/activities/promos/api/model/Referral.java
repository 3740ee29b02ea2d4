package uk.co.beldanor.lib.activities.promos.api.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user's referral (invite) code, given by the server and stored by Realm.
 */
public class Referral extends RealmObject {

    @SerializedName("referralCode")
    @PrimaryKey
    private String mReferralCode;

    public Referral() {}

    public String getReferralCode() {
        return mReferralCode;
    }
}
