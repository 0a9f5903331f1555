package io.macaw.eclipse.core.preferences;

import io.macaw.eclipse.plugin.utils.Utils;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Gives access to the persistent store of the Macaw preferences. It is the plug-in's own store, so
 * the values the Macaw preference page saves are the ones the rest of the plug-in reads.
 */
public class MacawPreferenceStore {

    private static MacawPreferenceStore instance;

    public static MacawPreferenceStore getInstance() {
        if (instance == null) {
            instance = new MacawPreferenceStore();
        }
        return instance;
    }

    private MacawPreferenceStore() {
    }

    public IPreferenceStore getPreferenceStore() {
        return Utils.getPreferenceStore();
    }
}
