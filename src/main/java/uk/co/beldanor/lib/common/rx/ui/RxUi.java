package uk.co.beldanor.lib.common.rx.ui;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Binds streams to the UI.
 */
public final class RxUi {

    private RxUi() {}

    /**
     * A function that subscribes to a stream on the given scheduler and runs onNext for each item.
     */
    public static <T> Func1<Observable<T>, Subscription> ui(final Action1<? super T> onNext,
                                                           final Scheduler scheduler) {
        return new Func1<Observable<T>, Subscription>() {
            @Override
            public Subscription call(Observable<T> observable) {
                return observable.observeOn(scheduler).subscribe(onNext);
            }
        };
    }

    public static <T> Subscription bind(Observable<T> source, Func1<Observable<T>, Subscription> ui) {
        return ui.call(source);
    }
}
