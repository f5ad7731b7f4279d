/*
 * Draws a circular slider: a background ring over the range from startAngle to endAngle, a
 * progress arc up to the thumb, the thumb itself and the numeric value in the middle. Positions
 * are kept as degrees clockwise from the top (valueAngle) and as canvas radians (angle), and the
 * shown value is computed from the degrees. Attributes read at construction set the range,
 * maximum, colors and initial value. onMeasure fixes the radius and places the thumb, which onDraw
 * and the touch test need. Dragging the thumb converts the atan2 of the touch point to degrees and
 * to a value; the wrapped and sweepBack flags pin the value at the maximum or at zero when the
 * drag crosses the top, and the listener hears each step.
 */
package com.syravo.android.ble;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syravo.android.R;

public class HoloCircleSeekBar extends View {

	private static final int QUADRANT_2_LOWER_LIMIT = 90;
	private static final int QUADRANT_4_UPPER_LIMIT = 360;

	private static final int DEFAULT_THUMB_SIZE = 8;
	private static final int DEFAULT_MAX_VALUE = 100;
	private static final int DEFAULT_FONT_SIZE = 25;
	private static final int DEFAULT_START_VALUE = 0;
	private static final int DEFAULT_START_ANGLE = 270;
	private static final int DEFAULT_END_ANGLE = 360;
	private static final int DEFAULT_STROKE_WIDTH = 16;
	private OnChangeListener listener;
	/**
	 * The x of the previous touch event, relative to the center; the move logic compares it with
	 * the current x to tell which way a drag crosses the top.
	 */
	private float previousX;

	// Objects used for drawing in onDraw
	private float[] thumbPosition;
	private RectF arcBounds = new RectF();
	private RectF thumbBounds = new RectF();
	// Center of the SeekBar
	private float centerOffset;
	/**
	 * Thumb position in canvas radians, where degreesToRadians adds 270 degrees so that 0 points
	 * at the top. It is the only value saved with the instance state.
	 */
	private float angle;

	/**
	 * Degree reading of the previous move event, clockwise from the top; it starts at endAngle and
	 * is compared with the new reading to detect crossings.
	 */
	private int lastValue = 0;
	private float radius;
	private float thumbRadius;
	private boolean touched = false;
	private int maxValue = DEFAULT_MAX_VALUE;
	private int initialValue = -1;
	/**
	 * Set when a drag passes the end of the range; while it is set, the thumb stays at endAngle -
	 * 1 and the value at maxValue.
	 */
	private boolean wrapped = false;
	/**
	 * Set when a drag goes back past the start; while it is set, the thumb stays at startAngle and
	 * the value at 0.
	 */
	private boolean sweepBack = false;
	/**
	 * Thumb angle in degrees clockwise from the top; onDraw sweeps the progress arc to it, and the
	 * text value is computed from it.
	 */
	private int valueAngle = DEFAULT_END_ANGLE;
	private int startAngle = DEFAULT_START_ANGLE;
	private int endAngle = DEFAULT_END_ANGLE;
	private int strokeWidth;
	private int backgroundColor;
	private int progressColor;
	private int thumbColor;
	private int outlineColor;
	private int textColor;
	private int textSize;

	private Paint backgroundPaint, arcPaint, thumbPaint, thumbOutlinePaint;
	private SweepGradient sweepGradient;

	private String text;
	private boolean showText = true;

	private Rect textBounds = new Rect();
	private Paint textPaint;

	// Interface for callbacks when the progress changes
	public interface OnChangeListener {
		/**
		 * Notification that the progress level has changed.
		 * 
		 * @param seekBar
		 *            The SeekBar whose progress has changed
		 * @param progress
		 *            The current progress level. (The default value for max is 100.)
		 * @param fromUser
		 *            True if the progress change was initiated by the user.
		 */
		public void onProgressChanged(HoloCircleSeekBar seekBar, int progress, boolean fromUser);

