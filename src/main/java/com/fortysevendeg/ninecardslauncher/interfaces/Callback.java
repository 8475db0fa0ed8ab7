/*
 * Generic single-method callback that hands back one value of type T.
 */
package com.fortysevendeg.ninecardslauncher.interfaces;

public interface Callback<T> {
    void onCallback(T entity);
}
