// Stand-in for the IntelliJ Platform: maps between a host's text and the injected text.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class LiteralTextEscaper<T extends PsiLanguageInjectionHost> {
    protected final T myHost;

    protected LiteralTextEscaper(T host) { myHost = host; }

    /** Appends the injected text of [rangeInsideHost] to [outChars]; false when it cannot be decoded. */
    public abstract boolean decode(TextRange rangeInsideHost, StringBuilder outChars);

    public abstract int getOffsetInHost(int offsetInDecoded, TextRange rangeInsideHost);

    public abstract boolean isOneLine();

    /** Text that is injected as it is: offsets map one to one. */
    public static <T extends PsiLanguageInjectionHost> LiteralTextEscaper<T> createSimple(T host, boolean isOneLine) {
        return new LiteralTextEscaper<>(host) {
            @Override public boolean decode(TextRange rangeInsideHost, StringBuilder outChars) {
                outChars.append(rangeInsideHost.substring(myHost.getText()));
                return true;
            }

            @Override public int getOffsetInHost(int offsetInDecoded, TextRange rangeInsideHost) {
                int offset = rangeInsideHost.getStartOffset() + offsetInDecoded;
                // Past the range's end this gives -1, where the platform's simple escaper clamps
                // to the end: for range (3,8), decoded offset 7 gives 10, which exceeds 8, so -1.
                return offset <= rangeInsideHost.getEndOffset() ? offset : -1;
            }

            @Override public boolean isOneLine() { return isOneLine; }
        };
    }
}
