package com.brirolia.melivideoshot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that sizes itself to its drawable's aspect ratio, optionally limited to a ratio
 * of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Set from bits of the scalability flags attribute; when both are set, the drawable is fitted
     * inside the available box.
     */
    private final boolean scaleWidth;
    private final boolean scaleHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the scalability flags scales by width, bit 2 by height.
        scaleWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_scalability, 0) & 1) == 1);
        scaleHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_scalability, 0) & 2) == 2);
        // NO_ID means no ratio ancestor, and onMeasure then never walks the view tree.
        ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        // Both ratios default to 1.0; if both stay 1.0, the ancestor is not consulted even when an
        // id is given.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    /**
     * Only ever shrinks or reshapes the size offered by the specs. The spec modes are not
     * consulted, only the sizes, so w and h are the spec sizes minus padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double w = (double)MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double h = (double)MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If we have a ratio parent and at least one ratio specified then calc the maximum width (w)
        // and height (h) based upon the ratio parent width and height and the specified ratios.
        if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up from the direct parent and stops at the first ancestor whose id matches. If
            // none matches, w and h keep their spec-derived values.
            View parent = (View)getParent();
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lP = parent.getLayoutParams();
                    if (lP != null) {
                        // Where the layout parameters give an absolute height or width use it, otherwise the
                        // measured one, and apply the ratio to it.
                        double maxWidth = ((lP.width > 0) ? lP.width : parent.getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double maxHeight = ((lP.height > 0) ? lP.height : parent.getMeasuredHeight()) * heightRatio - verticalPadding;
                        // A non-positive maximum, such as one from an unmeasured ancestor, is
                        // ignored rather than collapsing the view.
                        if (maxWidth > 0 && w > maxWidth) {
                            w = maxWidth;
                        }
                        if (maxHeight > 0 && h > maxHeight) {
                            h = maxHeight;
                        }
                    }
                    break;
                } else {
                    parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
                }
            }
        }

        Drawable image = getDrawable();
        if (image != null) {
            if (scaleWidth && scaleHeight) {
                double imageWidth = image.getIntrinsicWidth();
                double imageHeight = image.getIntrinsicHeight();
                //image has no intrinsic size then same as if no image.
                if (imageWidth > 0 && imageHeight > 0) {
                    // The smaller scale keeps the whole image inside the box. Example: box
                    // 300x300, image 600x400 gives scale 0.5 and a size of 300x200. Adding 0.5
                    // rounds on the later int cast. abs() keeps the scale non-negative when
                    // padding exceeds the spec size.
                    double scale = Math.min(Math.abs(w/imageWidth), Math.abs(h/imageHeight));
                    w = scale * imageWidth + 0.5;
                    h = scale * imageHeight + 0.5;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (scaleWidth) {
                double imageWidth = image.getIntrinsicWidth();
                //image has no intrinsic size
                if (imageWidth > 0) {
                    // Height follows the image's aspect ratio, the width spec is kept.
                    h = (w * image.getIntrinsicHeight()) / imageWidth + 0.5;
                    // Example: w 300, image 600x400 gives h = 200.5, truncated to 200, plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)h + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (scaleHeight) {
                double imageHeight = image.getIntrinsicHeight();
                //image has no intrinsic size then same as if no image.
                if (imageHeight > 0) {
                    // Width follows the image's aspect ratio, the height spec is kept.
                    w = (h * image.getIntrinsicWidth()) / imageHeight + 0.5;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Reached only from the both-axes branch; padding is added back so the specs cover the
            // full view.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)w + horizontalPadding, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)h + verticalPadding, MeasureSpec.EXACTLY);
        }

        // Reached with the original specs when there is no drawable.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
