/*
 * Turns a Promotion into a fixed set of display values. The constructor copies title, description,
 * code, discount type and validity, and rejects a null title, description, code or discount type
 * through Preconditions. The expiry date is kept as a Date and only formatted when getExpiryDate
 * is read. equals and hashCode both use all six fields, so two models built from promotions with
 * the same values are equal and hash alike.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.beldanor.lib.activities.promos.api.model.DiscountType;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.common.base.Preconditions;

class PromoViewModel {

    @NonNull
    private final String mTitle;
    @NonNull
    private final String mDescription;
    @NonNull
    private final String mCode;
    @Nullable
    private final Date mExpiryDate;
    @NonNull
    private final DiscountType mDiscountType;
    private final boolean mIsValid;

    PromoViewModel(@NonNull final Promotion promotion) {
        mTitle = Preconditions.checkNotNull(promotion.getTitle(), "title");
        // Promotion.getDescription may already have prefixed the currency symbol for amount-off
        // discounts, so this field holds the display text rather than the raw stored description.
        mDescription = Preconditions.checkNotNull(promotion.getDescription(), "description");
        mCode = Preconditions.checkNotNull(promotion.getCode(), "code");
        // Null is allowed here, and getExpiryDate then returns null instead of a formatted string.
        mExpiryDate = promotion.getExpiration();
        mDiscountType = Preconditions.checkNotNull(promotion.getDiscountType(), "discountType");
        mIsValid = promotion.isPromoValid();
    }

    @NonNull
    String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    @NonNull
    String getCode() {
        return mCode;
    }

    boolean isValid() {
        return mIsValid;
    }

    @NonNull
    DiscountType getDiscountType() {
        return mDiscountType;
    }

    @Nullable
    String getExpiryDate() {
        // The string is rebuilt from the stored Date on every call, so callers should not rely on
        // getting the same String instance twice.
        return convertDateToString(mExpiryDate);
    }

    @Nullable
    private static String convertDateToString(@Nullable Date expirationDate) {
        if (expirationDate != null) {
            // A new formatter is created per call because SimpleDateFormat is not thread-safe. The
            // pattern gives a two-digit day, a two-digit month and a four-digit year, joined by
            // hyphens, with no time part.
            final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            return df.format(expirationDate);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PromoViewModel that = (PromoViewModel) o;

        if (mIsValid != that.mIsValid) return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        if (mDescription != null ? !mDescription.equals(that.mDescription)
                                 : that.mDescription != null) {
            return false;
        }
        if (mCode != null ? !mCode.equals(that.mCode) : that.mCode != null) return false;
        // DiscountType is an enum, so comparing by identity is enough.
        if (mDiscountType != that.mDiscountType) return false;
        return !(mExpiryDate != null ? !mExpiryDate.equals(that.mExpiryDate)
                                     : that.mExpiryDate != null);

    }

    @Override
    public int hashCode() {
        // Each field is folded in with the usual multiply-by-31 step, and validity adds 1 or 0
        // last, so two models that differ only in validity get hashes one apart.
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mCode != null ? mCode.hashCode() : 0);
        result = 31 * result + (mDiscountType != null ? mDiscountType.hashCode() : 0);
        result = 31 * result + (mExpiryDate != null ? mExpiryDate.hashCode() : 0);
        result = 31 * result + (mIsValid ? 1 : 0);
        return result;
    }
}
