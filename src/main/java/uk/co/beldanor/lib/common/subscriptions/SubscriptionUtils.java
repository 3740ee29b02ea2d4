package uk.co.beldanor.lib.common.subscriptions;

import rx.Subscription;

/**
 * Subscription helpers.
 */
public final class SubscriptionUtils {

    private SubscriptionUtils() {}

    /**
     * Unsubscribes, ignoring null and already unsubscribed subscriptions.
     */
    public static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
