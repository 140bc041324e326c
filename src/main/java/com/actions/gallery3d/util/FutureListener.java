/*
 * Single-method callback interface whose implementers are handed a Future of the same type T.
 */
package com.actions.gallery3d.util;

public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
