// Stand-in for the IntelliJ Platform: a language, derived from a base language or not.
package com.intellij.lang;

public abstract class Language {
    private final Language baseLanguage;
    private final String id;

    protected Language(String id) { this(null, id); }

    /**
     * Only stores the fields; the platform's constructor also registers the ID and refuses a
     * duplicate.
     */
    protected Language(Language baseLanguage, String id) {
        this.baseLanguage = baseLanguage;
        this.id = id;
    }

    public String getID() { return id; }

    public Language getBaseLanguage() { return baseLanguage; }

    public boolean isCaseSensitive() { return false; }

    @Override public String toString() { return "Language: " + id; }
}
