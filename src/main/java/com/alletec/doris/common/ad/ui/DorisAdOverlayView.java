/*
 * Lays out the ad overlay's views and keeps its skip countdown in step with the ad's progress. The
 * constructor adds three text corners and an icon, then starts hidden with no skip shown; show()
 * and hide() toggle visibility, gated by overlayEnabled. setSkipOffset stores the ad's duration
 * and skip offset, and updateAdsProgress later derives the time played from that stored duration.
 * So setSkipOffset must be called for each ad before its progress updates.
 */
package com.alletec.doris.common.ad.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alletec.doris.R;
import com.alletec.doris.common.ad.sdk.AdvertBreakClip;

import java.util.Locale;

/**
 * The overlay over the player during an ad break: "Ad x of y" with the time left, the skip
 * countdown, the ad-choices icon (a placeholder image) and a learn-more text. It shows only while
 * enabled.
 */
public class DorisAdOverlayView extends FrameLayout {
    private static final int TEXT_BACKGROUND = 0x99000000;
    private static final int SKIP_WAIT_COLOR = Color.LTGRAY;
    private static final int SKIP_READY_COLOR = Color.WHITE;
    private static final int SKIP_READY_BACKGROUND = 0xCC1565C0;

    private final TextView progressText;
    private final TextView learnMoreText;
    private final TextView skipText;
    private final ImageView adChoicesView;
    private boolean overlayEnabled;
    private long adDurationMs;
    /**
     * Stays -1 until setSkipOffset is called; a negative value keeps the skip text hidden.
     */
    private long skipOffsetMs = -1;

    public DorisAdOverlayView(Context context) {
        this(context, null);
    }

    public DorisAdOverlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        progressText = addText(Gravity.TOP | Gravity.START);
        learnMoreText = addText(Gravity.BOTTOM | Gravity.START);
        learnMoreText.setText("Learn more");
        skipText = addText(Gravity.BOTTOM | Gravity.END);
        adChoicesView = new ImageView(context);
        adChoicesView.setImageResource(R.drawable.doris_ad_choices);
        addView(adChoicesView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Starts with no icon, no learn-more text and no skip text, so nothing shows until an ad
        // supplies its values.
        setAdChoicesIcon(null);
        showLearnMoreText(false);
        // A duration of 0 with offset -1 fails the visibility check in updateSkip, hiding the skip
        // text.
        setSkipOffset(0, -1);
        // The overlay stays hidden until show() is called on an enabled overlay.
        setVisibility(GONE);
    }

    private TextView addText(int gravity) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(TEXT_BACKGROUND);
        text.setPadding(12, 6, 12, 6);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return text;
    }

    /** A disabled overlay stays hidden, even on show(). */
    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
        if (!enabled) {
            hide();
        }
    }


    public void show() {
        setVisibility(overlayEnabled ? VISIBLE : GONE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** A negative skip offset, or one not before the ad's end, means the ad can't be skipped. */
    public void setSkipOffset(long adDurationMs, long skipOffsetMs) {
        this.adDurationMs = adDurationMs;
        this.skipOffsetMs = skipOffsetMs;
        updateSkip(0L);
    }

    /** Null hides the icon. The icon's image isn't fetched: a placeholder stands in its place. */
    public void setAdChoicesIcon(@Nullable AdvertBreakClip.VastIcon icon) {
        adChoicesView.setVisibility(icon == null ? GONE : VISIBLE);
        adChoicesView.setContentDescription(icon == null ? null : icon.altText);
        if (icon != null) {
            // Any xPosition other than "left" (null included) lands at END, and any yPosition
            // other than "bottom" at TOP, so an icon with no positions sits top-end.
            int gravity = ("left".equalsIgnoreCase(icon.xPosition) ? Gravity.START : Gravity.END)
                    | ("bottom".equalsIgnoreCase(icon.yPosition) ? Gravity.BOTTOM : Gravity.TOP);
            ((LayoutParams) adChoicesView.getLayoutParams()).gravity = gravity;
            adChoicesView.requestLayout();
        }
    }

    public void showLearnMoreText(boolean show) {
        learnMoreText.setVisibility(show ? VISIBLE : GONE);
    }

    /** adIndex counts from 0. */
    public void updateAdsProgress(int adIndex, int adCount, long timeLeftMs) {
        progressText.setText(String.format(Locale.US, "Ad %d of %d \u00b7 %s", adIndex + 1, adCount, formatTime(timeLeftMs)));
        // Time played comes from the stored duration, e.g. duration 30000 and 22000 left give 8000
        // played; with offset 5000 the wait is -3000, showing "Skip ad".
        updateSkip(adDurationMs - timeLeftMs);
    }

    private void updateSkip(long playedMs) {
        // Shown only for an offset in [0, adDurationMs), e.g. offset 30000 on a 30000 ad stays
        // hidden.
        skipText.setVisibility(skipOffsetMs >= 0 && skipOffsetMs < adDurationMs ? VISIBLE : GONE);
        // E.g. offset 5000 with 3200 played leaves 1800, shown as "Skip in 0:02".
        long waitMs = skipOffsetMs - playedMs;
        skipText.setEnabled(waitMs <= 0);
        skipText.setText(waitMs > 0 ? "Skip in " + formatTime(waitMs) : "Skip ad");
        skipText.setTextColor(waitMs > 0 ? SKIP_WAIT_COLOR : SKIP_READY_COLOR);
        skipText.setBackgroundColor(waitMs > 0 ? TEXT_BACKGROUND : SKIP_READY_BACKGROUND);
    }

    /** Whole seconds rounded up, as m:ss. */
    private static String formatTime(long ms) {
        // Negative values clamp to 0, giving "0:00"; 61001 ms becomes (61001+999)/1000 = 62 s,
        // giving "1:02".
        long sec = (Math.max(0L, ms) + 999L) / 1000L;
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }
}
