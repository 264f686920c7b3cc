/*
 * Draws a row of text items next to a small filled circle and slides the row so that the selected
 * item sits centred on the circle. In portrait the row runs horizontally; in landscape the text is
 * rotated and runs vertically. Items are added and removed by name. The name list sets the drawing
 * order, and a second list of Item records keeps each item's bounds from the last settled frame
 * and whether it may be tapped. A selection change comes from setMode, from a swipe on the root
 * view or from a tap on this view; each saves the old index in mItemLast before setting
 * mItemCurrent, and then a redraw is requested. onDraw moves the first item's position MOVE_SPEED
 * pixels per frame toward its target, and once a frame finishes the move it reattaches the touch
 * listeners after a delay.
 */
package com.nordevik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.nordevik.eserials.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 主功能：实现横屏和竖屏切换时，字符串从相应的一个方向到固定的半圆时产生的滚动效果（水平或垂直翻滚）
 * 
 * 缺点：每个字符串项目的属性只能是一个字号大小、一个颜色
 * 
 */

public class CustomScrollView extends View {
	private static final String TAG = "CustomeScrollView";
	// 当前元素的颜色
	private static final int CURRENT_ITEM_COLOR_DEFAULT = Color.RED;

	// 其他元素的颜色
	private static final int OTHER_ITEM_COLOR_DEFAULT = Color.WHITE;

	// 字体大小
	private static final int TEXT_SIZE_DEFAULT = 40;

	// 元素之间的距离
	private static final int ITEM_2_ITEM_DISTANCE_DEFAULT = 50;

	// round到第一个item的距离（第一个item随着round滚动出现／消失）
	private static final int ITEM_TOP_2_ROUND_DISTANCE_DEFAULT = 10;

	// 半径
	private static final int ROUND_RADIUS_DEFAULT = 6;

	/**
	 * Delay in milliseconds between a frame that ends the movement and the reattaching of both
	 * touch listeners, so gestures made right after a scroll are not handled.
	 */
	private static final int CAPTURE_TOUCH_LISTENER_PERIOD = 1200;

	/**
	 * Fallback size that initParameters assigns to mViewHeight when the computed strip thickness
	 * is not positive.
	 */
	private static final int VIEW_WIDTH_OR_HEIGHT_DEFAULT = 100;

	private static final int SCROLL_TO_NEXT_ITEM_MIN_LENGTH = 100;

	/**
	 * Pixels the row moves per frame; a remaining gap smaller than this is closed in one jump to
	 * the target.
	 */
	private static final int MOVE_SPEED = 16;

	/**
	 * Circle centre; onMeasure replaces these starting values with values derived from the view
	 * size.
	 */
	private float mRoundX = 225;
	private float mRoundY = 50;

	/**
	 * View size, fixed in the constructor and reported as is by onMeasure.
	 */
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Grey used for items near the view edges; it is read from resources only outside edit mode,
	 * so in the layout editor it stays 0.
	 */
	private int mItemDisableColor;
	/**
	 * Thickness of the strip across its scroll direction: the height in portrait and the width in
	 * landscape.
	 */
	private int mViewHeightOrWidth;

	// 当前元素位置
	private int mItemCurrent;

	// 最后的元素位置
	private int mItemLast;

	private int mCurrentItemColor;
	private int mOtherItemColor;
	private int mRoundColor;

	private float mRoundRadius;
	/**
	 * Distance from the circle centre to the text baseline (portrait) or to the text column
	 * (landscape).
	 */
	private float mRound2ItemDistance;

	private int mTextSize;
	/**
	 * Gap in pixels between the end of one item's text and the start of the next.
	 */
	private float mItemdistance;

	/**
	 * Set once in the constructor from the configuration; it chooses between horizontal drawing
	 * and rotated vertical drawing for all drawing and gestures.
	 */
	private boolean mScreenPortrait;
	/**
	 * True while the row is moving. Both touch listeners ignore events while it is true, and
	 * onDraw uses a false value to seed a new movement.
	 */
	private boolean mItemAnimationStart;
	/**
	 * Set once a swipe has changed the selection, so the rest of the same gesture cannot change it
	 * again.
	 */
	private boolean mHaveMove;
	/**
	 * Starts false, so neither listener reacts until setEnable(true) is called.
	 */
	private boolean mEnable;

