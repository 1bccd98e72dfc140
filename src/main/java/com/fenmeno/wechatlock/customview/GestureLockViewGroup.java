/*
 * Adds nine Cell children, sizes each to two thirds of a grid slot and centres the grid on the
 * view's largest square. Touches pick cells by hit test into mChoose, which onDraw joins with
 * lines, and lifting the finger hands the drawing to the listener. The mode comes from
 * setIsSettedPassword and setIsModifyPassword, and unlocking compares against the ids given to
 * setAnswer, in order.
 */
package com.fenmeno.wechatlock.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码: a 3 x 3 grid of cells with the ids 0 to 8, row by row. A finger down and moving over the
 * cells selects each cell once, in order; lifting it ends the drawing, which goes to the listener
 * by mode: set, modify, or unlock against the answer with TRY_TIMES tries.
 */
public class GestureLockViewGroup extends ViewGroup {

	private static final int COUNT = 3;
	/** 最少连接的点数 */
	private static final int MIN_LENGTH = 4;
	/** 解锁可尝试的次数 */
	private static final int TRY_TIMES = 5;

	private static final int COLOR_NORMAL = Color.parseColor("#B0BEC5");
	private static final int COLOR_SELECTED = Color.parseColor("#1565C0");

	/**
	 * Selected cell ids in selection order, each at most once. The list is cleared only by the
	 * next down event, so the drawing stays visible after the finger lifts.
	 */
	private final List<Integer> mChoose = new ArrayList<Integer>();
	private int[] mAnswer;
	/**
	 * The default of true, with modify false, means unlock mode; set it false to record a new
	 * pattern.
	 */
	private boolean isSettedPassword = true;
	private boolean isModifyPassword;
	/**
	 * Counted down only by failed unlocks; at 0 the view ignores all touches, and nothing here
	 * raises it again.
	 */
	private int mTryTimes = TRY_TIMES;

	private boolean isDrawing;
	private float mFingerX;
	private float mFingerY;
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private OnGestureLockViewListener mOnGestureLockViewListener;

