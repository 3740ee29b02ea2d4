package uk.co.beldanor.lib.common.rx.loaders.stateful;

import retrofit2.Response;
import rx.Observable;
import rx.functions.Func1;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

/**
 * Turns a stream of responses into loading states: FetchingStart first, then FetchingComplete with
 * the body of a successful response, the states that onUnsuccessfulResponse gives for any other
 * response, or a FetchingError item when the request throws.
 */
public class RxStatefulLoadingTransformer<T> implements Observable.Transformer<Response<T>, State> {

    private final Func1<Response<T>, Observable<? extends State>> mOnUnsuccessfulResponse;

    public RxStatefulLoadingTransformer(Func1<Response<T>, Observable<? extends State>> onUnsuccessfulResponse) {
        mOnUnsuccessfulResponse = onUnsuccessfulResponse;
    }

    @Override
    public Observable<State> call(Observable<Response<T>> source) {
        return source
                .flatMap(new Func1<Response<T>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<T> response) {
                        if (response.isSuccessful()) {
                            return Observable.just(new FetchingComplete(response.body()));
                        }
                        return mOnUnsuccessfulResponse.call(response);
                    }
                })
                .onErrorReturn(new Func1<Throwable, State>() {
                    @Override
                    public State call(Throwable throwable) {
                        return new FetchingError(throwable);
                    }
                })
                .startWith(new FetchingStart());
    }
}
