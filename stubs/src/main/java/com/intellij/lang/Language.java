// Stand-in for the IntelliJ Platform: a language, found again by its id.
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language {
    private static final Map<String, Language> BY_ID = new ConcurrentHashMap<>();

    private final Language baseLanguage;
    private final String id;

    protected Language(String id) { this(null, id); }

    protected Language(Language baseLanguage, String id) {
        this.baseLanguage = baseLanguage;
        this.id = id;
        BY_ID.putIfAbsent(id, this);
    }

    public String getID() { return id; }

    public Language getBaseLanguage() { return baseLanguage; }

    public String getDisplayName() { return id; }

    public boolean isCaseSensitive() { return false; }

    /** Whether this language is [other] or derives from it. */
    public boolean isKindOf(Language other) {
        for (Language l = this; l != null; l = l.baseLanguage) if (l == other) return true;
        return false;
    }

    public static Language findLanguageByID(String id) { return id == null ? null : BY_ID.get(id); }

    @Override public String toString() { return "Language: " + id; }
}
