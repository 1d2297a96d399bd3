// Stand-in for AndroidX Core's TextViewCompat platform calls (minified name h_2).
package androidx.core.widget;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.widget.TextView;

public final class h_2 {
    public static PrecomputedText.Params o(TextView textView) {
        return textView.getTextMetricsParams();
    }

    public static String[] e(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }

    public static void s(TextView textView, int firstBaselineToTopHeight) {
        textView.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
    }
}
