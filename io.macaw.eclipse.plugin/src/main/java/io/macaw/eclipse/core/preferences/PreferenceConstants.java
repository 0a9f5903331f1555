package io.macaw.eclipse.core.preferences;

import io.macaw.eclipse.plugin.Activator;

import org.eclipse.core.runtime.IPath;

/**
 * Locations of the files that hold the Macaw preferences kept outside the preference store.
 */
public class PreferenceConstants {

    private static final String PREFERENCE_FILE_STORE = "preferences";

    /**
     * The folder that holds macaw-sdk-installs.json and macaw-repos.json. It lies in the plug-in's
     * state location, which exists and is kept across restarts; the folder itself is made by
     * Activator.initialize.
     */
    public static IPath getPreferenceFileStorePath() {
        return Activator.getDefault().getStateLocation().append(PREFERENCE_FILE_STORE);
    }
}
