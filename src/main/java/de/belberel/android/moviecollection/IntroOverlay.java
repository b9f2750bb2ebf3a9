package de.belberel.android.moviecollection;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The first-run guidance over the main screen. Step 1 asks to swipe to the tiles, step 2 to swipe
 * back, step 3 to open the drawer, step 4 (drawer open) to pick a list; opening a list ends it.
 * Step 1000 points out how to fill an empty list. Step 0 shows nothing. The overlay lets every
 * touch through to the screen below it.
 */
public class IntroOverlay {

    private static final int EMPTY_LIST_STEP = 1000;

    private final Activity activity;
    private View overlay;
    private TextView textView;
    private int step = 0;

    public IntroOverlay(final Activity activity) {
        this.activity = activity;
    }

    public int getStep() {
        return step;
    }

    /**
     * Shows the given step; 0 or less hides the overlay.
     */
    public void setStep(final int step) {
        this.step = Math.max(0, step);
        final int text = textFor(this.step);
        if (text == 0) {
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
            return;
        }
        if (overlay == null) {
            final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            overlay = activity.getLayoutInflater().inflate(R.layout.intro_overlay, content, false);
            textView = (TextView) overlay.findViewById(R.id.intro_overlay_text);
            content.addView(overlay);
        }
        textView.setText(text);
        overlay.setAlpha(1f);
        overlay.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        setStep(0);
    }

    /**
     * Called when the pager settles on a page: the tiles (1) end step 1, the list (0) step 2.
     */
    public void advanceStep(final int position) {
        if (step == 1 && position == 1) {
            setStep(2);
        } else if (step == 2 && position == 0) {
            setStep(3);
        }
    }

    /**
     * The drawer has opened.
     */
    public void showStepFour() {
        if (step == 3) {
            setStep(4);
        }
    }

    /**
     * The drawer has closed without a list being opened.
     */
    public void backToStepThree() {
        if (step == 4) {
            setStep(3);
        }
    }

    /**
     * A list has been opened.
     */
    public void onStepFourDone() {
        if (step == 4) {
            dismiss();
        }
    }

    /**
     * Follows the drawer while it slides (offset 0 closed, 1 open): the hint to open it fades out
     * as it opens, the hint to pick a list as it closes.
     */
    public void transformPage(final View drawerView, final float slideOffset) {
        if (overlay != null && (step == 3 || step == 4)) {
            overlay.setAlpha(step == 3 ? 1f - slideOffset : slideOffset);
        }
    }

    private static int textFor(final int step) {
        switch (step) {
            case 1:
                return R.string.intro_overlay_step_1;
            case 2:
                return R.string.intro_overlay_step_2;
            case 3:
                return R.string.intro_overlay_step_3;
            case 4:
                return R.string.intro_overlay_step_4;
            case EMPTY_LIST_STEP:
                return R.string.intro_overlay_empty_list;
            default:
                return 0;
        }
    }
}
