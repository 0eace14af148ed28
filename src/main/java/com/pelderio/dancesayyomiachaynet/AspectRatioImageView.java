/*
 * Sizes an ImageView from its drawable's intrinsic proportions. The constructor reads two mode
 * bits, two ratios and an optional ancestor id from styled attributes once. onMeasure then
 * subtracts padding from the offered space, optionally caps that space by the ancestor's size
 * scaled by the ratios, and picks a sizing mode or falls back to ImageView's own measuring.
 */
package com.pelderio.dancesayyomiachaynet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final double widthRatio;
    private final double heightRatio;
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * Holds -1 when no reference ancestor is set, which disables the cap in onMeasure.
     */
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 is a bit set: bit 1 enables width-driven sizing and bit 2 height-driven
        // sizing, so a value of 3 enables both.
        useWidthRatio = (typedArray.getInt(0, 0) & 1) == 1;
        useHeightRatio = (typedArray.getInt(0, 0) & 2) == 2;
        referenceViewId = typedArray.getResourceId(2, -1);
        // Both ratios default to 1.0, and when both stay 1.0 the ancestor cap is skipped entirely.
        widthRatio = typedArray.getFloat(3, 1.0f);
        heightRatio = typedArray.getFloat(1, 1.0f);
        // Every attribute is read into fields before recycling, since the TypedArray must not be
        // used afterwards.
        typedArray.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // This can go negative when padding exceeds the offered size.
        double viewMaxWidthNoPadding = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double viewMaxHeightNoPadding = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // if a referenced view is set and the aspect ratio is adjusted then check that this view
        // is not being exceeded
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parents until one has the reference id; the break stops at the nearest
            // match.
            ViewParent P = getParent();
            while (P != null) {
                View V = (View) P;
                if (V.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = V.getLayoutParams();
                    if (lp != null) {
                        // A fixed positive layout width wins over the measured width. For example,
                        // lp.width 400, widthRatio 0.5 and hPadding 20 give a cap of 180.
                        double refViewMaxWidth = (lp.width > 0) ? lp.width : V.getMeasuredWidth();
                        refViewMaxWidth = (refViewMaxWidth * widthRatio) - hPadding;

                        double refViewMaxHeight = (lp.height > 0) ? lp.height : V.getMeasuredHeight();
                        refViewMaxHeight = (refViewMaxHeight * heightRatio) - vPadding;

                        // The cap only shrinks the space, and only when it is positive.
                        if (refViewMaxWidth > 0 && viewMaxWidthNoPadding > refViewMaxWidth) {
                            viewMaxWidthNoPadding = refViewMaxWidth;
                        }
                        if (refViewMaxHeight > 0 && viewMaxHeightNoPadding > refViewMaxHeight) {
                            viewMaxHeightNoPadding = refViewMaxHeight;
                        }
                    }
                    break;
                }
                P = V.getParent();
            }
        }

        // try to update the view's dimensions so that it maintains the image width to height ratio
        Drawable d = getDrawable();
        if (d != null) {
            int w, h;
            double targetWidth;
            double targetHeight;

            // With both bits set, the image is scaled to fit inside the box. A 200x100 drawable in
            // a 300x300 box gives factors 1.5 and 3, takes 1.5 and measures 300x150 plus padding;
            // the +0.5 rounds to the nearest pixel.
            if (useWidthRatio && useHeightRatio) {

                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();

                // Drawables without intrinsic size, such as plain colours, report -1, so this
                // falls back to default measuring.
                if (originalWidth > 0.0 && originalHeight > 0.0) {
                    double widthAdj = Math.abs(viewMaxWidthNoPadding / originalWidth);
                    double heightAdj = Math.abs(viewMaxHeightNoPadding / originalHeight);
                    double zoomFactor = Math.min(widthAdj, heightAdj);

                    h = (int) (originalHeight * zoomFactor + 0.5) + vPadding;
                    w = (int) (originalWidth * zoomFactor + 0.5) + hPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {

                targetWidth = d.getIntrinsicWidth();

                if (targetWidth > 0.0) {
                    targetHeight = d.getIntrinsicHeight();
                    // Height follows the available width, while the width spec passes through
                    // unchanged. For example, a width of 300 and a 200x100 drawable give h = 150 +
                    // vPadding.
                    h = (int) (viewMaxWidthNoPadding * targetHeight / targetWidth + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {

                targetHeight = d.getIntrinsicHeight();

                if (targetHeight > 0.0) {
                    targetWidth = d.getIntrinsicWidth();
                    // This mirrors the width case, deriving the width from the available height.
                    w = (int) (viewMaxHeightNoPadding * targetWidth / targetHeight + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