	private Paint mCurrentItemPaint;
	private Paint mOtherItemPaint;
	private Paint mRoundPaint;

	/**
	 * Raw screen coordinates of the swipe's ACTION_DOWN; the root listener measures later events
	 * against them.
	 */
	private float mXMoveStart;
	private float mYMoveStart;

	/**
	 * Down coordinate, local to this view, used by the tap listener both for the drift check and
	 * to find the tapped item.
	 */
	private float mViewDownX;
	private float mViewDownY;
	/**
	 * mItemX is the text column in landscape and mItemY the baseline in portrait; onMeasure sets
	 * both.
	 */
	private float mItemX;
	private float mItemY;
	/**
	 * Target and current coordinate of the first item along the scroll axis; -1 means not yet
	 * computed.
	 */
	private float mFirstItemDesPosition;
	private float mFirstItemCurrentPosition;
	/**
	 * Copy of mItemNameList.size(), kept in step by addItem and removeItem; swipes use it to stop
	 * at the last item.
	 */
	private int mItemCount;

	/**
	 * Handler bound to the thread that builds the view; onDraw uses it to post the runnable that
	 * reattaches the listeners.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Reattaches both listeners: the root view listener catches swipes anywhere in the window, and
	 * this view's own listener catches taps.
	 */
	private Runnable mSetTouchListenerRunnable = new Runnable() {

		@Override
		public void run() {
			// 增加回调，监听手势滑动。
			getRootView().setOnTouchListener(onRootTouchListener);

			// 增加回调，单击当前名字，也会响应。
			setOnTouchListener(onTouchListener);
		}
	};

	/**
	 * Item names in display order; mItemCurrent and mItemLast are positions in this list.
	 */
	private List<String> mItemNameList;

	/**
	 * One Item per name, found by its index field rather than by list position, because
	 * updateItemPos and setItemEnable remove entries and add them again at the end on every
	 * settled frame.
	 */
	private List<Item> mItemObjList;

	/**
	 * Reads the custom attributes, then fixes the view size: full screen width by strip thickness
	 * in portrait, strip thickness by full screen height in landscape.
	 */
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read by numeric index into R.styleable.CustomScrollView rather than by
		// named constant, so each index must match that array's order.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomScrollView);
		mCurrentItemColor = ta.getColor(0, CURRENT_ITEM_COLOR_DEFAULT);
		mOtherItemColor = ta.getColor(2, OTHER_ITEM_COLOR_DEFAULT);
		mTextSize = ta.getDimensionPixelSize(4, TEXT_SIZE_DEFAULT);
		mItemdistance = ta.getDimensionPixelSize(1, ITEM_2_ITEM_DISTANCE_DEFAULT);
		mRoundRadius = ta.getDimensionPixelSize(3, ROUND_RADIUS_DEFAULT);
		ta.recycle();

