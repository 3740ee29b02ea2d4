package uk.co.beldanor.lib.common.rx.filters;

import rx.functions.Func1;

/**
 * Lets through the null items only.
 */
public class FilterNull<T> implements Func1<T, Boolean> {

    @Override
    public Boolean call(T t) {
        return t == null;
    }
}
