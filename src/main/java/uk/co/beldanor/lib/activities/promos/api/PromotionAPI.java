/*
 * Declares two GET calls that Retrofit turns into Observables. Each emits the whole Response, so
 * callers can read the HTTP status and tell a failed reply from a body that deserializes to
 * ValidateResponse or ReferralResponse.
 */
package uk.co.beldanor.lib.activities.promos.api;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ReferralResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ValidateResponse;

/**
 * Retrofit service for vouchers and referral codes.
 */
public interface PromotionAPI {

    @GET("private/mobileapp/validatevoucher")
    Observable<Response<ValidateResponse>> validatePromoCode(@Query("voucherCode") String voucherCode,
                                                             @Query("taxiCompanyId") String taxiCompanyId,
                                                             @Query("uuid") String uuid);

    @GET("private/mobileapp/referralcode")
    Observable<Response<ReferralResponse>> getReferralCode(@Query("taxiCompanyId") String taxiCompanyId,
                                                           @Query("uuid") String uuid,
                                                           @Query("telephone") String telephone);
}