		Configuration configuration = context.getResources().getConfiguration();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);

		// Must run after the attributes are read, since it sizes paints and distances from
		// mTextSize and mRoundRadius, and before the orientation branch, which uses
		// mViewHeightOrWidth.
		initParameters();

		// Any other orientation value leaves the size at 0 by 0 and mScreenPortrait false.
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mScreenPortrait = true;
			mViewWidth = dm.widthPixels;
			mViewHeight = mViewHeightOrWidth;
		} else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mScreenPortrait = false;
			mViewWidth = mViewHeightOrWidth;
			mViewHeight = dm.heightPixels;
		}

	}

	/**
	 * Starts with empty lists and both first-item positions at -1, so the first onDraw computes
	 * them from scratch.
	 */
	private void initParameters() {
		mItemNameList = new ArrayList<String>();
		mItemObjList = new ArrayList<Item>();
		mItemCount = mItemNameList.size();
		mItemAnimationStart = false;
		mFirstItemCurrentPosition = -1;
		mFirstItemDesPosition = -1;
		if (!isInEditMode()) {
			mItemDisableColor = getResources().getColor(R.color.Grey500);

		}
		mRoundColor = mCurrentItemColor;
		// With the defaults (radius 6, text size 40) this is 12 + 10 + 20 = 42; mTextSize / 2 is
		// integer division.
		mRound2ItemDistance = mRoundRadius * 2 + ITEM_TOP_2_ROUND_DISTANCE_DEFAULT + mTextSize / 2;
		// With the same defaults the strip thickness is 42 + 20 = 62 pixels.
		mViewHeightOrWidth = (int) (mRound2ItemDistance + mTextSize / 2);
		if (mViewHeightOrWidth <= 0) {
			mViewHeight = VIEW_WIDTH_OR_HEIGHT_DEFAULT;
		}

		// Besides drawing the selected item, this paint measures every item width for layout and
		// hit tests; both text paints share the same text size.
		mCurrentItemPaint = new Paint();
		mCurrentItemPaint.setTextSize(mTextSize);
		mCurrentItemPaint.setColor(mCurrentItemColor);
		mCurrentItemPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mCurrentItemPaint.setDither(true);

		mOtherItemPaint = new Paint();
		mOtherItemPaint.setTextSize(mTextSize);
		mOtherItemPaint.setColor(mOtherItemColor);
		mOtherItemPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mOtherItemPaint.setDither(true);

		mRoundPaint = new Paint();
		mRoundPaint.setColor(mRoundColor);
		mRoundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mOtherItemPaint.setDither(true);
	}

	/**
	 * A false mItemAnimationStart means a new movement must be set up: that frame only draws the
	 * circle and computes the start and target positions. Later frames call startAnimation until
	 * it reports that the row has arrived.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(mRoundX, mRoundY, mRoundRadius, mRoundPaint);
		if (!mItemAnimationStart) {
			mItemAnimationStart = true;
			// The previous target becomes the new start, so a new selection moves from where the
			// row last rested; -1 means there is none yet, so the start is derived from mItemLast.
			mFirstItemCurrentPosition = mFirstItemDesPosition;
			if (mScreenPortrait) {
				mFirstItemDesPosition = getFirstItemDesPosition(mRoundX);
				if (mFirstItemCurrentPosition == -1) {
					mFirstItemCurrentPosition = getFirstItemCurrentPosition(mRoundX);
				}
			} else {
				mFirstItemDesPosition = getFirstItemDesPosition(mRoundY);
				if (mFirstItemCurrentPosition == -1) {
					mFirstItemCurrentPosition = getFirstItemCurrentPosition(mRoundY);
				}
			}
		} else {
			mItemAnimationStart = startAnimation(canvas);
		}

		// While moving, request another frame and detach both listeners; after the final frame the
		// delayed runnable attaches them again.
		if (mItemAnimationStart) {
			invalidate();
			// 刚启动的时候界面是动画，不响应手势滑动变换item，滚动屏幕也是。
			getRootView().setOnTouchListener(null);
			setOnTouchListener(null);
		} else {
			// 动画展示完毕后，才响应变换。
			mHandler.postDelayed(mSetTouchListenerRunnable, CAPTURE_TOUCH_LISTENER_PERIOD);
		}

		super.onDraw(canvas);
	}

	/**
	 * Moves the first item's position one step toward its target, lays out and draws every item
	 * from there, and returns true while the row is still moving. Example: current 200, target
	 * 260, portrait, mItemCurrent < mItemLast gives 216 and true; at 252 the gap of 8 is under
	 * MOVE_SPEED, so the position snaps to 260 and the method returns false.
	 */
	private boolean startAnimation(Canvas canvas) {
		boolean animation = false;
		float x = 0;
		if (mFirstItemDesPosition == mFirstItemCurrentPosition) {
			x = mFirstItemDesPosition;
			mFirstItemCurrentPosition = mFirstItemDesPosition;
			animation = false;
		} else {
			if (Math.abs(mFirstItemDesPosition - mFirstItemCurrentPosition) < MOVE_SPEED) {
				x = mFirstItemDesPosition;
				mFirstItemCurrentPosition = mFirstItemDesPosition;
				animation = false;
			} else {
				// The direction comes from comparing indices: in portrait, moving to a lower index
				// shifts the row right; landscape is mirrored because the row is laid out toward
				// smaller y.
				if (mScreenPortrait) {
					if (mItemCurrent < mItemLast) {
						x = mFirstItemCurrentPosition + MOVE_SPEED;
					} else if (mItemCurrent > mItemLast) {
						x = mFirstItemCurrentPosition - MOVE_SPEED;
					} else {
						x = mFirstItemCurrentPosition + (mFirstItemDesPosition > mFirstItemCurrentPosition ? MOVE_SPEED : -MOVE_SPEED);
					}
				} else {
					if (mItemCurrent < mItemLast) {
						x = mFirstItemCurrentPosition - MOVE_SPEED;
					} else if (mItemCurrent > mItemLast) {
						x = mFirstItemCurrentPosition + MOVE_SPEED;
					} else {
						x = mFirstItemCurrentPosition + (mFirstItemDesPosition > mFirstItemCurrentPosition ? MOVE_SPEED : -MOVE_SPEED);
					}
				}
				mFirstItemCurrentPosition = x;
				animation = true;
			}
		}

		// Needs at least one item; with an empty list get(0) throws IndexOutOfBoundsException.
		String text = mItemNameList.get(0);

		// 里面包含noAnimation的标志
		drawText(canvas, text, 0, x, !animation);
		// Portrait lays items out left to right by adding widths; landscape lays them out bottom
		// to top by subtracting, matching the -90 degree text rotation.
		if (mScreenPortrait) {
			x += mCurrentItemPaint.measureText(text);
		} else {
			x -= mCurrentItemPaint.measureText(text);
		}

		// Each later item starts mItemdistance past the end of the previous one.
		for (int i = 1; i < mItemNameList.size(); i++) {
			if (mScreenPortrait) {
				x += mItemdistance;
			} else {
				x -= mItemdistance;
			}
			text = mItemNameList.get(i);
			drawText(canvas, text, i, x, !animation);
			if (mScreenPortrait) {
				x += mCurrentItemPaint.measureText(text);
			} else {
				x -= mCurrentItemPaint.measureText(text);
			}

		}

		return animation;

	}

	/**
	 * Picks the paint and records hit-test data. During movement the highlight stays on mItemLast;
	 * on the settled frame (noAnimation) it moves to mItemCurrent, and only that frame stores
	 * bounds and enable flags. The highlighted item is always marked not tappable.
	 */
	private void drawText(Canvas canvas, String text, int index, float x, boolean noAnimation) {
		float y;

		if (mScreenPortrait) {
			y = mItemY;
			if (noAnimation) {
				float textWidth = mOtherItemPaint.measureText(text);
				// Portrait bounds run along x over the text width, and along y from the baseline
				// down by the text size.
				updateItemPos(index, x, x + textWidth, textWidth, y, y + mTextSize);
			}
			if ((index == mItemCurrent) && noAnimation || (index == mItemLast) && (!noAnimation)) {
				canvas.drawText(text, x, y, mCurrentItemPaint);
				if (noAnimation) {
					setItemEnable(index, false);
				}
			} else {
				float width = mOtherItemPaint.measureText(text);
				// Example with a view width of 1080: an item starting at x <= 50, at x >= 960, or
				// whose end reaches 1080 is drawn grey and cannot be tapped.
				if ((x <= 50) || (x >= mViewWidth - 120) || (x + width >= mViewWidth)) {
					mOtherItemPaint.setColor(mItemDisableColor);
					if (noAnimation) {
						setItemEnable(index, false);
					}
				} else {
					if (noAnimation) {
						setItemEnable(index, true);
					}
				}

				// The shared paint is set back to its normal color after each draw, so one grey
				// item does not tint the next.
				canvas.drawText(text, x, y, mOtherItemPaint);
				mOtherItemPaint.setColor(mOtherItemColor);
			}
		} else {
			// In landscape the scroll coordinate is y; the text starts at (mItemX, y) and, rotated
			// -90 degrees, runs upward, so endY is y minus the width.
			y = x;
			if (noAnimation) {
				float textWidth = mOtherItemPaint.measureText(text);
				updateItemPos(index, mItemX, mItemX + mTextSize, textWidth, y, y - textWidth);
			}
			if ((index == mItemCurrent) && noAnimation || (index == mItemLast) && (!noAnimation)) {
				// Rotating back by +90 around the same point restores the canvas for the next
				// item.
				canvas.rotate(-90, mItemX, y);
				canvas.drawText(text, mItemX, y, mCurrentItemPaint);
				canvas.rotate(90, mItemX, y);
				if (noAnimation) {
					setItemEnable(index, false);
				}
			} else {
				float width = mOtherItemPaint.measureText(text);
				// Landscape edge test: with a height of 1080, an item at y >= 1030, at y <= 120,
				// or whose top reaches 0 is greyed.
				if ((x <= 120) || (x >= mViewHeight - 50) || (y - width <= 0)) {
					mOtherItemPaint.setColor(mItemDisableColor);
					if (noAnimation) {
						setItemEnable(index, false);
					}
				} else {
					if (noAnimation) {
						setItemEnable(index, true);
					}
				}
				canvas.rotate(-90, mItemX, y);
				canvas.drawText(text, mItemX, y, mOtherItemPaint);
				mOtherItemPaint.setColor(mOtherItemColor);
				canvas.rotate(90, mItemX, y);
			}

		}

	}

	/**
	 * 
	 * @see 根据当前选择项，得到第一个可滚动item的初始滚动位置
	 * 
	 * @param roundPosition
	 * @return
	 */
	private float getFirstItemDesPosition(float roundPosition) {
		// Sums the distance from the first item's start to the current item's centre, then places
		// the first item so that centre sits on roundPosition. Example: widths 30, 50, 20, gap 50,
		// current 2: 10 + (50 + 30) + (50 + 50) = 190, so in portrait the target is roundX - 190.
		String currentNameString = null;
		if ((mItemCurrent >= 0) && (mItemCurrent < mItemNameList.size())) {
			currentNameString = mItemNameList.get(mItemCurrent);
		}
		// An index outside the list measures the empty string, adding no half width.
		float x = 0 + mCurrentItemPaint.measureText(currentNameString == null ? "" : currentNameString) / 2;
		String textIn;
		for (int i = 0; i < mItemCurrent; i++) {
			x += mItemdistance;
			textIn = mItemNameList.get(i);
			x += mCurrentItemPaint.measureText(textIn);
		}

		if (mScreenPortrait) {
			x = roundPosition - x;
		} else {
			x = roundPosition + x;
		}

		return x;
	}

	/**
	 * 
	 * @see 根据上次选择项，得到第一个可滚动item的初始滚动位置
	 * 
	 * @param roundPosition
	 * @return
	 */
	private float getFirstItemCurrentPosition(float roundPosition) {
		// Same sum as the target, except that the half width comes from the item at mItemLast;
		// onDraw uses it only when no earlier target exists.
		String currentNameString = null;
		if ((mItemLast >= 0) && (mItemLast < mItemNameList.size())) {
			currentNameString = mItemNameList.get(mItemLast);
		}
		float x = 0 + mCurrentItemPaint.measureText(currentNameString == null ? "" : currentNameString) / 2;
		String textIn;
		for (int i = 0; i < mItemCurrent; i++) {
			x += mItemdistance;
			textIn = mItemNameList.get(i);
			x += mCurrentItemPaint.measureText(textIn);
		}

		if (mScreenPortrait) {
			x = roundPosition - x;
		} else {
			x = roundPosition + x;
		}

		return x;
	}

	private float getTextWidth(int position) {
		String currentItem = null;
		if (position > 0) {
			if (mItemNameList.size() > position) {
				currentItem = mItemNameList.get(position);
			}
		}
		return mCurrentItemPaint.measureText(currentItem);
	}

	private float getMoveLength() {
		return mItemdistance + getTextWidth(mItemLast) / 2 + getTextWidth(mItemCurrent) / 2;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Ignores the measure specs and always reports the size fixed in the constructor. Example,
	 * portrait, 1080 by 62: roundX 540, roundY 10 (integer division), mItemY 10 + 42 = 52.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mScreenPortrait) {
			mRoundX = mViewWidth / 2;
			mRoundY = mViewHeight / 6;
			mItemY = mRoundY + mRound2ItemDistance;
		} else {
			mRoundX = mViewWidth / 6;
			mRoundY = mViewHeight / 2;
			mItemX = mRoundX + mRound2ItemDistance;
		}
		setMeasuredDimension(mViewWidth, mViewHeight);
	}

	/**
	 * Swipe handler on the root view; it moves the selection at most one step per gesture. In
	 * portrait, a finger moving right selects the previous item; in landscape, a finger moving up
	 * does. It always returns false, so the event still reaches other handlers.
	 */
	private View.OnTouchListener onRootTouchListener = new OnTouchListener() {

		// Drift in raw pixels needed while moving; on lift, lower thresholds apply (100 in
		// portrait, 200 in landscape), so shorter flicks still count.
		int mValueIn = 300;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!mEnable) {
				return false;
			}
			if (mItemAnimationStart == true) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mHaveMove = false;
				mXMoveStart = event.getRawX();
				mYMoveStart = event.getRawY();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (mHaveMove) {
					return false;
				}
				if (mScreenPortrait) {
					if (Math.abs(event.getRawX() - mXMoveStart) > mValueIn) {
						mHaveMove = true;
						// onScroll is called even when the selection is held at either end and old
						// and new names match; a redraw is requested only if the index changed.
						mItemLast = mItemCurrent;
						if (mXMoveStart < event.getRawX()) {
							mItemCurrent = (mItemCurrent <= 0 ? 0 : mItemCurrent - 1);
						} else {
							mItemCurrent = (mItemCurrent >= mItemCount - 1 ? mItemCurrent : mItemCurrent + 1);
						}
						if (scrollModeListener != null) {
							scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
						}

						if (mItemLast != mItemCurrent) {
							invalidate();
						}
					}
				} else {
					if (Math.abs(event.getRawY() - mYMoveStart) > mValueIn) {
						mHaveMove = true;
						mItemLast = mItemCurrent;
						if (mYMoveStart > event.getRawY()) {
							mItemCurrent = (mItemCurrent <= 0 ? 0 : mItemCurrent - 1);
						} else {
							mItemCurrent = (mItemCurrent >= mItemCount - 1 ? mItemCurrent : mItemCurrent + 1);
						}
						if (scrollModeListener != null) {
							scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
						}

						if (mItemLast != mItemCurrent) {
							invalidate();
						}
					}
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mHaveMove) {
					return false;
				}
				if (mScreenPortrait) {
					if (Math.abs(event.getRawX() - mXMoveStart) > 100) {
						mHaveMove = true;
						mItemLast = mItemCurrent;
						if (mXMoveStart < event.getRawX()) {
							mItemCurrent = (mItemCurrent <= 0 ? 0 : mItemCurrent - 1);
						} else {
							mItemCurrent = (mItemCurrent >= mItemCount - 1 ? mItemCurrent : mItemCurrent + 1);
						}
						if (scrollModeListener != null) {
							scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
						}

						if (mItemLast != mItemCurrent) {
							invalidate();
						}
					}
				} else {
					if (Math.abs(event.getRawY() - mYMoveStart) > 200) {
						mHaveMove = true;
						mItemLast = mItemCurrent;
						if (mYMoveStart > event.getRawY()) {
							mItemCurrent = (mItemCurrent <= 0 ? 0 : mItemCurrent - 1);
						} else {
							mItemCurrent = (mItemCurrent >= mItemCount - 1 ? mItemCurrent : mItemCurrent + 1);
						}
						if (scrollModeListener != null) {
							scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
						}

						if (mItemLast != mItemCurrent) {
							invalidate();
						}
					}
				}

			}

			return false;
		}
	};

	/**
	 * 
	 * 根据触摸位置找到对应item在列表中的位置，没有则返回-1
	 * 
	 * @param key
	 * @return
	 */
	private int getIndexByPos(float key) {
		// Returns the position in mItemObjList of the first entry whose stored span, widened by
		// half the gap on both sides, contains key. Example, gap 50, span 100 to 180: keys
		// strictly between 75 and 205 match. In landscape endY is below startY, so the comparison
		// is reversed.
		for (int index = 0; index < mItemObjList.size(); index++) {
			Item item = mItemObjList.get(index);
			if (mScreenPortrait) {
				if ((key > item.startX - mItemdistance / 2) && (key < item.endX + mItemdistance / 2)) {
					return index;
				}
			} else {
				if ((key < item.startY + mItemdistance / 2) && (key > item.endY - mItemdistance / 2)) {
					return index;
				}

			}
		}
		return -1;
	}

	/**
	 * Bounds and tap flag from the last settled frame; enable is false for the highlighted item
	 * and for greyed edge items.
	 */
	private class Item {
		int index;
		String name;
		float startX;
		float endX;
		float textWidth;
		float startY;
		float endY;
		boolean enable;

		@Override
		public String toString() {
			return ">>Item [index=" + index + ", name=" + name + ", startX=" + startX + ", endX=" + endX + ", textWidth=" + textWidth + ", startY="
					+ startY + ", endY=" + endY + ", enable=" + enable + "]";
		}

	}

	/**
	 * Logs every Item record; the tap listener calls it on each ACTION_DOWN.
	 */
	private void printString() {
		for (int index = 0; index < mItemObjList.size(); index++) {
			Log.i(TAG, mItemObjList.get(index).toString());
		}
	}

	/**
	 * Tap handler on this view, using view-local coordinates. A gesture counts as a tap if the
	 * lift lands within 100 pixels, along the scroll axis, of the down point. Returning true on
	 * down keeps the rest of the gesture coming to this listener.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int mValueIn = 100;

			boolean sendToLIstener = false;

			if (!mEnable) {
				return sendToLIstener;
			}
			if (mItemAnimationStart == true) {
				return sendToLIstener;
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				printString();
				if (mScreenPortrait) {
					mViewDownX = event.getX();
				} else {
					mViewDownY = event.getY();
				}
				sendToLIstener = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (mScreenPortrait) {
					if (Math.abs(event.getX() - mViewDownX) < mValueIn) {
						sendToLIstener = true;
					}
				} else {
					if (Math.abs(event.getY() - mViewDownY) < mValueIn) {
						sendToLIstener = true;
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mScreenPortrait) {
					if (Math.abs(event.getX() - mViewDownX) < mValueIn) {
						sendToLIstener = true;
					} else {

						sendToLIstener = false;
					}
				} else {
					if (Math.abs(event.getY() - mViewDownY) < mValueIn) {
						sendToLIstener = true;
					} else {

						sendToLIstener = false;
					}
				}
			}

			// 单击只在抬起时生效
			if (sendToLIstener && event.getAction() == MotionEvent.ACTION_UP) {
				// The hit test uses the down coordinate, not the lift coordinate.
				int itemClicked = getIndexByPos(mScreenPortrait ? mViewDownX : mViewDownY);
				// Items marked not tappable (the highlighted one and greyed edge items) ignore
				// taps.
				if ((itemClicked != -1) && (getItem(itemClicked).enable)) {
					mItemLast = mItemCurrent;
					mItemCurrent = itemClicked;
					invalidate();
					if (scrollModeListener != null) {
						scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
					}
				}
			}

			return sendToLIstener;
		}

	};

	/**
	 * 
	 * @see 添加一个item
	 * 
	 * @param itemName
	 */
	public void addItem(String itemName) {

		// Null, empty and duplicate names are ignored, so names stay unique.
		if (null == itemName || itemName.equals(""))
			return;
		if (!mItemNameList.contains(itemName)) {
			mItemNameList.add(itemName);
			mItemCount = mItemNameList.size();
			// The first entry gets index 0 and needs no search.
			if (mItemObjList.size() == 0) {
				Item item = new Item();
				item.index = 0;
				item.name = itemName;
				mItemObjList.add(item);
				return;
			}

			Item item = null;
			boolean getItem = false;
			int index;
			int lastIndex = 0;
			for (index = 0; index < mItemObjList.size(); index++) {
				item = mItemObjList.get(index);
				if (item.name.equals(itemName)) {
					getItem = true;
					break;
				}
				lastIndex = index;
			}

			if (!getItem) {
				// A new name gets an index one past the last position scanned; with three entries
				// that is 3, its position in the name list.
				index = lastIndex + 1;
				item = new Item();
			} else {
				removeItem(index);
			}
			item.index = index;
			item.name = itemName;

			mItemObjList.add(item);
		}
	}

	/**
	 * Takes the entry with this index out of the list, updates its bounds and adds it again at the
	 * end; an unknown index changes nothing.
	 */
	private void updateItemPos(int indexInput, float startX, float endX, float textWidth, float startY, float endY) {
		Item item = removeItem(indexInput);
		if (item != null) {
			item.startX = startX;
			item.endX = endX;
			item.textWidth = textWidth;
			item.startY = startY;
			item.endY = endY;
			mItemObjList.add(item);
		}
	}

	/**
	 * 
	 * @see 删除一个itemName
	 * 
	 * @param itemName
	 */
	public boolean removeItem(String itemName) {

		// Removes a name and keeps indices consistent. Example: five items, current 3, removing
		// index 1 makes current 2; removing the last item while it is current moves current back
		// by one. It returns true only if a matching Item record was also deleted.
		if (null == itemName || itemName.equals(""))
			return false;
		if (mItemNameList.contains(itemName)) {
			int removedIndex = mItemNameList.indexOf(itemName);
			mItemNameList.remove(itemName);
			mItemCount = mItemNameList.size();
			if (mItemCurrent > removedIndex || mItemCurrent >= mItemCount) {
				mItemCurrent = Math.max(mItemCurrent - 1, 0);
			}
			if (mItemLast > removedIndex || mItemLast >= mItemCount) {
				mItemLast = Math.max(mItemLast - 1, 0);
			}

			// With no Item records the name is still removed, but the method returns false.
			if (mItemObjList.size() == 0) {
				return false;
			}

			// Item index fields above the removed one shift down by one to match the name list.
			for (Item other : mItemObjList) {
				if (other.index > removedIndex) {
					other.index--;
				}
			}

			Item item = null;
			for (int i = 0; i < mItemObjList.size(); i++) {
				item = mItemObjList.get(i);
				if (item.name.equals(itemName)) {
					if (mItemObjList.remove(i) != null) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @see 根据输入的itemName，定位最终固定半圆处的item，
	 * 
	 * @param itemName
	 */
	public void setMode(String itemName) {

		// Selects by name; unknown, null and empty names are ignored. Clearing the flag makes the
		// next draw start a new movement from the last target, and a redraw is requested only if
		// the index changed.
		if (null == itemName || itemName.equals(""))
			return;
		if (mItemNameList.contains(itemName)) {
			mItemLast = mItemCurrent;
			int index = mItemNameList.indexOf(itemName);
			mItemCurrent = index == -1 ? mItemLast : index;
			mItemAnimationStart = false;

			if (mItemLast != mItemCurrent) {
				invalidate();
			}
		}
	}

	/**
	 * 
	 * @see 允许/禁止ScrollView上下左右滑动
	 * 
	 * @param enable
	 */
	public void setEnable(boolean enable) {
		// Gates both touch listeners; while it is false, swipes and taps are ignored.
		mEnable = enable;
	}

	/**
	 * 
	 * @see 设置字体大小
	 * 
	 * @param textSize
	 */
	public void setTextSize(int textSize) {
		// Only the paints change; distances and the view size derived from the text size in
		// initParameters keep their values from construction.
		mTextSize = textSize;
		mCurrentItemPaint.setTextSize(textSize);
		mOtherItemPaint.setTextSize(textSize);
	}

	private OnScrollModeListener scrollModeListener;

	public void setOnScrollModeListener(OnScrollModeListener listener) {
		scrollModeListener = listener;
	}

	/**
	 * Receives the previous and the new item name; on a swipe held at either end the two can be
	 * equal.
	 */
	public interface OnScrollModeListener {
		void onScroll(String origin, String changed);
	}

	/**
	 * Looks an entry up by its index field, since list order changes every frame; an index outside
	 * the name list yields null.
	 */
	private Item getItem(int indexInput) {
		if ((indexInput < 0) || (indexInput >= mItemNameList.size())) {
			return null;
		}
		Item item = null;

		for (int i = 0; i < mItemObjList.size(); i++) {
			item = mItemObjList.get(i);
			if (item.index == indexInput) {
				return item;
			}
		}
		return item;
	}

	/**
	 * Detaches the entry so the caller can change it and add it again at the end.
	 */
	private Item removeItem(int indexInput) {
		Item item = getItem(indexInput);
		if (item != null) {
			if (mItemObjList.contains(item)) {
				mItemObjList.remove(item);
			}
		}
		return item;
	}

	/**
	 * Sets the tap flag through the same remove-and-add step, so this entry also moves to the end
	 * of the list.
	 */
	private void setItemEnable(int indexInput, boolean value) {
		Item item = removeItem(indexInput);
		if (item != null) {
			item.enable = value;
			mItemObjList.add(item);
		}
	}

}
