/*
 * Draws its image as a circle. Each image setter, and each constructor, calls updateBitmap, which
 * turns the current drawable into a bitmap and wraps it in a BitmapShader. onDraw scales and
 * centres that shader over the largest circle inside the padding, then draws the circle. Without a
 * bitmap it draws as a plain ImageView.
 */
package com.miritia.market.coustomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cut to a circle (avatars): the bitmap is scaled to fill the
 * largest circle that fits in the view and centred.
 */
public class RoundImageView extends ImageView {

	// not final: ImageView's constructor sets android:src before field initialisers have run
	private Paint mBitmapPaint;
	/**
	 * The matrix is reused on every draw. mBitmap and mShader are null when there is no drawable.
	 */
	private Matrix mShaderMatrix;
	private Bitmap mBitmap;
	private BitmapShader mShader;

	public RoundImageView(Context context) {
		super(context);
		// Builds the shader for any image set during the super constructor; updateBitmap also
		// creates the paint and matrix on first use.
		updateBitmap();
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateBitmap();
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateBitmap();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Every image setter re-reads the drawable, so the circle always shows the latest image.
		updateBitmap();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateBitmap();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateBitmap();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		updateBitmap();
	}

	private void updateBitmap() {
		if (mBitmapPaint == null) {
			mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			mShaderMatrix = new Matrix();
		}
		// A BitmapDrawable's bitmap is used directly. Any other drawable is rendered into a new
		// bitmap at its intrinsic size.
		mBitmap = toBitmap(getDrawable());
		mShader = mBitmap == null ? null
				: new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mBitmapPaint.setShader(mShader);
		invalidate();
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if (width <= 0 || height <= 0) {
			// colour drawables have no size of their own
			width = 2;
			height = 2;
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mShader == null) {
			super.onDraw(canvas);
			return;
		}
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn when the padding leaves no room.
		if (contentWidth <= 0 || contentHeight <= 0) {
			return;
		}
		float radius = Math.min(contentWidth, contentHeight) / 2f;
		float cx = getPaddingLeft() + contentWidth / 2f;
		float cy = getPaddingTop() + contentHeight / 2f;

		// centre-crop the bitmap into the circle's square
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		// The shorter side is scaled to the diameter. For example, a 200x100 bitmap in 80x80
		// content gives radius 40 and scale 0.8, so the bitmap becomes 160x80 and is shifted by
		// (cx-80, cy-40), showing its middle 80x80.
		float scale = (2 * radius) / Math.min(bw, bh);
		mShaderMatrix.reset();
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate(cx - bw * scale / 2f, cy - bh * scale / 2f);
		mShader.setLocalMatrix(mShaderMatrix);

		// The circle is filled with the shader. The view's corners outside it stay unpainted.
		canvas.drawCircle(cx, cy, radius, mBitmapPaint);
	}
}
