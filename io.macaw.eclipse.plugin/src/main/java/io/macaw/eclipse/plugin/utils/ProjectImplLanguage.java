/*
 * Lists the languages a project can be implemented in, each with a display name, a value used in
 * configuration and an Eclipse bundle id.
 */
package io.macaw.eclipse.plugin.utils;

public enum ProjectImplLanguage {
    JAVA("Java", "java", "org.eclipse.jdt"),
    PYTHON("Python", "python", "org.python.pydev"),
    NODEJS("Node.js", "nodejs", "org.nodeclipse.ui");
    
    private final String language;
    private final String value;
    private final String bundle;

    private ProjectImplLanguage(String language, String value, String bundle) {
        this.language = language;
        this.value = value;
        this.bundle = bundle;
    }

    public String getBundle() {
        return bundle;
    }

    public String getLanguage() {
        return language;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return language;
    }

    /**
     * Exact match on the value, so "nodejs" gives NODEJS, and unknown or null input gives null.
     */
    public static ProjectImplLanguage fromValue(String value) {
        for(ProjectImplLanguage implLang : values()) {
            if (implLang.getValue().equals(value)) {
                return implLang;
            }
        }
        return null;
    }
}
