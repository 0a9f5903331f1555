/*
 * Holds the settings of an MDR repository (name, endpoint URL, token and the allowed tag labels)
 * and moves them between two forms: a JSON object through fromJson and toJson, and a flat string
 * property map through setProperty and getPropertiesAsMap. In both forms the default label travels
 * as a separate name, while in memory it is a flag on a TagLabelInfo in the list. So the label
 * list has to be set before the default is applied. clone gives a copy whose labels can be changed
 * without touching the original.
 */
package io.macaw.eclipse.plugin.model;

import io.macaw.eclipse.plugin.utils.RegistryOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;

public class MdrInfo extends AbstractDefaultSelectionModel implements IPropertyHolder, Cloneable {

	private String endpointURL;
	private String token;
	private List<TagLabelInfo> allowedTagLabels = new ArrayList<>();
		
	public String getEndpointURL() {
		return endpointURL;
	}
	public void setEndpointURL(String endpointURL) {
		this.endpointURL = endpointURL;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public List<TagLabelInfo> getAllowedTagLabels() {
		return allowedTagLabels;
	}
	public void setAllowedTagLabels(List<TagLabelInfo> allowedTagLabels) {
		this.allowedTagLabels = allowedTagLabels;
	}

	@Override
	protected void fromJson(JsonObject jsonObject) {
		// Only repositoryName is optional; getString throws when any of the other keys is missing.
		this.name = jsonObject.containsKey("repositoryName") ? 
				jsonObject.getString("repositoryName") : null;		
		this.endpointURL = jsonObject.getString("endpointURL");
		this.token = jsonObject.getString("token");
		String defaultTagLabel = jsonObject.getString("tagLabelDefault");
		List<JsonString> allowedLabelObjects = jsonObject.getJsonArray("allowedTagLabels").getValuesAs(JsonString.class);
		
		List<TagLabelInfo> allowedLabels = new ArrayList<>();
		for (JsonString labelObject : allowedLabelObjects) {
			String labelName = labelObject.getString();
			TagLabelInfo tagLabel = new TagLabelInfo();
			tagLabel.setName(labelName);
			// Flags every label whose name equals tagLabelDefault: for labels dev and prod with
			// default prod, only prod is flagged, and a default that is not in the list flags
			// nothing.
			if (labelName.equals(defaultTagLabel)) {
				tagLabel.setDefaultSelection(true);
			}
			allowedLabels.add(tagLabel);			
		}
		this.allowedTagLabels = allowedLabels;
	}

	@Override
	protected JsonObjectBuilder toJson() {
		JsonObjectBuilder mdrBuilder = Json.createObjectBuilder();
		if (this.name != null && !this.name.isEmpty()) {
			mdrBuilder.add("repositoryName", this.name);
		}
		// JSON-P builders reject null values, so the endpoint URL and token must be set before
		// serializing.
		mdrBuilder.add("endpointURL", this.endpointURL)
			.add("token", this.token);
		
		JsonArrayBuilder tagsBuilder = Json.createArrayBuilder();
		// Stays empty when no label is flagged; if several are flagged, the last one in the list
		// is written.
		String defaultTagLabel = "";
		for (TagLabelInfo tagLabel : allowedTagLabels) {
			tagsBuilder.add(tagLabel.getName());
			if (tagLabel.isDefaultSelection()) {
				defaultTagLabel = tagLabel.getName();
			}
		}
		mdrBuilder.add("allowedTagLabels", tagsBuilder)
				.add("tagLabelDefault", defaultTagLabel);
		return mdrBuilder;
	}

	@Override
	public void setProperty(String key, String value) {
		RegistryOptions option = RegistryOptions.getFromPropertyKey(key);
		switch (option) {
		case MDR_REPO_NAME:
			this.setName(value);
			break;
		case MDR_ENDPOINT:
			this.setEndpointURL(value);
			break;
		case MDR_TOKEN:
			this.setToken(value);
			break;
		case MDR_TAG_LABELS_ALLOWED:
			List<TagLabelInfo> tagLabels = new ArrayList<>();
			// Each comma-separated piece becomes a label as it is, with no trimming, so "dev,
			// prod" yields dev and " prod"; the new labels carry no default flag.
			for (String tagLabel : value.split(",")) {
				TagLabelInfo label = new TagLabelInfo();
				label.setName(tagLabel);
				tagLabels.add(label);
			}
			this.setAllowedTagLabels(tagLabels);
			break;
		// Must follow MDR_TAG_LABELS_ALLOWED, since it only marks a label already in the list.
		// Earlier marks are cleared.
		case MDR_TAG_LABEL_DEFAULT:
			for (TagLabelInfo label : allowedTagLabels) {
				label.setDefaultSelection(label.getName().equals(value));
			}
			break;
		default:
			break;
		}		
	}

	@Override
	public Map<String, String> getPropertiesAsMap() {
		// Insertion order, so the default label is written after the labels it marks.
		Map<String, String> propMap = new LinkedHashMap<>();
		propMap.put(RegistryOptions.MDR_REPO_NAME.getPropertyKey(), this.name);
		propMap.put(RegistryOptions.MDR_ENDPOINT.getPropertyKey(), this.endpointURL);
		propMap.put(RegistryOptions.MDR_TOKEN.getPropertyKey(), this.token);
		propMap.put(RegistryOptions.MDR_TAG_LABELS_ALLOWED.getPropertyKey(), 
				getTagLabelsAsCommaSeparatedString());
		String defaultTagLabel = "";
		for (TagLabelInfo tagLabel : allowedTagLabels) {
			if (tagLabel.isDefaultSelection()) {
				defaultTagLabel = tagLabel.getName();
			}
		}
		propMap.put(RegistryOptions.MDR_TAG_LABEL_DEFAULT.getPropertyKey(), defaultTagLabel);
		return propMap;
	}
	
	private String getTagLabelsAsCommaSeparatedString() {
		StringBuilder builder = new StringBuilder();
		for (TagLabelInfo label : allowedTagLabels) {
			builder.append(label.getName()).append(",");
		}
		if (builder.length() > 0) {
			// Removes the trailing comma, so dev and prod give dev,prod. An empty list gives an
			// empty string, which setProperty would read back as one label with an empty name.
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	@Override
	protected MdrInfo clone() throws CloneNotSupportedException {
		MdrInfo mdr = (MdrInfo) super.clone();
		// super.clone copies only the field reference, so the list and each label are rebuilt to
		// keep the copy's labels separate from this instance's.
		mdr.allowedTagLabels = new ArrayList<>();
		for (TagLabelInfo label : allowedTagLabels) {
			TagLabelInfo labelCopy = new TagLabelInfo();
			labelCopy.setId(label.getId());
			labelCopy.setName(label.getName());
			labelCopy.setDefaultSelection(label.isDefaultSelection());
			mdr.allowedTagLabels.add(labelCopy);
		}
		return mdr;
	}
}
