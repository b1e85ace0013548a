package com.pribevel.wechatrestore.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A small query over a list, in the style of C#'s LINQ.
 */
public class Linq<T> {

    public interface Selector<T, R> {
        R select(T item);
    }

    private final List<T> items;

    private Linq(List<T> items) {
        this.items = items;
    }

    @SafeVarargs
    public static <T> Linq<T> of(T... items) {
        return new Linq<>(Arrays.asList(items));
    }

    /**
     * Each item's collection, one after another in the items' order.
     */
    public <R> Linq<R> flatMap(Selector<T, Collection<R>> selector) {
        List<R> result = new ArrayList<>();
        for (T item : items) {
            result.addAll(selector.select(item));
        }
        return new Linq<>(result);
    }

    public String join(String separator) {
        return TextUtils.join(separator, items);
    }
}
