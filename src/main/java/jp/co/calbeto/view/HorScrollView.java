/*
 * Vertical ScrollView that also watches for horizontal flings: each touch event goes to a
 * GestureDetector, which records the down position in onDown and compares against it in onFling. A
 * detected swipe is only logged, and every listener method returns false, so the ScrollView's own
 * scrolling is unaffected.
 */
package jp.co.calbeto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class HorScrollView extends ScrollView implements
		GestureDetector.OnGestureListener {

	private GestureDetector mGesDetect;
	private float mSwipeY = 0;
	private float mSwipeX = 0;

	public HorScrollView(Context context) {
		super(context);
		mGesDetect = new GestureDetector(getContext(), this);
	}

	public HorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesDetect = new GestureDetector(getContext(), this);
	}

	public HorScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGesDetect = new GestureDetector(getContext(), this);
	}
	
	// スワイプ
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.e("OTE", "onTouchEvent");

		mGesDetect.onTouchEvent(event);

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mSwipeX = e.getX();
		mSwipeY = e.getY();
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float swipeX = e2.getX();

		// A swipe needs at least 50 pixels of horizontal travel from the down point: starting at
		// x=100, ending at 160 counts as right, ending at 40 as left, and ending at 60 logs
		// nothing.
		if (mSwipeX + 50 <= swipeX) {
			Log.e("chk", "右にスワイプ");
		} else if (mSwipeX - 50 >= swipeX) {
			Log.e("chk", "左にスワイプ");
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

}
