/*
 * Contract for objects whose settings are read and written as string key/value pairs.
 */
package io.macaw.eclipse.plugin.model;

import java.util.Map;

public interface IPropertyHolder {

	public Map<String, String> getPropertiesAsMap();

	public void setProperty(String key, String value);

}
