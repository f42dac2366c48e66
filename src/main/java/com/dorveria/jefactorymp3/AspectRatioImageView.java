/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio. The constructor reads
 * the adjust bit flags, an optional ancestor id and two scale factors from XML once. onMeasure
 * first works out the space available inside the padding and, if asked, shrinks it to a scaled
 * share of that ancestor's size. It then derives the free dimension from the drawable's intrinsic
 * width and height and hands exact specs to ImageView. If there is no drawable or its intrinsic
 * size is not positive, it measures as a plain ImageView.
 */
package com.dorveria.jefactorymp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView conforms itself to correct sizes based on @drawable dimensions.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * The aspectAdjust attribute is a bit flag: bit 1 sets adjustHeight and bit 2 sets adjustWidth, so the value
	 * 3 sets both and the drawable must fit inside both bounds.
	 */
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	/**
	 * Id of the ancestor whose size, times the scale factors, caps the space available to the
	 * image.
	 */
	private final int parentViewId;
	/**
	 * Read by onMeasure only when parentViewId is set and at least one scale differs from 1, so
	 * the ancestor lookup is skipped when both scales are 1.
	 */
	private final double scaleWidth;
	private final double scaleHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The attribute defaults to 0, so with no aspectAdjust neither flag is set and onMeasure
		// falls through to ImageView's own measuring.
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);
		// View.NO_ID means no ancestor is consulted for bounds.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);
		scaleWidth = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthScale, 1.0f);
		scaleHeight = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightScale, 1.0f);

		// Every read above has to finish before recycling, because a recycled TypedArray must not
		// be used again.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Padding is taken out here and added back when the exact specs are built, so these bounds
        // describe the drawable area only.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (parentViewId != View.NO_ID && (scaleWidth != 1 || scaleHeight != 1)) {
			View view;
			ViewGroup.LayoutParams lp;
			double newMaxWidth, newMaxHeight;
			ViewParent parent = getParent();
			// Walks up the parent chain and stops at the first ancestor with a matching id; if
			// none matches, the spec-derived bounds stay as they are.
			while (parent != null) {
				view = (View) parent;
				if (view.getId() == parentViewId) {
					lp = view.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured width is used instead. For example,
						// lp.width 400, scaleWidth 0.5 and padding 20 give 180.
						newMaxWidth = scaleWidth * (lp.width > 0 ? lp.width : view.getMeasuredWidth()) - paddingWidth;
						if (lp.height > 0) {
							newMaxHeight = scaleHeight * lp.height - paddingHeight;
						} else {
							newMaxHeight = scaleHeight * view.getMeasuredHeight() - paddingHeight;
						}
						// Bounds only ever shrink, and a non-positive result (padding larger than
						// the scaled size) is ignored.
						if (newMaxWidth > 0 && maxWidth > newMaxWidth) {
							maxWidth = newMaxWidth;
						}
						if (newMaxHeight > 0 && maxHeight > newMaxHeight) {
							maxHeight = newMaxHeight;
						}
					}
					break;
				}
				parent = view.getParent();
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			double autoWidthScale;

			if (adjustHeight && adjustWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// Calculate auto scale factor that will give largest size fitting within maxWidth x maxHeight
					autoWidthScale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back so the view's size includes it.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((0.5 + w * autoWidthScale) + paddingWidth), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((0.5 + h * autoWidthScale) + paddingHeight), MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustHeight) {
                double w = d.getIntrinsicWidth();
				if (w > 0) {
					// The width spec passes through unchanged and the height follows the ratio: a
					// 400x300 drawable with maxWidth 200 gets a height of 150 plus padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * d.getIntrinsicHeight() / w) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustWidth) {
                double h = d.getIntrinsicHeight();
				if (h > 0) {
					// Mirrors the height case: the width is maxHeight times the drawable's
					// width-to-height ratio, and the height spec is left as given.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d.getIntrinsicWidth() / h) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}

		// Reached when there is no drawable, no adjust flag is set, or the intrinsic size needed
		// for the ratio is not positive.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
