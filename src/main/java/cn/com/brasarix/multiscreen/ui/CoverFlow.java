/*
 * Gallery subclass that gives each child a 3D matrix on every draw through Android's static
 * transformation hook. The turn and depth follow the child's distance from the gallery centre.
 */
package cn.com.brasarix.multiscreen.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery with a cover-flow look: the centred item is shown flat and full size, items to the
 * sides are turned about the Y axis and pushed back, the more the further they are from the
 * centre.
 */
public class CoverFlow extends Gallery {
	/** Turn of an item one item width or more off centre, in degrees. */
	private static final float MAX_ROTATION_ANGLE = 50;
	/** Push back (camera Z) of an item one item width or more off centre. */
	private static final float MAX_DEPTH = 120;

	/**
	 * Shared by all children. save and restore keep each child's transform from adding to the
	 * previous one.
	 */
	private Camera mCamera = new Camera();

	public CoverFlow(Context context) {
		super(context);
		// Without this, Gallery never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = child.getWidth();

		// How far the child is from the centre, in child widths, limited to -1 .. 1
		float offset = childWidth == 0 ? 0 : (float) (center - childCenter) / childWidth;
		offset = Math.max(-1f, Math.min(1f, offset));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0f, 0f, MAX_DEPTH * Math.abs(offset));
		mCamera.rotateY(MAX_ROTATION_ANGLE * offset);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// turn about the child's own centre
		matrix.preTranslate(-childWidth / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(childWidth / 2f, child.getHeight() / 2f);

		// From Android 4.1 the static transformation is kept until the child is invalidated.
		child.invalidate();
		// true tells the gallery to apply t when drawing the child.
		return true;
	}
}
