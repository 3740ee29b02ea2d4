/*
 * Gson fills the single field from the reply's "referral" object. The field stays null when that
 * key is absent, hence the @Nullable getter.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.activities.promos.api.model.Referral;

/**
 * Body of the referral code reply.
 */
public class ReferralResponse {

    @SerializedName("referral")
    private Referral mReferral;

    @Nullable
    public Referral getReferral() {
        return mReferral;
    }
}
