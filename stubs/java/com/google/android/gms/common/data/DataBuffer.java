// Stand-in for Google Play services' DataBuffer: a list of items that is released after use.
package com.google.android.gms.common.data;

public interface DataBuffer<T> {

    int getCount();

    T get(int position);

    void release();
}
