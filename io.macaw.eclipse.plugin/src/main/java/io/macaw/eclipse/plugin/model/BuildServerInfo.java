/*
 * Connection settings for a build server: a host, a user, and either a key file with passphrase or
 * a password, chosen by credentialType. The same fields move through two routes, toJson and
 * fromJson for a JSON object, and getPropertiesAsMap and setProperty for flat key/value pairs
 * named by RegistryOptions. In both JSON methods and in getPropertiesAsMap, only the credential
 * fields of the current type are written or read. The JSON methods replace the inherited ones
 * without calling them, so id, name and the default flag are not part of this JSON.
 */
package io.macaw.eclipse.plugin.model;

import io.macaw.eclipse.plugin.utils.BuildServerUserCredentialType;
import io.macaw.eclipse.plugin.utils.RegistryOptions;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class BuildServerInfo extends AbstractDefaultSelectionModel implements IPropertyHolder, Cloneable {

	private String server;
	private String user;
	private BuildServerUserCredentialType credentialType = BuildServerUserCredentialType.KEY_FILE;
	// A key without a passphrase has an empty one.
	private String keyPassphrase = "";
	private String keyFile;
	private String password;

	public String getServer() {
		return this.server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public BuildServerUserCredentialType getCredentialType() {
		return this.credentialType;
	}

	public void setCredentialType(BuildServerUserCredentialType credentialType) {
		this.credentialType = credentialType;
	}

	public String getKeyPassphrase() {
		return this.keyPassphrase;
	}

	public void setKeyPassphrase(String keyPassphrase) {
		this.keyPassphrase = keyPassphrase;
	}

	public String getKeyFile() {
		return this.keyFile;
	}

	public void setKeyFile(String keyFile) {
		this.keyFile = keyFile;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public JsonObjectBuilder toJson() {

		JsonObjectBuilder serverObjectBuilder = Json.createObjectBuilder();
		// JsonObjectBuilder.add rejects null values, so server, user and the fields of the chosen
		// credential type must be set before this is called; the empty default passphrase keeps an
		// unset one from failing.
		serverObjectBuilder.add("server", this.getServer()).add("user", this.getUser()).add(
				"credentialType", this.getCredentialType().getType());
		switch (this.credentialType) {
		case KEY_FILE:
			serverObjectBuilder.add("keyFile", this.getKeyFile());
			serverObjectBuilder.add("keyPassphrase", this.getKeyPassphrase());
			break;
		case PASSWORD:
			serverObjectBuilder.add("password", this.getPassword());
			break;
		default:
			break;
		}
		return serverObjectBuilder;
	}

	@Override
	public void fromJson(JsonObject serverObject) {
		// A null object leaves every field as it was; otherwise the credential type is read before
		// the switch, so only that type's own fields are required in the input.
		if (serverObject != null) {
			this.setServer(serverObject.getString("server"));
			this.setUser(serverObject.getString("user"));
			this.setCredentialType(
					BuildServerUserCredentialType.getFromType(serverObject.getString("credentialType")));
			switch (this.credentialType) {
			case KEY_FILE:
				this.setKeyFile(serverObject.getString("keyFile"));
				this.setKeyPassphrase(serverObject.getString("keyPassphrase"));
				break;
			case PASSWORD:
				this.setPassword(serverObject.getString("password"));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public Map<String, String> getPropertiesAsMap() {
		Map<String, String> propMap = new HashMap<>();
		propMap.put(RegistryOptions.BUILDSERVER_HOST.getPropertyKey(), this.server);
		propMap.put(RegistryOptions.BUILDSERVER_USERNAME.getPropertyKey(), this.user);
		switch (this.credentialType) {
		case KEY_FILE:
			propMap.put(RegistryOptions.BUILDSERVER_USER_KEYFILE.getPropertyKey(), this.keyFile);
			propMap.put(RegistryOptions.BUILDSERVER_USER_KEYPASSPHRASE.getPropertyKey(), this.keyPassphrase);
			break;
		case PASSWORD:
			propMap.put(RegistryOptions.BUILDSERVER_USER_PASSWORD.getPropertyKey(), this.password);
			break;
		default:
			break;
		}
		return propMap;
	}

	@Override
	public void setProperty(String key, String value) {
		// A non-empty key file or password also switches credentialType, so applying the key file
		// and then the password leaves PASSWORD in effect; an empty value is stored but leaves the
		// type unchanged.
		switch (RegistryOptions.getFromPropertyKey(key)) {
		case BUILDSERVER_HOST:
			this.server = value;
			break;
		case BUILDSERVER_USERNAME:
			this.user = value;
			break;
		case BUILDSERVER_USER_KEYPASSPHRASE:
			this.keyPassphrase = value;
			break;
		case BUILDSERVER_USER_KEYFILE:
			this.keyFile = value;
			if(value != null && !value.isEmpty()) {
				this.credentialType = BuildServerUserCredentialType.KEY_FILE;
			}
			break;
		case BUILDSERVER_USER_PASSWORD:
			this.password = value;
			if(value != null && !value.isEmpty()) {
				this.credentialType = BuildServerUserCredentialType.PASSWORD;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shallow copy through Object.clone; the copied fields are Strings and an enum constant, which
	 * are immutable.
	 */
	@Override
	protected BuildServerInfo clone() throws CloneNotSupportedException {
		return (BuildServerInfo) super.clone();
	}

}
