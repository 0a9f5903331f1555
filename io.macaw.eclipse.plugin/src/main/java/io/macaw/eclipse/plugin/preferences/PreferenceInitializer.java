package io.macaw.eclipse.plugin.preferences;

import io.macaw.eclipse.plugin.utils.Utils;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */

public class PreferenceInitializer extends AbstractPreferenceInitializer
{

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	@Override
	public void initializeDefaultPreferences()
	{
		// store default timeout values in macaw eclipse plugin bundle preference store
		IPreferenceStore store = Utils.getPreferenceStore();
		// setDefault registers defaults only and writes no stored value. MacawPreferencePage
		// writes these same numbers when a timeout reads 0, so change both together.
		store.setDefault("macaw.project.create.timeout", 2);
		store.setDefault("macaw.project.publish.timeout", 15);
	}

}