	public GestureLockViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A ViewGroup skips its own onDraw unless this is cleared, and the lines are drawn there.
		setWillNotDraw(false);
		mLinePaint.setColor(COLOR_SELECTED);
		mLinePaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < COUNT * COUNT; i++) {
			addView(new Cell(context));
		}
	}

	public void setIsSettedPassword(boolean isSettedPassword) {
		this.isSettedPassword = isSettedPassword;
	}

	public void setIsModifyPassword(boolean isModifyPassword) {
		this.isModifyPassword = isModifyPassword;
	}

	public void setAnswer(int[] answer) {
		this.mAnswer = answer;
	}

	public void setOnGestureLockViewListener(OnGestureLockViewListener listener) {
		this.mOnGestureLockViewListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Each cell is measured exactly at two thirds of a slot: a 900 by 1200 view gives 900 / 3
		// * 2 / 3 = 200 px.
		int cellSpec = MeasureSpec.makeMeasureSpec(Math.min(width, height) / COUNT * 2 / 3, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellSpec, cellSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example for 900 by 1200: side 900, cell 300, half 100, top 150. Cell 5 (row 1, column 2)
		// is centred at x 750, y 600 and spans 650 to 850 across.
		int side = Math.min(r - l, b - t);
		int cell = side / COUNT;
		int half = cell / 3;
		int left = (r - l - side) / 2;
		int top = (b - t - side) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			int cx = left + (i % COUNT) * cell + cell / 2;
			int cy = top + (i / COUNT) * cell + cell / 2;
			getChildAt(i).layout(cx - half, cy - half, cx + half, cy + half);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false once tries run out also refuses the down event, so no later move or up
		// reaches the view.
		if (mTryTimes == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				reset();
				// fall through: the cell under the finger is selected too
			case MotionEvent.ACTION_MOVE:
				isDrawing = true;
				mFingerX = event.getX();
				mFingerY = event.getY();
				selectCellAt(mFingerX, mFingerY);
				break;
			case MotionEvent.ACTION_UP:
				isDrawing = false;
				onDrawingEnd();
				break;
			default:
				break;
		}
		invalidate();
		return true;
	}

	private void selectCellAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			// The hit test uses each cell's square bounds, not its circle. Only cells under a
			// touch sample are chosen, so a quick stroke can cross a cell without adding it.
			if (!mChoose.contains(i) && x >= cell.getLeft() && x < cell.getRight()
					&& y >= cell.getTop() && y < cell.getBottom()) {
				mChoose.add(i);
				cell.setSelected(true);
				if (mOnGestureLockViewListener != null) {
					mOnGestureLockViewListener.onBlockSelected(i);
				}
				return;
			}
		}
	}

	private void onDrawingEnd() {
		// A tap that hit no cell ends here without using a try.
		if (mChoose.isEmpty() || mOnGestureLockViewListener == null) {
			return;
		}
		if (!isSettedPassword || isModifyPassword) {
			if (mChoose.size() < MIN_LENGTH) {
				mOnGestureLockViewListener.onPasswordLengthError();
			} else if (!isSettedPassword) {
				// The listener gets a copy, so the next down event's reset does not empty the list
				// it kept.
				mOnGestureLockViewListener.onSetPassword(new ArrayList<Integer>(mChoose));
			} else {
				mOnGestureLockViewListener.onModifyPassword(new ArrayList<Integer>(mChoose));
			}
			return;
		}
		boolean matched = isAnswer();
		mOnGestureLockViewListener.onGestureEvent(matched);
		// Only mismatches use a try: with TRY_TIMES 5, the fifth wrong drawing reports the
		// mismatch, then calls onUnmatchedExceedBoundary, and touches stop.
		if (!matched && --mTryTimes == 0) {
			mOnGestureLockViewListener.onUnmatchedExceedBoundary();
		}
	}

	private boolean isAnswer() {
		// A missing answer never matches. Otherwise the ids must agree in number and order, so
		// answer 0,1,2,5 rejects 5,2,1,0.
		if (mAnswer == null || mAnswer.length != mChoose.size()) {
			return false;
		}
		for (int i = 0; i < mAnswer.length; i++) {
			if (mAnswer[i] != mChoose.get(i)) {
				return false;
			}
		}
		return true;
	}

	private void reset() {
		mChoose.clear();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(false);
		}
	}

	/** The lines between the selected cells and, while drawing, to the finger; the cells lie over them. */
	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 1; i < mChoose.size(); i++) {
			View from = getChildAt(mChoose.get(i - 1));
			View to = getChildAt(mChoose.get(i));
			canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), mLinePaint);
		}
		if (isDrawing && !mChoose.isEmpty()) {
			View last = getChildAt(mChoose.get(mChoose.size() - 1));
			canvas.drawLine(centerX(last), centerY(last), mFingerX, mFingerY, mLinePaint);
		}
	}

	private static float centerX(View view) {
		return (view.getLeft() + view.getRight()) / 2f;
	}

	private static float centerY(View view) {
		return (view.getTop() + view.getBottom()) / 2f;
	}

	/** One cell: a grey ring, filled blue once selected. */
	private static class Cell extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Cell(Context context) {
			super(context);
			mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mPaint.setColor(isSelected() ? COLOR_SELECTED : COLOR_NORMAL);
			mPaint.setStyle(isSelected() ? Paint.Style.FILL : Paint.Style.STROKE);
			// The radius is inset by a full stroke width, so the stroke, centred on the radius,
			// stays half a width inside the cell's bounds.
			float radius = Math.min(getWidth(), getHeight()) / 2f - mPaint.getStrokeWidth();
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
		}
	}

	public interface OnGestureLockViewListener {
		/** 单独选中元素的Id */
		void onBlockSelected(int cId);

		/** 设置密码: 至少 MIN_LENGTH 个点 */
		void onSetPassword(List<Integer> result);

		/** 设置或修改密码时点数不足 */
		void onPasswordLengthError();

		/** 修改密码 */
		void onModifyPassword(List<Integer> result);

		/** 解锁: 是否与答案一致 */
		void onGestureEvent(boolean matched);

		/** 解锁失败次数用尽 */
		void onUnmatchedExceedBoundary();
	}
}
