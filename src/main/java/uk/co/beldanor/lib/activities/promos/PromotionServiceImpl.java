/*
 * Calls PromotionAPI to validate promo codes and look up referral codes, wrapping each call in
 * RxStatefulLoadingTransformer so subscribers receive State values. The load methods produce these
 * state streams, and the companion methods pull the model out of a FetchingComplete state. Both
 * load streams subscribe on the io scheduler and use replay with autoConnect, so the request
 * starts at the first subscription and later subscribers get the same states without a second
 * request. loadReferralCode stores its stream in a field that getReferralCode reads, so
 * loadReferralCode must be called first on the same instance.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.commons.lang3.tuple.Triple;

import retrofit2.Response;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.promos.api.PromotionAPI;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ReferralResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ValidateResponse;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

class PromotionServiceImpl implements PromotionService {

    private final PromotionAPI mPromotionAPI;
    private final Scheduler mIoScheduler;
    /**
     * This field stays null until loadReferralCode runs, and each later call replaces it with a
     * new stream.
     */
    private Observable<State> mLoadReferralCodeObservable;

    PromotionServiceImpl(@NonNull PromotionAPI promotionAPI, @NonNull Scheduler ioScheduler) {
        mPromotionAPI = Preconditions.checkNotNull(promotionAPI, "mPromotionAPI");
        mIoScheduler = Preconditions.checkNotNull(ioScheduler, "ioScheduler");
    }

    @Override
    public Observable<State> loadValidatePromoCode(@NonNull Triple codeCompanyUuid) {
        // The Triple holds the voucher code, the taxi company id and the uuid, from left to right.
        // String.valueOf turns a null element into the text "null", which then passes the not-null
        // check.
        final String voucherCode = Preconditions.checkNotNull(String.valueOf(codeCompanyUuid.getLeft()),
            "voucherCode");
        final String taxiCompanyId =
            Preconditions.checkNotNull(String.valueOf(codeCompanyUuid.getMiddle()), "taxiCompanyId");
        final String uuid = Preconditions.checkNotNull(String.valueOf(codeCompanyUuid.getRight()), "uuid");
        // The function given to the transformer turns a Response into a single FetchingError
        // around an empty Exception, so that path carries no detail from the response.
        return mPromotionAPI.validatePromoCode(voucherCode, taxiCompanyId, uuid)
                .compose(new RxStatefulLoadingTransformer<ValidateResponse>(
                    new Func1<Response<ValidateResponse>, Observable<? extends State>>() {
                        @Override
                        public Observable<? extends State> call(Response<ValidateResponse> validateResponseResponse) {
                            return Observable.just(new FetchingError(new Exception()));
                        }
                    }))
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();
    }

    @Override
    public Observable<Promotion> validatePromoCode(@NonNull FetchingComplete fetchingComplete) {
        Preconditions.checkNotNull(fetchingComplete, "fetchingComplete");
        // The state's content is cast to ValidateResponse, so content of another type fails with a
        // ClassCastException. Null content or a response without a promotion is filtered out, and
        // defaultIfEmpty then emits null, so the result is either one Promotion or null.
        return Observable.just(fetchingComplete)
                .map(new Func1<FetchingComplete, ValidateResponse>() {
                    @Override
                    @Nullable
                    public ValidateResponse call(FetchingComplete fetchingComplete) {
                        return (ValidateResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull<ValidateResponse>())
                .map(new Func1<ValidateResponse, Promotion>() {
                    @Nullable
                    @Override
                    public Promotion call(ValidateResponse validateResponse) {
                        return validateResponse.getPromotion();
                    }
                })
                .filter(new FilterNotNull<Promotion>())
                .defaultIfEmpty(null);
    }

    @Override
    public Observable<State> loadReferralCode(@NonNull Triple phoneCompanyUuid) {
        final String telephone = Preconditions.checkNotNull(String.valueOf(phoneCompanyUuid.getLeft()),
            "telephone");
        final String taxiCompanyId = Preconditions.checkNotNull(String.valueOf(phoneCompanyUuid.getMiddle()),
            "taxiCompanyId");
        final String uuid = Preconditions.checkNotNull(String.valueOf(phoneCompanyUuid.getRight()), "uuid");
        // The API takes the arguments in a different order from the Triple: company id, uuid, then
        // telephone.
        mLoadReferralCodeObservable = mPromotionAPI.getReferralCode(taxiCompanyId, uuid, telephone)
                .compose(new RxStatefulLoadingTransformer<ReferralResponse>(
                    new Func1<Response<ReferralResponse>, Observable<? extends State>>() {
                        @Override
                        public Observable<? extends State> call(Response<ReferralResponse> referralResponseResponse) {
                            return Observable.just(new FetchingError(new Exception()));
                        }
                    }))
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();
        return mLoadReferralCodeObservable;
    }

    @Override
    public Observable<Referral> getReferralCode() {
        // ofType keeps only FetchingComplete states, and replay lets a late subscriber still see a
        // state that was already emitted. Because of autoConnect, this subscription can itself
        // start the request if nothing has subscribed to the load stream yet. It emits the
        // Referral, or null when the response or referral is missing.
        return mLoadReferralCodeObservable.ofType(FetchingComplete.class)
                .map(new Func1<FetchingComplete, ReferralResponse>() {
                    @Override
                    @Nullable
                    public ReferralResponse call(FetchingComplete fetchingComplete) {
                        return (ReferralResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull<ReferralResponse>())
                .map(new Func1<ReferralResponse, Referral>() {
                    @Nullable
                    @Override
                    public Referral call(ReferralResponse referralResponse) {
                        return referralResponse.getReferral();
                    }
                })
                .filter(new FilterNotNull<Referral>())
                .defaultIfEmpty(null);
    }
}
