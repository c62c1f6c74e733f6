/*
 * Holds one value under a lock shared by every method, with null meaning empty; get() throws
 * IllegalStateException when empty, so check isEmpty() before calling it.
 */
package jp.branotix.nobapp.soundanalyzer;

class ValueWrapper<T> {
    private T value;

    ValueWrapper(T value) {
        this.value = value;
    }

    ValueWrapper() {
        this(null);
    }

    synchronized T get() {
        if (value == null) throw new IllegalStateException("get() must not be called for null Wrapper");
        return value;
    }

    synchronized boolean isEmpty() {
        return (value == null);
    }

    synchronized void set(T value) {
        this.value = value;
    }

    synchronized void clear() {
        value = null;
    }

}
