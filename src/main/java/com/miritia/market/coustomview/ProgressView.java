/*
 * Draws a circular progress indicator: a grey disc, then a blue pie wedge from twelve o'clock
 * sweeping fArcNum degrees, then a lighter disc 3 px smaller on top, so only a 3 px ring of the
 * wedge shows. The diameter is the progress_view dimension times density, drawn from the view's
 * top-left corner. setProgress turns a value out of fMax into degrees, and because onDraw
 * schedules another draw, new values appear without the setter invalidating.
 */
package com.miritia.market.coustomview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.miritia.market.R;
import com.miritia.market.ctrl.Debugs;

public class ProgressView extends View
{
	private float fArcNum;
	private float fMax = 100;
	private float density = 1;
	private static DisplayMetrics dm;
	private float density1 = 0;

	public ProgressView(Context context)
	{
		super(context);

		dm = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		// Dimensions from resources are already in pixels, so the drawing scale keeps its default of 1.
		Debugs.e("35hwm", "ProgressView density=" + density);
	}

	public ProgressView(Context context, AttributeSet attrs)
	{
		// Views inflated from XML keep density at 1.
		super(context, attrs);
	}

	public float getDensity()
	{
		return density;
	}

	public void setDensity(float density)
	{
		this.density = density;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Paint paint = new Paint();

		paint.setColor(Color.parseColor("#cccccc"));
		paint.setAntiAlias(true);
		paint.setDither(true);
		canvas.drawCircle(getResources()
				.getDimension(R.dimen.progress_view) * density / 2, getResources()
				.getDimension(R.dimen.progress_view) * density / 2, getResources()
				.getDimension(R.dimen.progress_view) * density / 2, paint);

		paint.setColor(Color.parseColor("#00aaff"));
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, getResources()
				.getDimension(R.dimen.progress_view) * density, getResources()
				.getDimension(R.dimen.progress_view) * density);
		// A start angle of -90 is twelve o'clock, and useCenter true fills a pie slice rather than
		// a stroked arc.
		canvas.drawArc(rect, -90, fArcNum, true, paint);
		paint.setColor(Color.parseColor("#f5f5f5"));
		paint.setAntiAlias(true);
		paint.setDither(true);
		canvas.drawCircle(getResources()
				.getDimension(R.dimen.progress_view) * density / 2, getResources()
				.getDimension(R.dimen.progress_view) * density / 2, getResources()
				.getDimension(R.dimen.progress_view) * density / 2 - 3, paint);

		// Requesting another draw at the end of every frame keeps the view redrawing continuously.
		invalidate();

	}

	public void setProgress(float num)
	{
		// Example: 25 with fMax 100 gives 90 degrees, a quarter ring.
		fArcNum = num / fMax * 360;
	}

	public float getfArcNum()
	{
		return fArcNum;
	}

	public void setfArcNum(float fArcNum)
	{
		this.fArcNum = fArcNum;
	}

	public float getfMax()
	{
		return fMax;
	}

	public void setfMax(float fMax)
	{
		this.fMax = fMax;
	}
}
