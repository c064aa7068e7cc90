// Stand-in for the IntelliJ Platform: base of hand-written lexers.
package com.intellij.lexer;

public abstract class LexerBase extends Lexer {
}
