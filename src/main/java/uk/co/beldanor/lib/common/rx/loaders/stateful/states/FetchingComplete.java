package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * The request succeeded; the content is the response body.
 */
public class FetchingComplete implements State {

    private final Object mContent;

    public FetchingComplete(Object content) {
        mContent = content;
    }

    public Object getContent() {
        return mContent;
    }
}
