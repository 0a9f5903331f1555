/*
 * Base for named entries, one of which a list can mark as default, each holding a UUID, a name and
 * the default flag. fromJson and toJson map these three fields to and from a JSON object.
 * getDetails prints the name followed by whatever toJson yields, so a subclass that overrides
 * toJson changes that text too.
 */
package io.macaw.eclipse.plugin.model;

import java.io.IOException;
import java.io.StringWriter;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;

public abstract class AbstractDefaultSelectionModel {

	/**
	 * Each instance starts with a fresh random id, which setId or a stored "id" in fromJson
	 * replaces.
	 */
	protected UUID id = UUID.randomUUID();
	protected String name;
	protected boolean defaultSelection;

	public void setId(String id) {
		this.id = UUID.fromString(id);
	}

	public String getId() {
		return this.id.toString();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefaultSelection() {
		return this.defaultSelection;
	}

	public void setDefaultSelection(boolean defaultSelection) {
		this.defaultSelection = defaultSelection;
	}

	protected void fromJson(JsonObject jsonObject) {
		// An object without "id" keeps the current id, while "name" and "defaultSelection" must be
		// present.
		if (jsonObject.containsKey("id")) {
			this.id = UUID.fromString(jsonObject.getString("id"));
		}
		this.setName(jsonObject.getString("name"));
		this.setDefaultSelection(jsonObject.getBoolean("defaultSelection"));
	}

	protected JsonObjectBuilder toJson() {

		JsonObjectBuilder modelBuilder = Json.createObjectBuilder();

		if(this.id == null) {
			this.id = UUID.randomUUID();
		}
		modelBuilder.add("id", this.id.toString())
				.add("name", this.getName()).add("defaultSelection", this.isDefaultSelection());
		return modelBuilder;
	}

	public String getDetails() {
		StringBuilder detailsBuilder = new StringBuilder();
		detailsBuilder.append(this.name).append(" [ ");

		try (StringWriter jsonBuffer = new StringWriter();
				JsonWriter writer = Json.createWriter(jsonBuffer)) {
			writer.write(this.toJson().build());
			detailsBuilder.append(jsonBuffer.toString());
		} catch (IOException e1) {
		}

		detailsBuilder.append(" ]");
		return detailsBuilder.toString();

	}
}
