/*
 * Data for one side menu row: name, optional sub name, text colour resource, target class and
 * layout id. The shorter constructors use white text, and the first one leaves no sub name. Every
 * constructor starts the layout as menu_item; only setLayout changes it.
 */
package com.melnevex.melnevex;

public class SidemenuItem {

    private Class<?> mLink;
    private String mName;
    private String mSubName;
    private int mTextColor;
    private int mLayout;

    public SidemenuItem(String name, Class<?> link) {
        this(name, link, R.color.white,null);
    }

    /**
     * Here the sub name comes before the link, while the full constructor takes it last.
     */
    public SidemenuItem(String name, String subname , Class<?> link) {
        this(name, link, R.color.white,subname);
    }

    public SidemenuItem(String name, Class<?> link, int text_color, String subname) {
        mName = name;
        mLink = link;
        mTextColor = text_color;
        mLayout = R.layout.menu_item;
        mSubName = subname;
    }

    public String getName() {
        return mName;
    }

    public String getSubName() {
        return mSubName;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public Class<?> getLink() {
        return mLink;
    }

    public int getLayout() {
        return mLayout;
    }

    public void setLayout(int layout) {
        mLayout = layout;
    }
}
