// Stand-in for AndroidX Core's TextViewCompat: its API 28 platform calls and its action-mode callback wrapper.
package androidx.core.widget;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public final class TextViewCompat {
    public static final class Api28Impl {
        public static PrecomputedText.Params getTextMetricsParams(TextView textView) {
            return textView.getTextMetricsParams();
        }

        public static String[] getDigitStrings(DecimalFormatSymbols symbols) {
            return symbols.getDigitStrings();
        }

        public static void setFirstBaselineToTopHeight(TextView textView, int firstBaselineToTopHeight) {
            textView.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
        }
    }

    public static final class OreoCallback implements ActionMode.Callback {
        public final ActionMode.Callback mCallback;

        /**
         * The text view is dropped, and onPrepareActionMode only delegates, whereas AndroidX's
         * OreoCallback keeps the view to rebuild the menu's process-text items first.
         */
        public OreoCallback(ActionMode.Callback callback, TextView textView) {
            this.mCallback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return mCallback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mCallback.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mCallback.onDestroyActionMode(mode);
        }
    }
}
