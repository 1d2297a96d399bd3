/*
 * Android text helpers for a TextView: build text metrics params, set spacing from the view's top
 * to its first baseline and from its last baseline to its bottom, and wrap or unwrap an ActionMode
 * callback. Each method either delegates to a platform or androidx call on newer API levels or
 * works the result out from the view's paint, padding and text settings. The methods share no
 * state.
 */
package app.core;

import android.graphics.Paint;
import android.icu.text.DecimalFormatSymbols;
import android.os.Build;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.widget.TextView;

import textlayout.TextMetricsParams;

public abstract class TextLayoutCompat {

    public static TextMetricsParams createTextParams(androidx.appcompat.widget.AppCompatTextView textView) {
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 28 the params come from Api28Impl.getTextMetricsParams; below it they are built by hand from the view's
        // settings.
        if (sdkInt >= 28) {
            return new TextMetricsParams(androidx.core.widget.TextViewCompat.Api28Impl.getTextMetricsParams(textView));
        }
        // The paint is copied so the params do not share the view's live paint object.
        TextPaint textPaint = new TextPaint(textView.getPaint());
        // Default when no other rule applies, and the result for text direction 6 (first strong
        // LTR).
        TextDirectionHeuristic textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = textView.getBreakStrategy();
        int hyphenationFrequency = textView.getHyphenationFrequency();
        // Password fields are always laid out left to right.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            textDirectionHeuristic = TextDirectionHeuristics.LTR;
        } else if (sdkInt >= 28 && (textView.getInputType() & 15) == 3) {
            // Number input follows the direction of the locale's digits
            byte digitDirectionality = Character.getDirectionality(androidx.core.widget.TextViewCompat.Api28Impl.getDigitStrings(
                    DecimalFormatSymbols.getInstance(textView.getTextLocale()))[0].codePointAt(0));
            textDirectionHeuristic = digitDirectionality != 1 && digitDirectionality != 2
                    ? TextDirectionHeuristics.LTR : TextDirectionHeuristics.RTL;
        } else {
            // Layout direction 1 is right to left.
            boolean isRtlLayout = textView.getLayoutDirection() == 1;
            // Text direction constants: 2 any-RTL, 3 LTR, 4 RTL, 5 locale, 6 first-strong LTR, 7
            // first-strong RTL; anything else, such as 1 (first strong), follows the layout
            // direction.
            switch (textView.getTextDirection()) {
                case 2:
                    textDirectionHeuristic = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case 3:
                    textDirectionHeuristic = TextDirectionHeuristics.LTR;
                    break;
                case 4:
                    textDirectionHeuristic = TextDirectionHeuristics.RTL;
                    break;
                case 5:
                    textDirectionHeuristic = TextDirectionHeuristics.LOCALE;
                    break;
                case 6:
                    break;
                case 7:
                    textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    if (isRtlLayout) {
                        textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
            }
        }
        return new TextMetricsParams(textPaint, textDirectionHeuristic, breakStrategy, hyphenationFrequency);
    }

    /**
     * Makes the distance from the view's top to its first baseline equal height. Below API 28, top
     * padding becomes height plus the font's top (or ascent without font padding), which is
     * negative: height 40 with ascent -30 gives padding 10. If height does not exceed that
     * distance, padding is left as is; negative height throws.
     */
    public static void applyFirstLineTopSpacing(TextView textView, int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            androidx.core.widget.TextViewCompat.Api28Impl.setFirstBaselineToTopHeight(textView, height);
            return;
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int top = textView.getIncludeFontPadding() ? fontMetricsInt.top : fontMetricsInt.ascent;
        if (height > Math.abs(top)) {
            textView.setPadding(textView.getPaddingLeft(), height + top, textView.getPaddingRight(), textView.getPaddingBottom());
        }
    }

    /**
     * Same idea for the last baseline, on every API level: bottom padding becomes height minus the
     * descent (or bottom with font padding), so height 20 with descent 8 gives 12. Smaller heights
     * leave padding unchanged; negative height throws.
     */
    public static void applyLastLineBottomSpacing(TextView textView, int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int bottom = textView.getIncludeFontPadding() ? fontMetricsInt.bottom : fontMetricsInt.descent;
        if (height > Math.abs(bottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), height - bottom);
        }
    }

    /**
     * Returns the callback held in an OreoCallback on API 26 and later, and the argument itself
     * otherwise, null included.
     */
    public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback) {
        return (!(callback instanceof androidx.core.widget.TextViewCompat.OreoCallback) || Build.VERSION.SDK_INT < 26)
                ? callback : ((androidx.core.widget.TextViewCompat.OreoCallback) callback).mCallback;
    }

    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        // Wraps only on API 26 and 27; null and callbacks that are already OreoCallback come back
        // unchanged, so a callback is never wrapped twice.
        if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT > 27 || (callback instanceof androidx.core.widget.TextViewCompat.OreoCallback) || callback == null) {
            return callback;
        }
        return new androidx.core.widget.TextViewCompat.OreoCallback(callback, textView);
    }
}
