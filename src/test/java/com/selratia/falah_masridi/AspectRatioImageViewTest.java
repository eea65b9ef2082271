/*
 * Checks how AspectRatioImageView measures itself. Each view gets a 200 by 100 bitmap, a 2:1
 * ratio, and its attributes from a Robolectric attribute set, so every expected size follows from
 * that ratio and the measure specs passed in.
 */
package com.selratia.falah_masridi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String flags) {
        return view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build());
    }

    private static AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // The 2:1 bitmap is what both tests' expected heights are derived from.
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void sizesItselfByTheDrawablesRatio() {
        // Width given: the height follows the drawable's 2:1 ratio.
        AspectRatioImageView byWidth = view("matchWidth");
        // The width is exactly 300, so the height is 300 / 2 = 150, well under the 1000 limit.
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // Both: the drawable fits inside both limits.
        AspectRatioImageView both = view("matchWidth|matchHeight");
        // Matching the 1000 width would need a height of 500, over the 100 limit, so the height
        // takes 100 and the width becomes 100 × 2 = 200.
        both.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aParentIdThatNoAncestorHasLeavesTheLimitsAlone() {
        // The walk up from a view in a window ends at the window's root, whose parent is no View.
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectFlags, "matchWidth").addAttribute(R.attr.parentId, "@android:id/text1")
            .addAttribute(R.attr.widthRatio, "0.5").build());
        // A real activity window is needed so that the walk up for parentId has an end, the
        // window's root.
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(view, new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.getWindow().getDecorView().measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 150 is 300 / 2: the width stayed at the layout params' 300, so the 0.5 widthRatio tied
        // to the unmatched parentId did not change it.
        assertEquals(150, view.getMeasuredHeight());
    }
}
