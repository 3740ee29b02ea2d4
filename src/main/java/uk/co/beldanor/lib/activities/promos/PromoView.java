/*
 * Two members carry streams from the screen to the presenter. Every other member goes the other
 * way: it takes a stream the presenter builds, subscribes the UI to it and returns the
 * Subscription, which the holder can later unsubscribe.
 */
package uk.co.beldanor.lib.activities.promos;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;

/**
 * The promotions screen as PromoPresenter sees it: input streams, and the functions that bind
 * each output stream to the UI.
 */
interface PromoView {

    Observable<Void> loadPromoCodes();

    /**
     * Emits a String for each validate click.
     */
    Observable<String> validateClicked();

    Func1<Observable<List<PromoViewModel>>, Subscription> showEmptyPromoCodes();

    Func1<Observable<FetchingStart>, Subscription> validateVoucherStarted();

    /**
     * There are two FetchingError sinks, one for the promotions load and one for the voucher
     * check, so the screen can show each failure in its own place.
     */
    Func1<Observable<FetchingError>, Subscription> validatePromotionsError();

    Func1<Observable<FetchingError>, Subscription> validateVoucherError();

    Func1<Observable<PromoViewModel>, Subscription> showValidPromoCode();

    Func1<Observable<String>, Subscription> showReferralCode();

    Func1<Observable<Promotion>, Subscription> showPromoNotValid();
}
