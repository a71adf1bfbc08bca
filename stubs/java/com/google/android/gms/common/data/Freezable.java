// Stand-in for Google Play services' Freezable: an item of a DataBuffer that can be copied out of it.
package com.google.android.gms.common.data;

public interface Freezable<T> {

    /**
     * @return a copy that stays usable after its buffer is released
     */
    T freeze();
}
