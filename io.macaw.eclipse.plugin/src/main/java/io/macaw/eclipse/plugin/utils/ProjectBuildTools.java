/*
 * Lists the supported project build tools, each with a display name and a value used in
 * configuration, and converts from either form back to the constant.
 */
package io.macaw.eclipse.plugin.utils;

import java.util.ArrayList;
import java.util.List;

public enum ProjectBuildTools {
    ANT("Ant", "plain-ant");
    
    private final String tool;
    private final String value;
    private ProjectBuildTools(String tool, String value) {
        this.tool = tool;
        this.value = value;
    }
    
    public String getTool() {
        return tool;
    }
    
    public static List<String> getAllTypes() {
        List<String> types = new ArrayList<>();
        for(ProjectBuildTools type : values()) {
            types.add(type.getTool());
        }
        return types;
    }

    public String getValue() {
        return value;
    }

    /**
     * Both lookups match exactly and return null when nothing matches, including for null input;
     * fromValue("plain-ant") and fromType("Ant") both give ANT.
     */
    public static ProjectBuildTools fromValue(String value) {
        for(ProjectBuildTools buildTool : values()) {
            if (buildTool.getValue().equals(value)) {
                return buildTool;
            }
        }
        return null;
    }

    public static ProjectBuildTools fromType(String type) {
        for(ProjectBuildTools buildTool : values()) {
            if (buildTool.getTool().equals(type)) {
                return buildTool;
            }
        }
        return null;
    }
    
}