		/**
		 * Notification that the user has started a touch gesture.
		 * 
		 * @param seekBar
		 *            The SeekBar in which the touch gesture began
		 */
		public void onStartTrackingTouch(HoloCircleSeekBar seekBar);

		/**
		 * Notification that the user has finished a touch gesture.
		 * 
		 * @param seekBar
		 *            The SeekBar in which the touch gesture began
		 */
		public void onStopTrackingTouch(HoloCircleSeekBar seekBar);
	}

	public HoloCircleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize(attrs, 0);
	}

	private double valueToAngle(int value) {
		// Maps a value to degrees plus 90: with maxValue 100, value 25 gives 360 / 4 + 90 = 180.
		// Zero and any value at or above maxValue give 90.
		if (value == 0 || value >= maxValue) {
			return QUADRANT_2_LOWER_LIMIT;
		} else {
			return (QUADRANT_4_UPPER_LIMIT / ((double) maxValue / value)) + QUADRANT_2_LOWER_LIMIT;
		}
	}

	private int angleToValue(float angle) {
		// Scales a degree reading within the range to a value: with start 0, end 360 and max 100,
		// angle 90 gives 360 / 90 = 4, then 100 / 4 = 25. At startAngle the float division gives
		// infinity, and the value is 0.
		float angleRange = endAngle - startAngle;
		float angleInRange = angle - startAngle;
		float percentage = (angleRange / angleInRange);
		return (int) (maxValue / percentage);
	}

	// Call this after updating the "angle" field to update other variables
	private void updateThumbPosition() {
		thumbPosition = getThumbPosition(angle);
	}

	// Attempt to read in the attributes in XML, otherwise default values are used
	private void readAttributes(TypedArray a) {
		strokeWidth = a.getInteger(R.styleable.HoloCircleSeekBar_wheel_size, DEFAULT_STROKE_WIDTH);

		thumbRadius = a.getDimension(R.styleable.HoloCircleSeekBar_pointer_size, DEFAULT_THUMB_SIZE);
		maxValue = a.getInteger(R.styleable.HoloCircleSeekBar_max, DEFAULT_MAX_VALUE);

		String backgroundColorString = a.getString(R.styleable.HoloCircleSeekBar_wheel_background_color);
		String progressColorString = a.getString(R.styleable.HoloCircleSeekBar_wheel_progress_color);
		String thumbColorString = a.getString(R.styleable.HoloCircleSeekBar_pointer_color);
		String outlineColorString = a.getString(R.styleable.HoloCircleSeekBar_pointer_halo_color);
		String textColorString = a.getString(R.styleable.HoloCircleSeekBar_text_color);
		textSize = a.getDimensionPixelSize(R.styleable.HoloCircleSeekBar_text_size, DEFAULT_FONT_SIZE);
		initialValue = a.getInteger(R.styleable.HoloCircleSeekBar_init_position, DEFAULT_START_VALUE);
		// The start angle defaults to 0 here, replacing the field's initial 270.
		startAngle = a.getInteger(R.styleable.HoloCircleSeekBar_start_angle, 0);
		endAngle = a.getInteger(R.styleable.HoloCircleSeekBar_end_angle, DEFAULT_END_ANGLE);
		showText = a.getBoolean(R.styleable.HoloCircleSeekBar_show_text, true);

		lastValue = endAngle;

		if (initialValue < startAngle) {
			initialValue = radiansToValue(startAngle);
		}

		// Each color falls back when its attribute is missing or Color.parseColor rejects it; the
		// halo color falls back to dark gray when missing but to cyan when unparsable.
		if (backgroundColorString != null) {
			try {
				backgroundColor = Color.parseColor(backgroundColorString);
			} catch (IllegalArgumentException e) {
				backgroundColor = Color.DKGRAY;
			}
		} else {
			backgroundColor = Color.DKGRAY;
		}

		if (progressColorString != null) {
			try {
				progressColor = Color.parseColor(progressColorString);
			} catch (IllegalArgumentException e) {
				progressColor = Color.CYAN;
			}
		} else {
			progressColor = Color.CYAN;
		}

		if (thumbColorString != null) {
			try {
				thumbColor = Color.parseColor(thumbColorString);
			} catch (IllegalArgumentException e) {
				thumbColor = Color.CYAN;
			}
		} else {
			thumbColor = Color.CYAN;
		}

		if (outlineColorString != null) {
			try {
				outlineColor = Color.parseColor(outlineColorString);
			} catch (IllegalArgumentException e) {
				outlineColor = Color.CYAN;
			}
		} else {
			outlineColor = Color.DKGRAY;
		}

		if (textColorString != null) {
			try {
				textColor = Color.parseColor(textColorString);
			} catch (IllegalArgumentException e) {
				textColor = Color.CYAN;
			}
		} else {
			textColor = Color.CYAN;
		}

	}

	private void initialize(AttributeSet attrs, int defStyle) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HoloCircleSeekBar, defStyle,
				0);

		readAttributes(a);

		// The TypedArray is recycled once readAttributes, its only reader, has finished.
		a.recycle();

		// ARC
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setShader(sweepGradient);
		arcPaint.setColor(progressColor);
		arcPaint.setStyle(Style.STROKE);
		arcPaint.setStrokeWidth(strokeWidth);

		// THUMB OUTLINE
		thumbOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbOutlinePaint.setColor(outlineColor);
		thumbOutlinePaint.setStrokeWidth(thumbRadius + 10);

		// TEXT
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setColor(textColor);
		textPaint.setStyle(Style.FILL_AND_STROKE);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTextSize(textSize);

		// THUMB
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint.setStrokeWidth(thumbRadius);
		thumbPaint.setColor(thumbColor);

		// BACKGROUND
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Style.STROKE);
		backgroundPaint.setStrokeWidth(strokeWidth);

		// Move to where the initial value dictates
		valueAngle = (int) valueToAngle(initialValue) - 90;
		valueAngle = (valueAngle > endAngle) ? endAngle : valueAngle;
		angle = degreesToRadians((valueAngle > endAngle) ? endAngle : valueAngle);
		setTextFromAngle(angleToValue(valueAngle));
		// thumbPosition is not set here; onMeasure computes it once the radius is known.
		invalidate();
	}

	private boolean isNearThumb(float x, float y) {
		// The absolute coordinates of the touch and of the thumb must differ by less than 15
		// pixels on each axis.
		int r = 15;
		return (Math.abs(Math.abs(x) - Math.abs(thumbPosition[0])) < r && Math.abs(Math.abs(y)
				- Math.abs(thumbPosition[1])) < r);
	}

	private float degreesToRadians(int value) {
		// Converts degrees clockwise from the top to canvas radians: 0 becomes 270 degrees (3π/2,
		// the top, since y grows downward) and 90 becomes 2π (the right).
		return (float) ((value + 270) * 2 * Math.PI / 360);
	}

	private int radiansToValue(float angle) {
		float angleRange = endAngle - startAngle;
		float percentage = angleRange / angle;
		return (int) (maxValue / percentage);
	}

	// will also produce angles between 360 and 270 which are handled elsewhere
	private int radiansToDegrees(float angle) {
		// atan2 gives -π to π; a negative fraction of a turn is moved into 0 to 1, then shifted so
		// that the top reads 0. A touch straight above the center gives -π/2, fraction 0.75, 270 -
		// 270 = 0; straight left gives π, 0.5, -90 + 360 = 270.
		float value = (float) (angle / (2 * Math.PI));
		value = value < 0 ? value + 1 : value;
		int val = (int) (value * 360 - 270);
		val = val >= 0 ? val : val + 360;
		return val;
	}

	private float[] getThumbPosition(float angle) {
		// Polar to x and y relative to the center, on the circle whose radius onMeasure sets.
		return new float[] { (float) (radius * Math.cos(angle)), (float) (radius * Math.sin(angle)) };
	}

	private void setTextFromAngle(int angle) {
		text = String.valueOf(angle);
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getValue() {
		// text holds an integer string from initialize onward, because setTextFromAngle takes only
		// ints.
		return Integer.valueOf(text);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing is centered, matching arcBounds and thumbPosition, which are both relative to
		// the center.
		canvas.translate(centerOffset, centerOffset);

		// The +270 matches the offset in degreesToRadians, so arcs start at the top.
		// The whole track in the background color, then the covered part in the progress color.
		canvas.drawArc(arcBounds, startAngle + 270, endAngle - startAngle, false, backgroundPaint);
		// The progress sweep is valueAngle - startAngle, capped at the whole range.
		canvas.drawArc(arcBounds, startAngle + 270, (valueAngle > endAngle) ? endAngle - startAngle : valueAngle -
				startAngle, false, arcPaint);
		canvas.drawCircle(thumbPosition[0], thumbPosition[1], thumbRadius, thumbOutlinePaint);

		// The thumb is drawn smaller than its outline circle, leaving a ring: a thumbRadius of 8
		// gives an inner radius of about 6.7.
		canvas.drawCircle(thumbPosition[0], thumbPosition[1], (float) (thumbRadius / 1.2), thumbPaint);

		

		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		if (showText) {
			// The text is centered horizontally by its measured width, and the baseline sits half
			// the text height below the center.
			canvas.drawText(text, arcBounds.centerX() - textPaint.measureText(text) / 2,
					arcBounds.centerY() + textBounds.height() / 2, textPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = getSuggestedMinimumWidth();
		int desiredHeight = getSuggestedMinimumHeight();
		int height = getDefaultSize(desiredHeight, heightMeasureSpec);
		int width = getDefaultSize(desiredWidth, widthMeasureSpec);

		final int min = Math.min(width, height);
		// The view is square, sized by its smaller side: 400 by 300 gives 300, centerOffset 150
		// and, with thumbRadius 8, a radius of 142, so the thumb stays inside.
		setMeasuredDimension(min, min);

		centerOffset = min * 0.5f;
		radius = centerOffset - thumbRadius;
		arcBounds.set(-radius, -radius, radius, radius);

		thumbBounds.set(-radius / 2f, -radius / 2f, radius / 2f, radius / 2f);
		// The thumb is placed again because its position depends on the radius.
		updateThumbPosition();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		// The super state is nested under parent; only angle is stored, and valueAngle and the
		// text are rebuilt from it using the current maxValue.
		super.onRestoreInstanceState(bundle.getParcelable("parent"));
		angle = bundle.getFloat("angle");

		valueAngle = radiansToDegrees(angle);
		setTextFromAngle(angleToValue(valueAngle));
		updateThumbPosition();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable("parent", parcelable);
		bundle.putFloat("angle", angle);
		return bundle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are made relative to the center, as atan2 and thumbPosition expect.
		float x = event.getX() - centerOffset;
		float y = event.getY() - centerOffset;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new gesture clears the pins left by the previous one.
			wrapped = false;
			sweepBack = false;
			// Only a touch on the thumb moves it; a tap elsewhere leaves angle, which is saved, alone.
			if (isNearThumb(x, y)) {
				angle = (float) Math.atan2(y, x);
				touched = true;
				valueAngle = radiansToDegrees(angle);

				// A touch beyond the range is held at endAngle and marks the drag as wrapped,
				// leaving the text unchanged.
				if (valueAngle > endAngle) {
					valueAngle = endAngle;
					wrapped = true;
				}

				if (!wrapped) {
					setTextFromAngle(angleToValue(valueAngle));
					updateThumbPosition();
					invalidate();
				}

				if (listener != null) {
					listener.onStartTrackingTouch(this);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touched) {
				/* Get the new angle for the current touch point */
				angle = (float) Math.atan2(y, x);
				int currentValue = radiansToDegrees(angle);

				// A clockwise crossing of the top, where the reading drops from above 60 to below
				// 60 while x grows, as in 350 to 10, pins the value at max.
				if (lastValue > currentValue && currentValue < 60 && (x > previousX) && lastValue > 60) {
					if (!wrapped && !sweepBack) {
						wrapped = true;
					}
				} else if (lastValue >= startAngle && lastValue <= 90 && currentValue <= 359 && currentValue >= 270
						&& x < previousX) {
					// This branch is reached when the reading jumps from between start and 90 to
					// between 270 and 359 while x shrinks, as in 20 to 340; that counterclockwise
					// crossing of the top pins the value at 0.
					if (!sweepBack && !wrapped) {
						sweepBack = true;
					}
				} else if (currentValue >= endAngle && !sweepBack && lastValue < currentValue) {
					// The branches are tried in order and only the first match runs; this one pins
					// at max when the reading rises to endAngle.
					wrapped = true;
				} else if (currentValue < endAngle && wrapped && lastValue > endAngle) {
					// The pin is released when the reading falls back under endAngle from above
					// it.
					wrapped = false;
				} else if (currentValue < startAngle && lastValue > currentValue && !wrapped) {
					sweepBack = true;
				} else if (sweepBack && lastValue < currentValue && currentValue > startAngle && currentValue < endAngle) {
					// The pin is released when the reading rises back inside the range.
					sweepBack = false;
				}

				if (wrapped) {
					// With endAngle 360, the thumb rests at 359 degrees while the text shows
					// maxValue.
					valueAngle = endAngle - 1;
					setTextFromAngle(maxValue);
					angle = degreesToRadians(valueAngle);
				} else if (sweepBack) {
					valueAngle = startAngle;
					angle = degreesToRadians(valueAngle);
					setTextFromAngle(0);
				} else {
					valueAngle = radiansToDegrees(angle);
					setTextFromAngle(angleToValue(valueAngle));
				}
				updateThumbPosition();
				invalidate();

				if (listener != null) {
					// The listener is told on every move, pinned or not, with the value parsed
					// from the text.
					listener.onProgressChanged(this, Integer.parseInt(text), true);
				}
				// Stored after the checks, so the next move compares against this reading.
				lastValue = currentValue;
			}
			break;
		case MotionEvent.ACTION_UP:
			touched = false;

			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		}

		// Keep the parent from intercepting move events
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}

		// Updated on every action, so a down event sets the reference x for the first move.
		previousX = x;

		// Returning true keeps the move and up events of this gesture coming, even when the down
		// event missed the thumb.
		return true;
	}

	public void setInitPosition(int initPosAngle) {
		initialValue = initPosAngle;
		// The argument is used both as the shown value and as a degree position clockwise from the
		// top.
		setTextFromAngle(initialValue);

		angle = degreesToRadians(initialValue);
		valueAngle = radiansToDegrees(angle);

		updateThumbPosition();
		invalidate();
	}

	public void setMax(int max) {
		maxValue = max;
		// Only the text changes and the thumb keeps its angle: with valueAngle 90, a new max of
		// 200 shows 200 / (360 / 90) = 50.
		setTextFromAngle(angleToValue(valueAngle));
		updateThumbPosition();
		invalidate();
	}

	public void setOnSeekBarChangeListener(OnChangeListener l) {
		listener = l;
	}

	public void setValue(float value) {
		// 0 and maxValue go straight to the range ends; the text is then computed from valueAngle,
		// so max gives angleToValue(endAngle) = maxValue.
		if (value == 0) {
			valueAngle = startAngle;
		} else if (value == maxValue) {
			valueAngle = endAngle;
		} else {
			double angle = ((double) (value / maxValue) * QUADRANT_4_UPPER_LIMIT);
			valueAngle = (int) degreesToRadians(radiansToDegrees((float) angle)) + 1;
		}

		angle = degreesToRadians(valueAngle);
		setTextFromAngle(angleToValue(valueAngle));
		updateThumbPosition();
		invalidate();
	}
}
