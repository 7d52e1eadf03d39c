/*
 * Robolectric tests of custom views and startup settings. They measure AspectRatioImageView's
 * sizing from its scalability, ratioParent and ratio attributes, using exact specs and a 600x400
 * (3:2) drawable. They also check that the main recycler drops its adapter when removed from its
 * parent, and that Glide takes its decode format from the app's module. Each AspectRatioImageView
 * test builds its view through image() and reads sizes through measure().
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    /** An AspectRatioImageView holding a 600x400 image, from the given attribute pairs. */
    private static AspectRatioImageView image(String... attrs)
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Attrs come as name/value pairs, each name resolved as an attr of the app's package; an
        // odd count throws on attrs[i + 1].
        for (int i = 0; i < attrs.length; i += 2)
            builder.addAttribute(activity.getResources().getIdentifier(attrs[i], "attr", activity.getPackageName()), attrs[i + 1]);
        AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int height)
    {
        // Both specs are EXACTLY, so any size other than the one offered comes from the view's own
        // onMeasure.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewFollowsItsScalabilityFlags()
    {
        // Traced with the 3:2 image: with no flags the offered size stays; width gives height
        // 300*400/600 = 200; height gives width 200*600/400 = 300; with both the image fits inside
        // the box, 300x300 to 300x200 and 150x300 to 150x100.
        assertEquals("300x300", measure(image(), 300, 300));
        assertEquals("300x200", measure(image("scalability", "width"), 300, 1000));
        assertEquals("300x200", measure(image("scalability", "height"), 1000, 200));
        assertEquals("300x200", measure(image("scalability", "width|height"), 300, 300));
        assertEquals("150x100", measure(image("scalability", "width|height"), 150, 300));
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsRatioParent()
    {
        // The ratios apply to the ancestor with id android:id/custom, found above the direct
        // LinearLayout parent, not to the parent itself.
        AspectRatioImageView view = image("scalability", "width|height", "ratioParent", "@android:id/custom",
                "widthRatio", "0.5", "heightRatio", "0.25");
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(android.R.id.custom);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 400));
        LinearLayout parent = new LinearLayout(view.getContext());
        ancestor.addView(parent);
        parent.addView(view);
        // The box is at most 400x100 of the ancestor's 800x400
        assertEquals("150x100", measure(view, 1000, 1000));

        // An ancestor's measured size stands in for a size not given in its layout parameters
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // The ancestor measured at 1200x800 gives a box of 600x200, and the 3:2 image fits it at
        // 300x200.
        measure(ancestor, 1200, 800);
        assertEquals("300x200", measure(view, 1000, 1000));

        // With no such ancestor in the window the offered size is kept
        ancestor.setId(View.NO_ID);
        ((Activity) view.getContext()).setContentView(ancestor);
        // Without the id no ratio box applies, so the 900 width is kept and the image fits it as
        // 900x600 inside the offered 1000 height.
        assertEquals("900x600", measure(view, 900, 1000));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenLeavingTheWindow()
    {
        Activity screen = AppStart.open(Audio226415.class, null).get();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing the recycler from its parent detaches it from the window, and the adapter is
        // gone afterwards.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideStartsWithTheModulesDecodeFormat() throws Exception
    {
        // Clears Glide's singleton so Glide.get builds a new one and reads the app's module again.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field of Glide, read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
