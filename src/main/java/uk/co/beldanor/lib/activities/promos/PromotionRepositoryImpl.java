/*
 * Stores promotions and referral codes in Realm and reads them back as RxJava Observables. Each
 * write opens its own default Realm, runs one transaction and closes that Realm. Reads instead
 * query the Realm given to the constructor, and the query runs as soon as the method is called,
 * because Observable.just receives an already evaluated result. By Realm's thread rules, the read
 * methods must therefore be called on the thread that owns that instance. getLocalPromoViewModels
 * builds on findAllPromotions, turning each stored Promotion into a PromoViewModel.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;

public class PromotionRepositoryImpl implements PromotionRepository {

    private final Realm mRealm;

    public PromotionRepositoryImpl(@NonNull final Realm realm) {
        mRealm = Preconditions.checkNotNull(realm, "realm");
    }

    @Override
    public void storePromotion(@NonNull Promotion promotion) {
        Preconditions.checkNotNull(promotion, "promotion");
        // This instance is separate from mRealm, so writes do not depend on the thread that mRealm
        // belongs to.
        final Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // mCode is the primary key, so storing a promotion whose code already exists
                // overwrites that row instead of adding a second one.
                realm.copyToRealmOrUpdate(promotion);
            }
        });
        realm.close();
    }

    @Override
    public void deletePromotion(@NonNull Promotion promotion) {
        Preconditions.checkNotNull(promotion, "promotion");
        final Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // deleteFromRealm fails on an unmanaged instance, such as a promotion parsed from a
                // validation reply, so the stored promotion with the same code is deleted.
                realm.where(Promotion.class).equalTo("mCode", promotion.getCode()).findFirst().deleteFromRealm();
            }
        });
        realm.close();
    }

    @Override
    public Observable<List<Promotion>> findAllPromotions() {
        // findAll returns a list that may be empty, and just emits exactly that one list. The map
        // step passes it through unchanged, only viewing the RealmResults as a List.
        return Observable.just(mRealm.where(Promotion.class).findAll())
                       .map(new Func1<List<Promotion>, List<Promotion>>() {
                           @Override
                           public List<Promotion> call(List<Promotion> promotions) {
                               return promotions;
                           }
                       })
                       .defaultIfEmpty(Collections.<Promotion>emptyList());
    }

    @Override
    public Observable<List<PromoViewModel>> getLocalPromoViewModels() {
        // The list is flattened into single promotions, each is wrapped in a PromoViewModel, and
        // toList gathers them back into one list. No stored promotions gives an empty list. A
        // stored promotion with a null required field makes the PromoViewModel constructor throw,
        // and the stream ends in an error.
        return findAllPromotions().flatMap(new Func1<List<Promotion>, Observable<? extends Promotion>>() {
            @Override
            public Observable<? extends Promotion> call(List<Promotion> promotions) {
                return Observable.from(promotions);
            }
        })
                                                .map(new Func1<Promotion, PromoViewModel>() {
                                                    @Override
                                                    public PromoViewModel call(Promotion promotion) {
                                                        return new PromoViewModel(promotion);
                                                    }
                                                })
                                                .toList()
                                                .defaultIfEmpty(Collections.<PromoViewModel>emptyList());
    }

    @Override
    public void storeReferralCode(@NonNull Referral referral) {
        Preconditions.checkNotNull(referral, "referral");
        final Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Like storePromotion, this is an upsert, so it does not create a duplicate of a
                // row whose key already exists.
                realm.copyToRealmOrUpdate(referral);
            }
        });
        realm.close();
    }

    @Override
    @Nullable
    public Observable<String> getReferralCode() {
        // The referral code comes from the first element of the results. When nothing is stored,
        // the isEmpty filter drops the list and defaultIfEmpty emits null, so subscribers get
        // either a code or null.
        return Observable.just(mRealm.where(Referral.class).findAll())
                       .filter(new FilterNotNull<RealmResults<Referral>>())
                       .filter(new Func1<RealmResults<Referral>, Boolean>() {
                           @Override
                           public Boolean call(RealmResults<Referral> referrals) {
                               return !referrals.isEmpty();
                           }
                       })
                       .map(new Func1<RealmResults<Referral>, String>() {
                           @Override
                           public String call(RealmResults<Referral> referrals) {
                               return referrals.first().getReferralCode();
                           }
                       })
                       .defaultIfEmpty(null);
    }
}
