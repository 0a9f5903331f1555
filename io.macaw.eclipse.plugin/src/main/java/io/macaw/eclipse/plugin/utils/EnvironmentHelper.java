/*
 * Resolves tool locations by preferring a value saved in the plug-in's preferences and falling
 * back to the process environment.
 */
package io.macaw.eclipse.plugin.utils;

import org.eclipse.jface.preference.IPreferenceStore;

public class EnvironmentHelper {

    /**
     * Fetched once when the class is initialised and shared by both lookups.
     */
    private static IPreferenceStore preferenceStore = Utils.getPreferenceStore();

    public static String getJdkHomeProperty() {
        String jdkHome = preferenceStore.getString("JDK_HOME");
        if (Utils.isNullOrEmpty(jdkHome)) {
            // Both getters return null when the preference is empty and the environment variable
            // is unset.
            jdkHome = System.getenv(MacawConstants.ENV_JAVA_HOME);
        }
        return jdkHome;
    }

    public static String getMacawServiceHomeProperty() {
        String macawServicesHome = preferenceStore.getString(MacawConstants.ENV_MACAW_SERVICES_HOME);
        if (Utils.isNullOrEmpty(macawServicesHome)) {
            macawServicesHome = System.getenv(MacawConstants.ENV_MACAW_SERVICES_HOME);
        }
        return macawServicesHome;
    }

}
