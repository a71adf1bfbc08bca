package com.melnevex.melnevex;

/**
 * One row of a sectioned list: a section header holding its title, or an element holding its
 * object. Type 0 is an element, 1 a section.
 */
public class Item<S, O> {

    private int mTypeItem;
    private O mObjectItem;
    private S mSection;
    /**
     * Only read for sections, to show their title in the important style.
     */
    public boolean mImportant;

    public Item(int typeItem, O objectItem, S section) {
        this(typeItem, objectItem, section, false);
    }

    public Item(int typeItem, O objectItem, S section, boolean important) {
        mTypeItem = typeItem;
        mObjectItem = objectItem;
        mSection = section;
        mImportant = important;
    }

    public int getTypeItem() {
        return mTypeItem;
    }

    public O getObjectItem() {
        return mObjectItem;
    }

    public S getSection() {
        return mSection;
    }
}
