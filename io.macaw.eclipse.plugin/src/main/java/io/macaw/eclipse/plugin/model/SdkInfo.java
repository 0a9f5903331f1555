/*
 * Reads and writes an SDK entry as JSON and shows it as "name [ Version: v ]". fromJson and toJson
 * both let the superclass handle its fields first, then handle version and location.
 */
package io.macaw.eclipse.plugin.model;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class SdkInfo extends AbstractDefaultSelectionModel {

	private String version;
	private String location;
	
	public static final String VERSION_UNKNOWN = "UNKNOWN";
	public static final String VERSION_BWCOMPAT = "0.9.0";
	
    public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}

    public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

    @Override
	public void fromJson(JsonObject jsonObject) {
		super.fromJson(jsonObject);
		// A missing version is read as an empty string rather than null. Location has no such
		// fallback, so getString fails when it is absent.
		this.setVersion(jsonObject.containsKey("version") ? 
				jsonObject.getString("version") : "");
		this.setLocation(jsonObject.getString("location"));
	}
	
	@Override
	public JsonObjectBuilder toJson() {
		// Adds to the superclass's builder, so one JSON object holds both the inherited fields and
		// these two.
		JsonObjectBuilder sdkObjectBuilder = super.toJson();
		sdkObjectBuilder.add("version", this.getVersion());
		sdkObjectBuilder.add("location", this.getLocation());
		return sdkObjectBuilder;		
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.getName())
			.append(" [ Version: ")
			.append(version)
			.append(" ]");		
		return builder.toString();
	}
}
