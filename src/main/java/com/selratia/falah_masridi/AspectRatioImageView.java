/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using flags and limits read once
 * from styled attributes in the constructor. In onMeasure the available content size is the
 * measure spec size minus padding, optionally capped by a fraction of a chosen ancestor's size. It
 * is then scaled to fit the drawable in one of three ways: both sides, width-driven, or
 * height-driven. Any case it cannot handle falls back to the plain ImageView measurement.
 */
package com.selratia.falah_masridi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView which will attempt to size itself to match the aspect ratio of the drawable it displays
 *
 */
public class AspectRatioImageView extends ImageView
{
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean matchWidth;
	private final boolean matchHeight;

	public AspectRatioImageView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attributeSet, int defaultStyle)
	{
		super(context, attributeSet, defaultStyle);
		// The attribute values are read by position within the styleable array, so the indices 0
		// to 3 must stay in step with that array's order.
		TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defaultStyle, 0);
		// Bit 0x1 of the attribute at index 0 enables width matching and bit 0x2 enables height
		// matching; a value of 3 sets both, and 0 leaves measuring to ImageView.
		matchWidth = (a.getInt(0, 0) & 0x1) == 0x1;
		matchHeight = (a.getInt(0, 0) & 0x2) == 0x2;
		// A value of -1 means no ancestor was configured, which skips the ancestor limit in
		// onMeasure.
		parentId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		double maxWidth = widthSize;

		double maxHeight = heightSize;

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		maxWidth -= paddingWidth;
		maxHeight -= paddingHeight;

		// Limit the available size to a fraction of the configured ancestor's size
		if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			View parent = getParent() instanceof View ? (View)getParent() : null;
			// Climbs the view tree until it finds the ancestor with the configured id; the walk
			// stops at the first non-View parent.
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null)
					{
						// A positive layout width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so those use the ancestor's last measured
						// width instead.
						double w = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
						w *= widthRatio;
						w -= paddingWidth;

						double h = lp.height > 0 ? lp.height * heightRatio : parent.getMeasuredHeight() * heightRatio;
						h -= paddingHeight;

						// The ancestor limit can only shrink the available size, never enlarge it.
						if ((w > 0.0) && (maxWidth > w))
							maxWidth = w;

						if ((h > 0.0) && (maxHeight > h))
							maxHeight = h;
					}
					break;
				}

				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (matchWidth && matchHeight)
			{
				double dw = drawable.getIntrinsicWidth();
				double dh = drawable.getIntrinsicHeight();

				if ((dw <= 0.0) || (dh <= 0.0))
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// The smaller scale factor keeps both sides inside the box; for a 300x400 box and
				// a 100x200 drawable, rv = min(3, 2) = 2, giving 200x400 plus padding.
				double rv = Math.min(Math.abs((maxWidth*1.0)/dw), Math.abs((maxHeight*1.0)/dh));
				super.onMeasure(	MeasureSpec.makeMeasureSpec((int)(rv*dw + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int)(rv*dh + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
			}
			else if (matchWidth)
			{
				double width = drawable.getIntrinsicWidth();
				if (width <= 0.0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				double height = drawable.getIntrinsicHeight();
				// The width spec passes through unchanged and the height follows the ratio; for a
				// 100x50 drawable and maxWidth 300, the height is 150 plus padding.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + (height*maxWidth)/width) + paddingHeight, MeasureSpec.EXACTLY));
			}
			else if (matchHeight)
			{
				double height = drawable.getIntrinsicHeight();
				if (height <= 0.0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				double width = drawable.getIntrinsicWidth();
				// This mirrors the width case: for a 50x100 drawable and maxHeight 300, the width
				// is 150 plus padding.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + (width*maxHeight)/height) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
