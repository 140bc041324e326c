package com.actions.gallery3d.util;

/**
 * The wrapper class to hold using objects.
 *
 * @param <T> the using object.
 */
public class Holder<T> {
    /**
     * No lock guards this field, and get returns null until set is called.
     */
    private T mObject;

    public void set(T object) {
        mObject = object;
    }

    public T get() {
        return mObject;
    }
}
