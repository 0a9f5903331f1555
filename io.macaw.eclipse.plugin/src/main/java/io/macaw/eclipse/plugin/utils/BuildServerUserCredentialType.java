/*
 * Lists the two ways a build server user can authenticate, each paired with the string used for it
 * in text form, and converts between the enum and those strings.
 */
package io.macaw.eclipse.plugin.utils;

import java.util.ArrayList;
import java.util.List;

public enum BuildServerUserCredentialType {
    KEY_FILE("key-file"),
    PASSWORD("password");

    private final String type;

    private BuildServerUserCredentialType(String type) {
        this.type = type;
    }

    public String getType() { 
        return type;
    }

    public static List<String> getAllTypes() {
        List<String> types = new ArrayList<>();
        for(BuildServerUserCredentialType type : values()) {
            types.add(type.getType());
        }
        return types;
    }

    /**
     * Matches exactly and case-sensitively, so "password" gives PASSWORD while "Password" or null
     * gives null.
     */
    public static BuildServerUserCredentialType getFromType(String type) {
        for (BuildServerUserCredentialType credentialType : values()) {
            if (credentialType.getType().equals(type)) {
                return credentialType;
            }
        }
        return null;
    }

}
