/*
 * Holds four text-measuring settings in final fields. They are either read from a platform
 * PrecomputedText.Params or passed in one by one, and both constructors fill the same fields.
 */
package textlayout;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

/** The settings text is measured with: paint, direction, break strategy, hyphenation. */
public final class TextMetricsParams {
    public final TextPaint textPaint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;

    /**
     * PrecomputedText.Params exists only from API level 28, so this constructor can only be used
     * on those devices.
     */
    public TextMetricsParams(PrecomputedText.Params params) {
        this.textPaint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    /**
     * Stores the given values without any checks, for callers that have no Params object.
     */
    public TextMetricsParams(TextPaint textPaint, TextDirectionHeuristic textDirection, int breakStrategy,
            int hyphenationFrequency) {
        this.textPaint = textPaint;
        this.textDirection = textDirection;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }
}
