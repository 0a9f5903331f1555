/*
 * Holds Docker server connection settings and moves them between two forms: a JSON object through
 * toJson and fromJson, and a flat map keyed by RegistryOptions property keys through
 * getPropertiesAsMap and setProperty. Both forms cover the same five fields, so values written by
 * one method of a pair can be read back by the other.
 */
package io.macaw.eclipse.plugin.model;

import io.macaw.eclipse.plugin.utils.RegistryOptions;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Docker server connection settings. The port is kept as a string, as given.
 */
public class DockerServerInfo extends AbstractDefaultSelectionModel implements IPropertyHolder, Cloneable {

	private String host;
	private String port;
	private String username;
	private String password;
	private String email;

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return this.port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * All five keys must be present, or the javax.json getter throws.
	 */
	@Override
	protected void fromJson(JsonObject jsonObject) {
		this.host = jsonObject.getString("host");
		// getString also throws if the value is not a JSON string, so a port stored as the number
		// 2375 fails where "2375" would load.
		this.port = jsonObject.getString("port");
		this.username = jsonObject.getString("username");
		this.password = jsonObject.getString("password");
		this.email = jsonObject.getString("email");
	}

	/**
	 * All five fields are always written, with the password in clear text.
	 */
	@Override
	protected JsonObjectBuilder toJson() {

		JsonObjectBuilder dockerBuilder = Json.createObjectBuilder();
		// The javax.json builder throws NullPointerException on a null value, so every field must
		// be set before this is called.
		dockerBuilder.add("host", this.host).add("port", this.port).add("username", this.username)
				.add("password", this.password).add("email", this.email);

		return dockerBuilder;
	}

	@Override
	public Map<String, String> getPropertiesAsMap() {
		// Unlike toJson, fields that were never set go into the map as null values, which HashMap
		// accepts.
		Map<String, String> propertyMap = new HashMap<>();
		propertyMap.put(RegistryOptions.DOCKER_HOST.getPropertyKey(), this.host);
		propertyMap.put(RegistryOptions.DOCKER_PORT.getPropertyKey(), this.port);
		propertyMap.put(RegistryOptions.DOCKER_USERNAME.getPropertyKey(), this.username);
		propertyMap.put(RegistryOptions.DOCKER_PASSWORD.getPropertyKey(), this.password);
		propertyMap.put(RegistryOptions.DOCKER_EMAIL.getPropertyKey(), this.email);
		return propertyMap;
	}

	/**
	 * Keys that are not Docker options are ignored. The value is stored without any checks.
	 */
	@Override
	public void setProperty(String key, String value) {
		// Each case overwrites only its own field, so the others keep their current values.
		switch (RegistryOptions.getFromPropertyKey(key)) {
		case DOCKER_HOST:
			this.host = value;
			break;
		case DOCKER_PORT:
			this.port = value;
			break;
		case DOCKER_USERNAME:
			this.username = value;
			break;
		case DOCKER_PASSWORD:
			this.password = value;
			break;
		case DOCKER_EMAIL:
			this.email = value;
			break;
		default:
			break;
		}
	}

	@Override
	protected DockerServerInfo clone() throws CloneNotSupportedException {
		// The covariant return type lets callers get a DockerServerInfo back without casting.
		return (DockerServerInfo) super.clone();
	}

}
