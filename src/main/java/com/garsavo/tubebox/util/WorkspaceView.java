package com.garsavo.tubebox.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: every child is one screen as wide and as high as this view, laid side by side.
 * A swipe past the touch slop moves one screen in its direction, and scrollToScreen moves to any
 * screen; both set the current screen at once, report it to the OnToScreenListener and then scroll
 * there.
 */
public class WorkspaceView extends ViewGroup {

	/**
	 * Told the screen the workspace lands on, after every swipe or scrollToScreen, even when it is
	 * the screen it was already on.
	 */
	public interface OnToScreenListener {
		void ToScreenEvent(int CurrScreen);
	}
	
	/**
	 * Time, in ms, of a scroll across one whole screen. Shorter moves take proportionally less.
	 */
	private static final int SCREEN_SCROLL_DURATION = 400;
	
	private Scroller mScroller;
	private OnToScreenListener mListener;
	private int mCurrentScreen;
	private int mTouchSlop;
	
	/**
	 * x of the down event and of the last move, both in this view's coordinates.
	 */
	private float mDownX;
	private float mDownY;
	private float mLastMotionX;
	/**
	 * True once a horizontal move has passed the touch slop: from then on the gesture scrolls the
	 * screens instead of going to the children.
	 */
	private boolean mIsDragging;
	
	/**
	 * Ends a scroll that the frames never finished, as where nothing is drawn (under Robolectric
	 * computeScroll may never run), so the screen is always reached in the end.
	 */
	private Runnable mFinishScroll = new Runnable() {
		@Override
		public void run() {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			scrollTo(mCurrentScreen * getWidth(), 0);
		}
	};
	
	public WorkspaceView(Context context, AttributeSet attrs, int defaultScreen, OnToScreenListener listener) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mCurrentScreen = Math.max(0, defaultScreen);
		mListener = listener;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	/**
	 * The horizontal distance in pixels a finger must travel before the touch becomes a swipe.
	 */
	public void setTouchSlop(int touchSlop) {
		mTouchSlop = touchSlop;
	}
	
	/**
	 * Goes to the given screen, held within the children there are (0 when there are none), and
	 * reports it. The current screen and the report come at once; the scroll follows.
	 */
	public void scrollToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurrentScreen = whichScreen;
		
		int delta = whichScreen * getWidth() - getScrollX();
		removeCallbacks(mFinishScroll);
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		if (delta != 0 && getWidth() > 0 && isShown()) {
			int duration = Math.max(1, SCREEN_SCROLL_DURATION * Math.abs(delta) / getWidth());
			mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
			postDelayed(mFinishScroll, duration);
			invalidate();
		} else {
			// Not laid out or not shown: jump there. onLayout puts it right once the width is known.
			scrollTo(whichScreen * getWidth(), 0);
		}
		
		if (mListener != null) {
			mListener.ToScreenEvent(mCurrentScreen);
		}
	}
	
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + width, height);
				left += width;
			}
		}
		// A new size or set of children puts the current screen back in view, unless a finger or
		// a scroll is moving the screens.
		if (mScroller.isFinished() && !mIsDragging) {
			int screen = Math.max(0, Math.min(mCurrentScreen, getChildCount() - 1));
			scrollTo(screen * width, 0);
		}
	}
	
	/**
	 * Takes the gesture from the children once it moves sideways past the touch slop and more
	 * than it moves up or down.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastMotionX = mDownX;
			// A touch during a scroll catches the screens where they are.
			mIsDragging = !mScroller.isFinished();
			if (mIsDragging) {
				removeCallbacks(mFinishScroll);
				mScroller.abortAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsDragging) {
				checkStartDrag(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsDragging = false;
			break;
		}
		return mIsDragging;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// No child took the down, so the whole gesture comes here.
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastMotionX = mDownX;
			mIsDragging = false;
			if (!mScroller.isFinished()) {
				removeCallbacks(mFinishScroll);
				mScroller.abortAnimation();
				mIsDragging = true;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsDragging) {
				checkStartDrag(ev);
			}
			if (mIsDragging) {
				// Follows the finger, held between the first and the last screen.
				float x = ev.getX();
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
				int newScroll = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
				scrollTo(newScroll, 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				// A finger moved left past the slop shows the next screen, moved right the
				// previous one; a smaller move stays.
				float totalX = ev.getX() - mDownX;
				int whichScreen = mCurrentScreen;
				if (totalX < -mTouchSlop) {
					whichScreen++;
				} else if (totalX > mTouchSlop) {
					whichScreen--;
				}
				mIsDragging = false;
				scrollToScreen(whichScreen);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				mIsDragging = false;
				scrollToScreen(mCurrentScreen);
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Starts the drag once the finger has gone more than the slop sideways from the down point and
	 * further sideways than up or down.
	 */
	private void checkStartDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		if (dx > mTouchSlop && dx > dy) {
			mIsDragging = true;
			mLastMotionX = ev.getX();
		}
	}
}
