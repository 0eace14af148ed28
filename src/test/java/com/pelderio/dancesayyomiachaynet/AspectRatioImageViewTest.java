/*
 * Checks how AspectRatioImageView sizes a 40x20 drawable, a 2:1 ratio, under each value of its
 * aspectFit attribute. Every case measures a new view with a width of exactly 200 and a height of
 * at most 200.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Measures a 40x20 image in a 200x200 box with the given {@code aspectFit}; returns {width, height}. */
    private static int[] measure(String fit) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // With null, no aspectFit attribute is set, so the view uses its default.
        if (fit != null) {
            attrs.addAttribute(R.attr.aspectFit, fit);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(40);
        image.setIntrinsicHeight(20);
        view.setImageDrawable(image);
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void eachFitFlagKeepsTheImageRatioOnItsSide() {
        // "width" keeps the width at 200 and derives the height as 200 × 20 / 40 = 100. "height"
        // takes the height of 200 and derives the width as 200 × 40 / 20 = 400, which is the value
        // this case expects.
        assertEquals(100, measure("width")[1]);
        assertEquals(400, measure("height")[0]);
        // With both flags the result matches "width": 200 by 100.
        int[] both = measure("width|height");
        assertEquals(200, both[0]);
        assertEquals(100, both[1]);
        // Without the attribute, the width stays at the exact 200 and the height is the drawable's
        // own 20.
        int[] none = measure(null);
        assertEquals(200, none[0]);
        assertEquals(20, none[1]);
    }
}
