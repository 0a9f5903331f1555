/*
 * Pairs each publish property key with a label and a Java type, and turns a key back into its
 * option by scanning the constants in declaration order. The enum only records the type; nothing
 * here parses or checks values against it.
 */
package io.macaw.eclipse.plugin.utils;

import java.util.List;
import java.util.Map;

/**
 * Maps property keys to display labels and value types. The mdr, docker and build prefixes match
 * the groups MacawPublishFileReader sorts properties into.
 */
public enum RegistryOptions {
    MDR_REPO_NAME("mdr.repo.name", "Repository Name", String.class),
    MDR_ENDPOINT("mdr.endpoint", "Endpoint URL", String.class),
    MDR_TOKEN("mdr.token", "Token", String.class),
    MDR_TAG_LABELS_ALLOWED("mdr.tag.label.allowed", "Allowed Tag Labels", Map.class),
    MDR_TAG_LABEL_DEFAULT("mdr.tag.label.default", "Tag Label", List.class),
    /**
     * The labels Host, Username and Password recur across the docker and build server groups, so a
     * display name alone does not identify an option.
     */
    DOCKER_HOST("docker.registry.host", "Host", String.class),
    DOCKER_PORT("docker.registry.port", "Port",  Integer.class),
    DOCKER_USERNAME("docker.registry.username", "Username", String.class),
    DOCKER_PASSWORD("docker.registry.password", "Password", String.class),
    DOCKER_EMAIL("docker.registry.email", "Email", String.class),
    /**
     * Every other build server key extends build.server, but the lookup needs an exact match, so
     * build.server.user resolves to BUILDSERVER_USERNAME and never to BUILDSERVER_HOST.
     */
    BUILDSERVER_HOST("build.server", "Host", String.class),
    BUILDSERVER_USERNAME("build.server.user", "Username", String.class),
    BUILDSERVER_USER_KEYPASSPHRASE("build.server.user.key.passphrase", "Passphrase", String.class),
    BUILDSERVER_USER_KEYFILE("build.server.user.key.file", "Key File", String.class),
    BUILDSERVER_USER_PASSWORD("build.server.user.password", "Password", String.class);

    private final String propertyKey;
    private final String displayName;
    private final Class typeClass;

    private RegistryOptions(String propertyKey, String displayName, Class typeClass) {
        this.propertyKey = propertyKey;
        this.displayName = displayName;
        this.typeClass = typeClass;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Class getTypeClass() {
        return typeClass;
    }

    /**
     * Exact key match. Returns null when no option uses the key.
     */
    public static RegistryOptions getFromPropertyKey(String key) {
        // A null key returns null, because equals on a non-null key with a null argument is false.
        for (RegistryOptions option : values()) {
            if (option.getPropertyKey().equals(key)) {
                return option;
            }
        }
        return null;
    }
}
