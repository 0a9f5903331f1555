/*
 * Holds shared string constants: environment variable names, the minimum JDK version, the names of
 * the JSON files for stored SDK installs and repositories, and the names of the state folders for
 * logs and services.
 */
package io.macaw.eclipse.plugin.utils;

public class MacawConstants {

    public static final String ENV_MACAW_SDK_HOME = "MACAW_SDK_HOME";
    public static final String ENV_MACAW_SERVICES_HOME = "MACAW_SERVICES_HOME";    
    public static final String ENV_JAVA_HOME = "JAVA_HOME";
    public static final String JDK_VERSION_MIN = "1.8";
    public static final String STORE_MACAW_SDK_INSTALLS = "macaw-sdk-installs.json";
    public static final String STORE_MACAW_REPOS = "macaw-repos.json";
    public static final String STATE_LOG_LOCATION = "logs";
    public static final String STATE_SERVICE_LOCATION = "services";

}
