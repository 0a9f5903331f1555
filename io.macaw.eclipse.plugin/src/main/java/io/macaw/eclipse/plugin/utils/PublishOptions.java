/*
 * Describes the options a user can set when publishing, each with a display name, help text,
 * whether it is required, the Java type of its value and the command-line flag it becomes.
 */
package io.macaw.eclipse.plugin.utils;

import java.util.ArrayList;
import java.util.List;

public enum PublishOptions {
    TAG("Tag name", "Tag name for the container", true, String.class, "--tag");
    
    private final String displayName;
    private final String helpMessage;
    private final boolean mandatory;
    private final String commandOption;
    private final String typeClassName;

    private PublishOptions(String displayName, String helpMessage, boolean mandatory, Class typeClass, String commandOption) {
        this.displayName = displayName;
        this.helpMessage = helpMessage;
        this.mandatory = mandatory;
        // Only the class name is kept, for example java.lang.String for TAG.
        this.typeClassName = typeClass.getName();
        this.commandOption = commandOption;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHelpMessage() {
        return helpMessage;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public String getCommandOption() {
        return commandOption;
    }

    public String getTypeClassName() {
        return typeClassName;
    }

    public static List<String> getAllOptionNames() {
        List<String> optionNames = new ArrayList<>();
        for (PublishOptions option : values()) {
            optionNames.add(option.displayName);
        }
        return optionNames;
    }

    /**
     * Maps a display name to its flag, so "Tag name" gives --tag; an unknown or null name gives
     * null.
     */
    public static String getCommandLineNameForOption(String name) {
        for (PublishOptions option : values()) {
            if (option.displayName.equals(name)) {
                return option.commandOption;
            }
        }
        return null;
    }
}
