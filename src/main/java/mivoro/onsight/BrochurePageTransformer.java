/*
 * Animates ViewPager pages so the page coming in from the right fades in, grows and slides out
 * from under the current page, while pages to the left are left untouched.
 */
package mivoro.onsight;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class BrochurePageTransformer implements ViewPager.PageTransformer
{
    private final float scalingStart;

    public BrochurePageTransformer(final float fraction)
    {
        // With 0.7, scalingStart is 0.3, so an incoming page starts at 70% size.
        scalingStart = 1 - fraction;
    }

    @Override
    public void transformPage(final View page, final float position)
    {
        // position = -1 : 'page' is to the left
        // position = 0 : 'page' is the front page
        // position = 1 : 'page' is to the right

        if (position < 0)
        {
            // do nothing
        }
        else
        {
            final int pageWidth = page.getWidth();
            final float scaleFactor = 1 - scalingStart * position;
            final float alphaFactor = 1 - position;
            // use translation to make the 2nd fragment always appear from the left
            page.setAlpha(alphaFactor);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            // Example: at position 0.5 the scale is 0.85, alpha 0.5 and translationX minus half a
            // width. At position 1 the page is shifted a full width left, onto the current page,
            // at 70% size and alpha 0.
            page.setTranslationX(pageWidth * alphaFactor - pageWidth);
        }
    }
}
