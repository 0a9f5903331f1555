package io.macaw.eclipse.plugin.preferences;

import io.macaw.eclipse.core.preferences.MacawPreferenceStore;
import io.macaw.eclipse.core.utils.LoggingUtils;
import io.macaw.eclipse.plugin.utils.Utils;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the Macaw SDK settings (JDK home, Macaw services home and log level). By
 * subclassing <samp>FieldEditorPreferencePage</samp>, the field support built into JFace is used
 * so the page knows how to save, restore and apply itself.
 * <p>
 * The values are kept in the Macaw preference store.
 */

public class MacawPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{

	private DirectoryFieldEditor jdkHomePref;
	private DirectoryFieldEditor macawServicesHomePref;

	public MacawPreferencePage()
	{
		super(GRID);
		// Set here, before createFieldEditors runs, so the field editors load and save their
		// values in the Macaw store rather than the plugin's default store.
		this.setPreferenceStore(MacawPreferenceStore.getInstance().getPreferenceStore());
		this.setDescription("Settings for Macaw SDK:");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to
	 * manipulate various types of preferences. Each field editor knows how to save and restore
	 * itself.
	 */
	@Override
	public void createFieldEditors()
	{
		jdkHomePref = new DirectoryFieldEditor("JDK_HOME", "JDK Home", this.getFieldEditorParent());
		addField(jdkHomePref);
		macawServicesHomePref = new DirectoryFieldEditor("MACAW_SERVICES_HOME", "Macaw Services Home", this.getFieldEditorParent());
		addField(macawServicesHomePref);
		addField(new ComboFieldEditor("LOG_LEVEL", "Log Level", LoggingUtils.getKeyValuePairs(), this.getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench)
	{
	}

	@Override
	public boolean performOk()
	{

		// Both paths are checked before super.performOk, so a rejected value is never written.
		// Returning false keeps the dialog open with the error shown.
		if (!validateJdkHomePrefProperty())
		{
			return false;
		}
		if (!validateMacawServicesHomePrefProperty())
		{
			return false;
		}

		storeTimeoutPreferences();

		// The field editors write the chosen level to the store in super.performOk, so the level
		// is applied after it.
		boolean stored = super.performOk();
		LoggingUtils.setLogLevel(getPreferenceStore().getString("LOG_LEVEL"));
		return stored;
	}

	/**
	 * Stores the default project create and publish timeout values in the preference store when
	 * no value is set yet.
	 */
	private void storeTimeoutPreferences()
	{
		IPreferenceStore eclipsePreferenceStore = getPreferenceStore();
		// A reading of 0 is taken as unset and replaced, so an explicitly stored 0 is overwritten
		// too. The numbers match the defaults that PreferenceInitializer registers in the store
		// from Utils.getPreferenceStore().
		long projectCreateAndConfigureTimeout = eclipsePreferenceStore.getInt("macaw.project.create.timeout");
		if (projectCreateAndConfigureTimeout == 0)
		{
			eclipsePreferenceStore.setValue("macaw.project.create.timeout", 2);
		}
		long projectPublishTimeout = eclipsePreferenceStore.getInt("macaw.project.publish.timeout");
		if (projectPublishTimeout == 0)
		{
			eclipsePreferenceStore.setValue("macaw.project.publish.timeout", 15);
		}
	}

	/**
	 * @return true if the Macaw services home is valid, otherwise sets the error message and
	 *         returns false
	 */
	private boolean validateMacawServicesHomePrefProperty()
	{
		String macawServicesHome = macawServicesHomePref.getStringValue();
		// This follows the same contract as the JDK check below.
		String errorMessage = Utils.validateMacawServicesHome(macawServicesHome);
		if (errorMessage != null)
		{
			setErrorMessage(errorMessage);
			return false;
		}
		return true;
	}

	/**
	 * @return true if the JDK home is valid, otherwise sets the error message and returns false
	 */
	private boolean validateJdkHomePrefProperty()
	{
		String jdkHome = jdkHomePref.getStringValue();
		// A non-null result is the message to show; null means the path passed.
		String errorMessage = Utils.validateJdkHome(jdkHome);
		if (errorMessage != null)
		{
			setErrorMessage(errorMessage);
			return false;
		}
		return true;
	}
}
