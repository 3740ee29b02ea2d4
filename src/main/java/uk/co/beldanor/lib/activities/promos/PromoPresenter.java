/*
 * Connects a PromoView to promotion storage and the remote promotion service. bind builds several
 * Rx chains. One revalidates stored promotions on each load request, and another deletes those
 * that come back invalid. A third fetches a referral code when none is stored, and the last
 * validates codes the user types. Each chain ends in a view callback through RxUi.bind, and all
 * resulting subscriptions go into one CompositeSubscription that the caller must unsubscribe. The
 * stored-promotion and typed-code chains do nothing until the view's subjects emit.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;

import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.filters.FilterNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.common.rx.ui.RxUi;

import static uk.co.beldanor.lib.common.base.Preconditions.checkNotNull;

class PromoPresenter {

    private final PromotionService mPromotionService;
    private final PromotionRepository mPromotionRepository;

    PromoPresenter(@NonNull PromotionService promotionService, @NonNull PromotionRepository promotionRepository) {
        // checkNotNull returns its argument, so check and assignment happen in one step and a null
        // fails here rather than at first use.
        mPromotionService = checkNotNull(promotionService, "promotionService");
        mPromotionRepository = checkNotNull(promotionRepository, "promotionRepository");
    }

    @SuppressWarnings("unchecked")
    Subscription bind(@NonNull PromoView view,
                      @NonNull String taxiCompanyId,
                      @NonNull String uuid,
                      @NonNull String phoneNumber) {
        checkNotNull(view, "view");
        checkNotNull(taxiCompanyId, "taxiCompanyId");
        checkNotNull(uuid, "uuid");
        checkNotNull(phoneNumber, "phoneNumber");

        // Returned to the caller, who cancels every chain built below with a single unsubscribe.
        final CompositeSubscription subscriptions = new CompositeSubscription();

        // Load user promotions from realm db
        final Observable<List<PromoViewModel>> localPromoViewModels =
                view.loadPromoCodes()
                        .flatMap(new Func1<Void, Observable<List<PromoViewModel>>>() {
                            @Override
                            public Observable<List<PromoViewModel>> call(Void aVoid) {
                                return mPromotionRepository.getLocalPromoViewModels();
                            }
                        })
                        .share();

        // Because localPromoViewModels is shared, this branch and the non-empty one below see the
        // same single repository read per load request instead of each triggering its own.
        final Observable<List<PromoViewModel>> emptyPromoCodes =
                localPromoViewModels
                        .filter(new Func1<List<PromoViewModel>, Boolean>() {
                            @Override
                            public Boolean call(final List<PromoViewModel> promoViewModels) {
                                return promoViewModels.isEmpty();
                            }
                        });

        // For example, a load returning three stored promotions passes only this filter and leads
        // to three validation requests below, while an empty list passes only the filter above.
        final Observable<List<PromoViewModel>> nonEmptyPromos =
                localPromoViewModels
                        .filter(new Func1<List<PromoViewModel>, Boolean>() {
                            @Override
                            public Boolean call(final List<PromoViewModel> promoViewModels) {
                                return !promoViewModels.isEmpty();
                            }
                        });

        subscriptions.add(
                RxUi.bind(
                    emptyPromoCodes,
                    view.showEmptyPromoCodes()
                )
        );

        // Validate each promotion
        final Observable<State> validationObservable =
                nonEmptyPromos
                    .flatMap(new Func1<List<PromoViewModel>, Observable<PromoViewModel>>() {
                        @Override
                        public Observable<PromoViewModel> call(List<PromoViewModel> promoViewModels) {
                            return Observable.from(promoViewModels);
                        }
                    })
                    .flatMap(new Func1<PromoViewModel, Observable<State>>() {
                        @Override
                        public Observable<State> call(final PromoViewModel promoViewModel) {
                            // The first slot of the triple is the promotion code; the referral
                            // request below puts the phone number there instead.
                            return mPromotionService.loadValidatePromoCode(
                                    Triple.of(promoViewModel.getCode(), taxiCompanyId,
                                            uuid));
                        }
                    }).share();

        // The validation stream is shared because three ofType branches subscribe to it; otherwise
        // each stored code would be requested once per branch. A FetchingError from any stored
        // promotion switches the view to the error overlay.
        subscriptions.add(
                RxUi.bind(
                        validationObservable.ofType(FetchingStart.class),
                        view.validateVoucherStarted()
                )
        );
        subscriptions.add(
                RxUi.bind(
                        validationObservable.ofType(FetchingError.class),
                        view.validatePromotionsError()
                )
        );
        // Shared because both storeValidPromotions and deleteOldVouchers subscribe to it.
        final Observable<Promotion> validatedVoucherPromoObservable = validationObservable
                .ofType(FetchingComplete.class)
                .flatMap(new Func1<FetchingComplete, Observable<Promotion>>() {
                    @Override
                    public Observable<Promotion> call(FetchingComplete fetchingComplete) {
                        // The completed fetch is turned into a Promotion; null results are dropped
                        // by both the storing and the deleting branch.
                        return mPromotionService.validatePromoCode(fetchingComplete);
                    }
                }).share();

        // Valid promotions are written back and appended to the view one row each, in the order
        // their validations finish, since flatMap merges the requests.
        subscriptions.add(
                RxUi.bind(
                        storeValidPromotions(validatedVoucherPromoObservable),
                        view.showValidPromoCode()
                )
        );

        // Deletes the stored vouchers that are no longer valid.
        final Observable<Void> deleteOldVouchers = validatedVoucherPromoObservable
                .filter(new FilterNotNull<Promotion>())
                .filter(new Func1<Promotion, Boolean>() {
                    @Override
                    public Boolean call(Promotion promotion) {
                        return !promotion.isPromoValid();
                    }
                })
                .flatMap(new Func1<Promotion, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Promotion promotion) {
                        // The delete is a side effect inside flatMap, and the emitted null carries
                        // no data.
                        mPromotionRepository.deletePromotion(promotion);
                        return Observable.just(null);
                    }
                });

        // Subscribed without a view callback because deletion changes nothing on screen.
        subscriptions.add(deleteOldVouchers.subscribe());

        // Get referral code if not already stored
        final Observable<String> localReferralCode = mPromotionRepository.getReferralCode().share();
        final Observable<String> referralCode = localReferralCode
                .filter(new FilterNull<String>())
                .flatMap(new Func1<String, Observable<State>>() {
                    @Override
                    public Observable<State> call(String referralCode) {
                        return mPromotionService.loadReferralCode(Triple.of(
                                phoneNumber, taxiCompanyId, uuid)
                        );
                    }
                }).share()
                .ofType(FetchingComplete.class)
                .flatMap(new Func1<FetchingComplete, Observable<Referral>>() {
                    @Override
                    public Observable<Referral> call(FetchingComplete fetchingComplete) {
                        // FetchingComplete only marks the request as finished; the referral itself
                        // is then read from the service.
                        return mPromotionService.getReferralCode();
                    }
                }).share()
                .filter(new FilterNotNull<Referral>())
                .map(new Func1<Referral, String>() {
                    @Override
                    public String call(Referral referral) {
                        // Storing happens as a side effect in map for each non-null referral, and
                        // only the code string travels on to showReferralCode.
                        mPromotionRepository.storeReferralCode(referral);
                        return referral.getReferralCode();
                    }
                });

        subscriptions.add(
                RxUi.bind(
                        localReferralCode.filter(new FilterNotNull<String>()),
                        view.showReferralCode()
                )
        );

        subscriptions.add(
                RxUi.bind(
                        referralCode,
                        view.showReferralCode()
                )
        );

        // Each typed code starts its own request; codes typed while an earlier check runs are
        // checked concurrently, because flatMap does not cancel earlier requests.
        final Observable<State> validatedVoucherStateObservable = view.validateClicked()
                .flatMap(new Func1<String, Observable<State>>() {
                    @Override
                    public Observable<State> call(String voucher) {
                        return mPromotionService.loadValidatePromoCode(
                                Triple.of(voucher, taxiCompanyId, uuid)
                        );
                    }
                }).share();

        subscriptions.add(
                RxUi.bind(
                        validatedVoucherStateObservable.ofType(FetchingStart.class),
                        view.validateVoucherStarted()
                )
        );
        // A failed fetch for a typed code only shows the invalid-code dialog, whereas a failure
        // for stored promotions replaces the list with the error overlay.
        subscriptions.add(
                RxUi.bind(
                        validatedVoucherStateObservable.ofType(FetchingError.class),
                        view.validateVoucherError()
                )
        );
        final Observable<Promotion> onValidateVoucherClicked = validatedVoucherStateObservable
                .ofType(FetchingComplete.class)
                .flatMap(new Func1<FetchingComplete, Observable<Promotion>>() {
                    @Override
                    public Observable<Promotion> call(FetchingComplete fetchingComplete) {
                        return mPromotionService.validatePromoCode(fetchingComplete);
                    }
                }).share();

        // A null or no longer valid promotion shows the invalid-code dialog.
        subscriptions.add(
                RxUi.bind(
                        onValidateVoucherClicked.filter(new Func1<Promotion, Boolean>() {
                            @Override
                            public Boolean call(Promotion promotion) {
                                // Null is tested first, so isPromoValid is never called on a
                                // missing promotion.
                                return promotion == null || !promotion.isPromoValid();
                            }
                        }),
                        view.showPromoNotValid()
                )
        );

        // A valid promotion is stored and appended to the list.
        subscriptions.add(
                RxUi.bind(
                        storeValidPromotions(onValidateVoucherClicked),
                        view.showValidPromoCode()
                )
        );

        return subscriptions;
    }

    /** Stores each non-null, valid promotion and emits its row. */
    private Observable<PromoViewModel> storeValidPromotions(Observable<Promotion> promotions) {
        // Used for both stored and typed promotions, and each promotion is stored before its row
        // is emitted. A typed code that is already listed is appended again, because the
        // activity's list does not compare codes.
        return promotions
                .filter(new FilterNotNull<Promotion>())
                .filter(new Func1<Promotion, Boolean>() {
                    @Override
                    public Boolean call(final Promotion promotion) {
                        return promotion.isPromoValid();
                    }
                })
                .flatMap(new Func1<Promotion, Observable<PromoViewModel>>() {
                    @Override
                    public Observable<PromoViewModel> call(Promotion promotion) {
                        mPromotionRepository.storePromotion(promotion);
                        return Observable.just(
                                new PromoViewModel(promotion)
                        );
                    }
                });
    }
}
