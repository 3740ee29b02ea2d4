package uk.co.beldanor.lib.common.rx.filters;

import rx.functions.Func1;

/**
 * Lets through the items that are not null.
 */
public class FilterNotNull<T> implements Func1<T, Boolean> {

    @Override
    public Boolean call(T t) {
        return t != null;
    }
}
