/*
 * Maps each source model to its lowercase type string and back. Lookup compares strings exactly,
 * so matching is case-sensitive.
 */
package io.macaw.eclipse.plugin.utils;

import java.util.ArrayList;
import java.util.List;

public enum SourceModel {

    JSON("json"),
    YANG("yang");
    
    private final String type;
    
    private SourceModel(String type) {
        this.type = type;
    }
    
    public String getType() {
        return type;
    }
    
    /**
     * Types come back in declaration order, here json then yang.
     */
    public static List<String> getAllTypes() {
        List<String> types = new ArrayList<>();
        for(SourceModel type : values()) {
            types.add(type.getType());
        }
        return types;
    }
    
    /**
     * An exact match is needed: "json" gives JSON, while "JSON" or null gives null.
     */
    public static SourceModel getFromType(String type) {
        for(SourceModel model : values()) {
            if(model.getType().equals(type)) {
                return model;
            }
        }
        
        return null;
    }
}
