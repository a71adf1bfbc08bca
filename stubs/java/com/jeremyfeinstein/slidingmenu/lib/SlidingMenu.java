// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): a small replacement that puts a menu view beside the
// activity's content and shows or hides it (menu on the left, content moved aside); no swipe gestures, no animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Menu on the left of the content. */
    public static final int LEFT = 0;
    /** attachToActivity: only the activity's content (not its title) moves aside. */
    public static final int SLIDING_CONTENT = 1;
    /** Touch modes (kept, no gestures here): the menu opens from the content's edge, or from anywhere on it. */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** Holds the activity's content once attached; above the menu. */
    private final FrameLayout mContent;
    private View mMenu;
    private boolean mMenuShowing;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    /** Width of content still seen beside the open menu, in pixels. */
    private int mBehindOffset;
    private float mFadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        mContent = new FrameLayout(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content into this view, and this view into the activity's content frame. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("slideStyle must be SLIDING_CONTENT");
        }
        if (getParent() != null) {
            throw new IllegalStateException("SlidingMenu is already attached to an activity");
        }
        ViewGroup contentFrame = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentFrame.getChildCount() > 0) {
            View child = contentFrame.getChildAt(0);
            contentFrame.removeViewAt(0);
            mContent.addView(child, child.getLayoutParams());
        }
        contentFrame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu view; it stays in the view tree (findViewById finds its views) while hidden. */
    public void setMenu(int layoutRes) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
        params.rightMargin = mBehindOffset;
        addView(mMenu, 0, params);
        applyState();
    }

    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalArgumentException("mode must be LEFT");
        }
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_FULLSCREEN) {
            throw new IllegalArgumentException("touchMode must be TOUCHMODE_MARGIN or TOUCHMODE_FULLSCREEN");
        }
        mTouchModeAbove = touchMode;
    }

    public void setBehindOffsetRes(int dimenRes) {
        mBehindOffset = getResources().getDimensionPixelSize(dimenRes);
        if (mMenu != null) {
            ((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
            mMenu.requestLayout();
        }
        applyState();
    }

    /** Kept only: nothing slides here, so nothing fades. */
    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = fadeDegree;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        mMenuShowing = true;
        applyState();
    }

    public void showContent() {
        mMenuShowing = false;
        applyState();
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyState();
    }

    /** Open: the menu is visible and the content moved right by the menu's width. Closed: menu gone, content back. */
    private void applyState() {
        if (mMenu != null) {
            mMenu.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
        }
        mContent.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
    }
}
