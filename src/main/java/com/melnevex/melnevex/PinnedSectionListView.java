package com.melnevex.melnevex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for lists split in sections, used from the layouts. Its adapter tells which view types
 * are section headers.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter of a sectioned list.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * True when the views of this type are section headers.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
