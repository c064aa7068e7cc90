// Stand-in for the IntelliJ Platform: collects the highlighting annotators add, one builder per annotation.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;

public class AnnotationHolder {
    /** A finished annotation: where, how serious, styled how. */
    public record Annotation(HighlightSeverity severity, String message, TextRange range, TextAttributesKey textAttributes) {}

    private final List<Annotation> annotations = new ArrayList<>();

    public List<Annotation> getAnnotations() { return annotations; }

    /** An annotation with no message (it only styles the text). */
    public AnnotationBuilder newSilentAnnotation(HighlightSeverity severity) { return new AnnotationBuilder(severity, null); }

    public AnnotationBuilder newAnnotation(HighlightSeverity severity, String message) { return new AnnotationBuilder(severity, message); }

    public final class AnnotationBuilder {
        private final HighlightSeverity severity;
        private final String message;
        private TextRange range;
        private TextAttributesKey textAttributes;

        private AnnotationBuilder(HighlightSeverity severity, String message) {
            this.severity = severity;
            this.message = message;
        }

        public AnnotationBuilder range(TextRange range) {
            this.range = range;
            return this;
        }

        public AnnotationBuilder textAttributes(TextAttributesKey key) {
            this.textAttributes = key;
            return this;
        }

        public void create() {
            // The platform uses the annotated element's range when range() is not called; this
            // stub throws instead.
            if (range == null) throw new IllegalStateException("range() not called");
            annotations.add(new Annotation(severity, message, range, textAttributes));
        }
    }
}
