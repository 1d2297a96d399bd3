/*
 * Holds loaded emoji metadata, the span factory and the settings object that emoji replacement in
 * text works from.
 */
package app.processing;

import app.metadata.LoadResult;
import app.util.shared.SpanFactory;

/** Replaces emoji in text using loaded metadata. */
public final class MetadataProcessor {
    public final LoadResult metadata;
    public final SpanFactory spanFactory;
    public final Object settings;

    public MetadataProcessor(LoadResult metadata, SpanFactory spanFactory, Object settings) {
        this.metadata = metadata;
        this.spanFactory = spanFactory;
        this.settings = settings;
    }
}
