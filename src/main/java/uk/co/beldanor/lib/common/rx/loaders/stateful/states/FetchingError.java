/*
 * Carries the Throwable a request threw; RxStatefulLoadingTransformer emits it as an item instead
 * of ending the stream with an error.
 */
package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * The request failed.
 */
public class FetchingError implements State {

    private final Throwable mError;

    public FetchingError(Throwable error) {
        mError = error;
    }

    public Throwable getError() {
        return mError;
    }
}
