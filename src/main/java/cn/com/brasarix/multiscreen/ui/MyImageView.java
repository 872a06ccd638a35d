/*
 * Keeps the shown image as two matrices: a fit matrix rebuilt from the drawable and view size, and
 * a zoom matrix changed only by zoomTo and reset by setImageBitmap. updateMatrix multiplies them
 * into the image matrix whenever either part changes. It skips the work until the view has a size
 * and a drawable, and onLayout then runs it again.
 */
package cn.com.brasarix.multiscreen.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted and centred in the view (scale 1) and can zoom it about
 * the view's centre through the image matrix, between getMiniZoom() and getMaxZoom().
 */
public class MyImageView extends ImageView {
	/** Zoom of the fitted image. */
	private static final float MIN_ZOOM = 1.0f;
	/** Largest zoom, relative to the fitted image. */
	private static final float MAX_ZOOM = 3.0f;

	/** Fits the drawable into the view. */
	private final Matrix mBaseMatrix = new Matrix();
	/** The zoom on top of the fit. */
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Fit followed by zoom, handed to setImageMatrix.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale so it does not allocate.
	 */
	private final float[] mMatrixValues = new float[9];

	public MyImageView(Context context) {
		super(context);
		// The MATRIX scale type makes ImageView draw with setImageMatrix instead of its own
		// fitting.
		setScaleType(ScaleType.MATRIX);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * A new image starts fitted (zoom 1).
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mSuppMatrix.reset();
		updateMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateMatrix();
	}

	/**
	 * Current zoom: 1 when the image is fitted to the view.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// mSuppMatrix only ever gets uniform postScale calls, so its x scale is the zoom.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public float getMiniZoom() {
		return MIN_ZOOM;
	}

	public float getMaxZoom() {
		return MAX_ZOOM;
	}

	/**
	 * Zooms to scale (kept within getMiniZoom() .. getMaxZoom()) about the view's centre.
	 */
	public void zoomTo(float scale) {
		scale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
		// Example: at zoom 1, zoomTo(2) posts a factor of 2; a later zoomTo(5) is limited to 3 and
		// posts 3 / 2 = 1.5.
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, getWidth() / 2f, getHeight() / 2f);
		updateMatrix();
	}

	/**
	 * Rebuilds the fit for the current view size and drawable, and applies fit and zoom.
	 */
	private void updateMatrix() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		mDisplayMatrix.set(mBaseMatrix);
		// postConcat applies the zoom after the fit, in view coordinates, so zoomTo's view-centre
		// pivot holds.
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}
}
