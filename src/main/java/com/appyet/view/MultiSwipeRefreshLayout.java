/*
 * Decides whether a pull-to-refresh may start by checking a set of child views by id instead of
 * the layout's single target. This lets one refresh layout wrap several alternative scrolling
 * views.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull starts from any of the given children while it is at its top. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // Once children are registered, the first shown child that is already at its top
        // (canScrollVertically(-1) false) lets the refresh start. If no child qualifies, or no id
        // resolves to a view, the gesture stays with the children.
        if (swipeableChildren != null) {
            for (int id : swipeableChildren) {
                View child = findViewById(id);
                if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
                    return false;
                }
            }
            return true;
        }
        return super.canChildScrollUp();
    }
}
