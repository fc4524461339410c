package com.ixvovex.kathasggs.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * ListView whose rows open by a horizontal swipe. A row's last child is its front view, drawn over
 * the back view; opening slides the front left so that only offsetLeft pixels of it stay visible.
 */
public class SwipeListView extends ListView {

    /**
     * Rows open by a swipe to the left only.
     */
    public static final int SWIPE_MODE_LEFT = 3;

    /**
     * In any other mode a closed row cannot open. An open row can still be swiped shut.
     */
    private int mSwipeMode = SWIPE_MODE_LEFT;
    private int mOffsetLeft;
    private final int mTouchSlop;
    /**
     * These hold adapter positions rather than row views, because ListView reuses row views for
     * other positions while scrolling.
     */
    private final Set<Integer> mOpened = new HashSet<>();
    private final Set<Integer> mLocked = new HashSet<>();

    private float mDownX, mDownY;
    private int mDownPosition = INVALID_POSITION;
    private boolean mDownOpened;
    private boolean mSwiping;
    private boolean mMoves;
    private View mFront;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeMode(int swipeMode) {
        mSwipeMode = swipeMode;
    }

    public void setOffsetLeft(float offsetLeft) {
        // Truncated to whole pixels.
        mOffsetLeft = (int) offsetLeft;
    }

    /**
     * A locked row cannot be swiped open.
     */
    public void lockUnlockItem(boolean lock, int position) {
        if (lock) {
            mLocked.add(position);
        } else {
            mLocked.remove(position);
        }
    }

    public void closeOpenedItems() {
        // This forgets every open position, including rows scrolled out of view. Only the visible
        // fronts animate closed; the rest are reset in layoutChildren.
        mOpened.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View front = frontOf(getChildAt(i));
            if (front != null) {
                front.animate().translationX(0);
            }
        }
    }

    private View frontOf(View row) {
        // A row that is not a group, or has no children, has no front and never swipes.
        if (!(row instanceof ViewGroup) || ((ViewGroup) row).getChildCount() == 0) {
            return null;
        }
        ViewGroup group = (ViewGroup) row;
        return group.getChildAt(group.getChildCount() - 1);
    }

    private int openDistance(View front) {
        // This is how far the front slides to open, and it is never negative. A front 400 px wide
        // with an offset of 100 opens by 300. An offset wider than the front leaves the row unable
        // to move.
        return Math.max(0, front.getWidth() - mOffsetLeft);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Recycled rows take the state of the position they show now; the row being dragged keeps
        // its place.
        for (int i = 0; i < getChildCount(); i++) {
            int position = getFirstVisiblePosition() + i;
            View front = frontOf(getChildAt(i));
            if (front != null && !(mSwiping && position == mDownPosition)) {
                front.setTranslationX(mOpened.contains(position) ? -openDistance(front) : 0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down is recorded here as well as in onTouchEvent. When a child takes the down, this
        // list's onTouchEvent never sees it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            // Returning true takes the rest of the gesture away from the child.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwiping || startSwipe(ev)) {
                    if (mMoves) {
                        // The drag is measured from where the front stood at the down, then
                        // clamped between fully open and closed. For example, with an open
                        // distance of 300, a row that was open and dragged 100 px right sits at
                        // -200.
                        float closed = mDownOpened ? -openDistance(mFront) : 0;
                        float x = closed + ev.getX() - mDownX;
                        mFront.setTranslationX(Math.max(-openDistance(mFront), Math.min(0, x)));
                    }
                    // The move is consumed even for a locked row, so the list does not scroll
                    // during a sideways drag.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    endSwipe();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        // This is INVALID_POSITION when the touch lands off any row. mFront is then null and no
        // swipe can start.
        mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
        mFront = mDownPosition == INVALID_POSITION ? null
                : frontOf(getChildAt(mDownPosition - getFirstVisiblePosition()));
        mDownOpened = mOpened.contains(mDownPosition);
    }

    private boolean startSwipe(MotionEvent ev) {
        if (mSwiping) {
            return true;
        }
        if (mFront == null) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        // A swipe starts only once the sideways move passes the touch slop and outweighs the
        // vertical move. A steeper move stays a scroll.
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
            return false;
        }
        // A sideways move is a swipe, never the row's tap. A closed row opens to the left, an open
        // row closes to the right; a locked row stays where it is.
        mMoves = !mLocked.contains(mDownPosition) && (mDownOpened || mSwipeMode == SWIPE_MODE_LEFT);
        mSwiping = true;
        // The list forgets the tap or scroll it had begun with this touch.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    private void endSwipe() {
        mSwiping = false;
        // Past half of the way the row snaps open, otherwise it closes.
        boolean open = -mFront.getTranslationX() > openDistance(mFront) / 2f;
        if (open) {
            mOpened.add(mDownPosition);
        } else {
            mOpened.remove(mDownPosition);
        }
        mFront.animate().translationX(open ? -openDistance(mFront) : 0);
        // Cleared so that startSwipe finds no row until the next down.
        mFront = null;
    }
}
