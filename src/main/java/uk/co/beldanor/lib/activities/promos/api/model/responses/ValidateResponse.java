/*
 * Gson fills the single field from the reply's "promotion" object. The field stays null when that
 * key is absent, hence the @Nullable getter.
 */
package uk.co.beldanor.lib.activities.promos.api.model.responses;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;

/**
 * Body of the voucher validation reply.
 */
public class ValidateResponse {

    @SerializedName("promotion")
    private Promotion mPromotion;

    @Nullable
    public Promotion getPromotion() {
        return mPromotion;
    }
}
