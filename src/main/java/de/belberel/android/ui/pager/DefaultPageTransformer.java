package de.belberel.android.ui.pager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The plain slide. It puts back the properties another transformer may have left on a page, so
 * switching to it from another one shows the pages as they are.
 */
public class DefaultPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(final View page, final float position) {
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
    }
}
