/*
 * Realm entity and Gson model for one promotion, keyed by its code. getDiscountType maps the
 * discount's integer type to a DiscountType by ordinal and falls back to AMOUNT_OFF.
 * getDescription adds the app's currency symbol string resource in front of the description for
 * amount-off discounts, reading it through the AmberApp singleton. The promotion's own mType is
 * separate from the discount's type, and no getter reads it.
 */
package uk.co.beldanor.lib.activities.promos.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public class Promotion extends RealmObject {

    @SerializedName("title")
    @RequiredNonNull
    @Required
    private String mTitle;
    @SerializedName("description")
    @RequiredNonNull
    @Required
    private String mDescription;
    /**
     * Because the code is the primary key, upserts replace a stored promotion with the same code,
     * and queries on "mCode" match this field name.
     */
    @SerializedName("code")
    @RequiredNonNull
    @PrimaryKey
    @Required
    private String mCode;
    @SerializedName("expiration")
    private Date   mExpiration;
    @SerializedName("valid")
    @RequiredNonNull
    private boolean mIsValid;
    @SerializedName("type")
    @RequiredNonNull
    private int mType;
    @SerializedName("discount")
    @RequiredNonNull
    private Discount mDiscount;

    /**
     * Realm and Gson create instances through this no-argument constructor.
     */
    public Promotion() {}

    /**
     * Expiration is left null and mType is left 0 by this constructor.
     */
    public Promotion(@NonNull String title,
                     @NonNull String description,
                     @NonNull String code,
                     boolean isValid,
                     @NonNull Discount discount) {
        mTitle = Preconditions.checkNotNull(title, "title");
        mDescription = Preconditions.checkNotNull(description, "description");
        mCode = Preconditions.checkNotNull(code, "code");
        mIsValid = isValid;
        mDiscount = Preconditions.checkNotNull(discount, "discount");
    }

    @NonNull
    public DiscountType getDiscountType() {
        DiscountType discountType;

        try {
            // The discount type is used as an index into the enum's declared order, so a type of 1
            // selects the second constant. A negative or too-large type, or a null mDiscount,
            // throws inside the try and falls back to AMOUNT_OFF.
            discountType = DiscountType.values()[mDiscount.getType()];
        }
        catch (Exception e) {
            discountType = DiscountType.AMOUNT_OFF;
        }

        return discountType;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getDescription() {
        // The currency symbol is added only when the type equals AMOUNT_OFF's ordinal exactly. A
        // promotion whose out-of-range type still reports AMOUNT_OFF from getDiscountType gets no
        // symbol, and the symbol is joined to the description with no space.
        if (mDiscount != null && DiscountType.AMOUNT_OFF.ordinal() == mDiscount.getType()) {
            return AmberApp.getInstance().getApplicationContext().getString(R.string.currency_symbol) + mDescription;
        } else {
            return mDescription;
        }
    }

    @NonNull
    public String getCode() {
        return mCode;
    }

    public boolean isPromoValid() {
        return mIsValid;
    }

    @Nullable
    public Date getExpiration() {
        return mExpiration;
    }

    @NonNull
    public Discount getDiscount() {
        return mDiscount;
    }

    public void setTitle(@NonNull final String title) {
        mTitle = title;
    }

    public void setDescription(@NonNull final String description) {
        mDescription = description;
    }

    public void setCode(@NonNull final String code) {
        mCode = code;
    }

    public void setExpiration(@Nullable final Date expirationDate) {
        mExpiration = expirationDate;
    }

    public void setValid(final boolean isValid) {
        mIsValid = isValid;
    }

    public void setType(final int type) {
        mType = type;
    }

    public void setDiscount(Discount discount) {
        mDiscount = discount;
    }
}
