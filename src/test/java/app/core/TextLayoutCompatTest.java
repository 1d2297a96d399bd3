/*
 * Tests the helpers that turn a wanted first-baseline or last-baseline distance into view padding,
 * and the action-mode callback wrapper that is applied only on certain API levels. Tests change
 * the SDK level by writing the static field through reflection, and an after-hook puts back the
 * level captured at construction. Expected padding is computed from the view's own font metrics,
 * so the checks do not depend on a particular font.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Paint;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TextLayoutCompatTest {
    /**
     * Read before any test changes the field, so the after-hook can restore the runner's real
     * level.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final TextView view = new TextView(RuntimeEnvironment.getApplication());

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void firstBaselinePaddingBelowApi28() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        view.setPadding(0, 7, 0, 0);
        Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
        // The metric used for the top depends on includeFontPadding: top when it is on, ascent
        // when it is off.
        int top = view.getIncludeFontPadding() ? metrics.top : metrics.ascent;
        TextLayoutCompat.applyFirstLineTopSpacing(view, Math.abs(top));
        // A distance equal to the font's own top extent needs no extra space, so the existing
        // padding of 7 is kept.
        assertEquals(7, view.getPaddingTop());
        TextLayoutCompat.applyFirstLineTopSpacing(view, Math.abs(top) + 10);
        // With top = -20, for example, a distance of 30 gives 30 - 20 = 10, replacing the old
        // padding.
        assertEquals(Math.abs(top) + 10 + top, view.getPaddingTop());
        assertThrows(IllegalArgumentException.class, () -> TextLayoutCompat.applyFirstLineTopSpacing(view, -1));
    }

    @Test
    public void lastBaselinePadding() {
        view.setPadding(0, 0, 0, 7);
        Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
        // bottom and descent are positive, so the padding needed is the wanted distance minus that
        // value.
        int bottom = view.getIncludeFontPadding() ? metrics.bottom : metrics.descent;
        TextLayoutCompat.applyLastLineBottomSpacing(view, Math.abs(bottom));
        assertEquals(7, view.getPaddingBottom());
        TextLayoutCompat.applyLastLineBottomSpacing(view, Math.abs(bottom) + 12);
        // For example, with bottom = 5, a distance of 17 gives 12.
        assertEquals(Math.abs(bottom) + 12 - bottom, view.getPaddingBottom());
        assertThrows(IllegalArgumentException.class, () -> TextLayoutCompat.applyLastLineBottomSpacing(view, -1));
    }

    @Test
    public void actionModeWrapOnlyOnApi26To27AndOnce() {
        ActionMode.Callback callback = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        };
        // At the runner's default level the callback comes back unchanged.
        assertSame(callback, TextLayoutCompat.wrapActionModeCallback(callback, view));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ActionMode.Callback wrapped = TextLayoutCompat.wrapActionModeCallback(callback, view);
        assertNotSame(callback, wrapped);
        // Passing an already wrapped callback returns it as it is, so it is never wrapped twice.
        assertSame(wrapped, TextLayoutCompat.wrapActionModeCallback(wrapped, view));
        assertSame(callback, TextLayoutCompat.unwrapActionModeCallback(wrapped));
        // Level 25 lies below the range, so no wrapping takes place.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        assertSame(callback, TextLayoutCompat.wrapActionModeCallback(callback, view));
    }
}
