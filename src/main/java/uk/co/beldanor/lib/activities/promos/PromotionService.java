package uk.co.beldanor.lib.activities.promos;

import org.apache.commons.lang3.tuple.Triple;

import rx.Observable;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

/**
 * Server calls for vouchers and referral codes, as streams of loading states.
 */
interface PromotionService {

    /** The triple holds the code, the taxi company id and the uuid. */
    Observable<State> loadValidatePromoCode(Triple codeCompanyUuid);

    Observable<Promotion> validatePromoCode(FetchingComplete fetchingComplete);

    /** The triple holds the telephone, the taxi company id and the uuid. */
    Observable<State> loadReferralCode(Triple phoneCompanyUuid);

    Observable<Referral> getReferralCode();
}
