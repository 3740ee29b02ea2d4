package uk.co.beldanor.lib.activities.promos;

import java.util.List;

import rx.Observable;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;

/**
 * Local store of the user's promotions and referral code.
 */
public interface PromotionRepository {

    void storePromotion(Promotion promotion);

    void deletePromotion(Promotion promotion);

    Observable<List<Promotion>> findAllPromotions();

    Observable<List<PromoViewModel>> getLocalPromoViewModels();

    void storeReferralCode(Referral referral);

    /** Emits null when no code is stored. */
    Observable<String> getReferralCode();
}
