/*
 * Reads service metadata from a JSON document: the constructor parses the whole string once into
 * one object, and each getter returns one string field of its nested "service" object.
 */
package io.macaw.eclipse.plugin.input;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 *
 * JSON model information reader
 * 
 *
 */
class JsonInputReader implements IInputSourceReader {

    private JsonObject moduleObject;

    public JsonInputReader(final String jsonFileContents) throws FileNotFoundException {
        // Try-with-resources closes the reader after readObject; malformed JSON, or a top level
        // that is not an object, throws from here.
        try (JsonReader reader = Json.createReader(new StringReader(jsonFileContents))) {
            this.moduleObject = reader.readObject();
        }
    }

    @Override
    public String getModulePrefix() throws IOException {
        String modulePrefix = null;
        if (this.moduleObject != null) {
            // If "service" is absent, getJsonObject returns null and the chained call throws
            // NullPointerException; getString also throws when the field is missing or not a
            // string.
            modulePrefix = this.moduleObject.getJsonObject("service").getString("name");
        }
        return modulePrefix;
    }

    @Override
    public String getDescription() throws IOException {
        String description = null;
        if (this.moduleObject != null) {
            description = this.moduleObject.getJsonObject("service").getString("description");
        }
        return description;
    }

    @Override
    public String getVersion() throws IOException {
        String version = null;
        if (this.moduleObject != null) {
            version = this.moduleObject.getJsonObject("service").getString("version");
        }
        return version;
    }

    @Override
    public String getNamespace() throws IOException {
        String namespace = null;
        if (this.moduleObject != null) {
            namespace = this.moduleObject.getJsonObject("service").getString("namespace");
        }
        return namespace;
    }

}
