/*
 * Sets up an Ant build for a newly generated project when the generator properties select Ant as
 * the build tool. It first saves an Ant launch configuration, named after the project, in a
 * .externalToolBuilders folder inside the project. It then appends an external tool builder to the
 * project's build spec that points at that saved file, so the configuration must exist before the
 * builder refers to it. A failure while creating the configuration surfaces as a CoreException,
 * which MacawProjectPostProcessor catches and records as an error problem marker on the project.
 */
package io.macaw.eclipse.plugin.project.handler;

import io.macaw.eclipse.core.project.handler.AbstractMacawProjectHandler;
import io.macaw.eclipse.core.project.handler.IMacawProjectHandler;
import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.utils.EnvironmentHelper;
import io.macaw.eclipse.plugin.utils.GeneratorOptions;
import io.macaw.eclipse.plugin.utils.MacawConstants;
import io.macaw.eclipse.plugin.utils.ProjectBuildTools;
import io.macaw.eclipse.plugin.utils.SdkUtils;
import io.macaw.eclipse.plugin.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setup build tool (Ant) configuration
 *
 */
public class AntProjectHandler extends AbstractMacawProjectHandler implements IMacawProjectHandler {
	/**
	 * Project-relative folder that holds the saved launch configuration; the builder handle and
	 * createLaunchConfigWorkingCopy both use it, so they must agree.
	 */
	private static final String LAUNCHBUILDER_DIRECTORY = ".externalToolBuilders";  //$NON-NLS-1$
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void process(final IProject macawProject, final Properties generatorProperties,
			final IProgressMonitor monitor) throws CoreException {
		ProjectBuildTools buildTool = ProjectBuildTools.fromValue(generatorProperties.getProperty(GeneratorOptions.PROJECT_BUILD_TOOL.getKey()));
		// Any other build tool leaves the project untouched; the launch configuration is created
		// first because addAntBuilder only records its name.
		if (buildTool == ProjectBuildTools.ANT) {
			String launchConfigName = createLaunchConfiguration(macawProject);
			addAntBuilder(macawProject, launchConfigName, monitor);
		}
	}

	/**
	 * Builds a new build spec from the existing builders plus the Ant builder, then writes the
	 * description back; the project does not change until setDescription runs.
	 */
	private void addAntBuilder(final IProject macawProject, final String launchConfigName, final IProgressMonitor monitor) throws CoreException {
		IProjectDescription projectDesc = macawProject.getDescription();
		ICommand[] existingBuilders = projectDesc.getBuildSpec();
		
		ICommand antBuilder = projectDesc.newCommand();
		antBuilder.setBuilderName("org.eclipse.ui.externaltools.ExternalToolBuilder"); //$NON-NLS-1$
		Map<String, String> map = antBuilder.getArguments();
		// The handle names the .launch file saved by createLaunchConfiguration, e.g.
		// <project>/.externalToolBuilders/demo_builder.launch for a project called demo.
		map.put("LaunchConfigHandle", "<project>/" + LAUNCHBUILDER_DIRECTORY + "/" + launchConfigName + ".launch"); //$NON-NLS-1$ //$NON-NLS-2$
        antBuilder.setArguments(map);
        antBuilder.setBuilding(IncrementalProjectBuilder.FULL_BUILD, true);
        antBuilder.setBuilding(IncrementalProjectBuilder.INCREMENTAL_BUILD, true);

		// Example: with two existing builders the new array has three slots, the copy fills
		// indexes 0 and 1, and the Ant builder goes to index 2, after the existing builders.
		ICommand[] builders = new ICommand[existingBuilders.length + 1];
		System.arraycopy(existingBuilders, 0, builders, 0, existingBuilders.length);
		builders[existingBuilders.length] = antBuilder;
        
		projectDesc.setBuildSpec(builders);
		macawProject.setDescription(projectDesc, monitor);
	}

	/**
	 * Returns the project name plus _builder after saving a fresh Ant launch configuration under
	 * that name; a configuration with the same name is deleted first, so the saved attributes
	 * always come from createLaunchConfigWorkingCopy.
	 */
	private String createLaunchConfiguration(final IProject macawProject) throws CoreException {
		String launchConfigName = macawProject.getName() + "_builder"; //$NON-NLS-1$
		logger.info(String.format("Creating launch configuration ( %s ) for project ( %s )", launchConfigName, macawProject.getName())); //$NON-NLS-1$
		
		try {
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType type = manager.getLaunchConfigurationType("org.eclipse.ant.AntLaunchConfigurationType"); //$NON-NLS-1$
			ILaunchConfigurationWorkingCopy workingCopy = null;

			// search for the launch config
			ILaunchConfiguration[] configurations = manager.getLaunchConfigurations(type);
			// Scans all Ant launch configurations for an exact name match and stops at the first
			// one.
			for (int i = 0; i < configurations.length; i++) {
				ILaunchConfiguration configuration = configurations[i];
				if (configuration.getName().equals(launchConfigName)) {
					logger.debug(String.format("Found an existing working copy for launch configuration ( %s ) for project ( %s )", launchConfigName, macawProject.getName())); //$NON-NLS-1$
					workingCopy = configuration.getWorkingCopy();
					break;
				}
			}

			// delete the existing working copy if present
			if (workingCopy != null && workingCopy.exists()) {
				logger.debug(String.format("Deleting existing working copy for launch configuration ( %s ) for project ( %s )", launchConfigName, macawProject.getName())); //$NON-NLS-1$
				workingCopy.delete();
			}
			
			logger.trace(String.format("Creating a new working copy for launch configuration ( %s ) for project ( %s )", launchConfigName, macawProject.getName())); //$NON-NLS-1$
			workingCopy = createLaunchConfigWorkingCopy(type, macawProject, launchConfigName);

			logger.trace(String.format("Saving working copy for launch configuration ( %s ) for project ( %s )", launchConfigName, macawProject.getName())); //$NON-NLS-1$
			workingCopy.doSave();
			return launchConfigName;
		} catch (Exception e) {
			// Every failure, including an ExecutionException from a missing SDK or a rejected JDK,
			// is rethrown as one CoreException, so process stops before addAntBuilder runs.
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					String.format("Unable to create Ant builder for project - %s", macawProject.getName()), e)); //$NON-NLS-1$
		}
	}

	/**
	 * Creates the launcher folder if it does not exist and fills a new, unsaved working copy; the
	 * caller must save it.
	 */
	private ILaunchConfigurationWorkingCopy createLaunchConfigWorkingCopy(ILaunchConfigurationType type,
			final IProject macawProject, final String launchConfigName) throws CoreException, ExecutionException {
		IFolder launcherFolder = macawProject.getFolder(LAUNCHBUILDER_DIRECTORY);
		logger.debug(String.format("Creating launch configuration at project location - %s", launcherFolder.getFullPath())); //$NON-NLS-1$
		if (!launcherFolder.exists()) {
			launcherFolder.create(true, true, null);
		}

		// Create a new working copy for the ant launch configuration
		ILaunchConfigurationWorkingCopy workingCopy = type.newInstance(launcherFolder, launchConfigName);
		// The build file is build.xml at the root of the project being built, resolved from the
		// variable at launch time.
		workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", "${build_project:/build.xml}"); //$NON-NLS-1$ //$NON-NLS-2$
		workingCopy.setAttribute("org.eclipse.ant.ui.DEFAULT_VM_INSTALL", true); //$NON-NLS-1$
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, true);
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH_PROVIDER, "org.eclipse.ant.ui.AntClasspathProvider"); //$NON-NLS-1$
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME,
				"org.eclipse.ant.internal.launching.remote.InternalAntRunner"); //$NON-NLS-1$
		IVMInstall defaultVM = JavaRuntime.getDefaultVMInstall();
		// The JRE container path is the default JRE container path, then the default VM's install
		// type id, then its name, joined by slashes.
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, JavaRuntime.getDefaultJREContainerEntry().getPath().toString() + "/" //$NON-NLS-1$
				+ defaultVM.getVMInstallType().getId() + "/" + defaultVM.getName()); //$NON-NLS-1$
		// Throws an ExecutionException when no default SDK exists or the JDK home is rejected; the
		// launcher folder may already exist by then, but nothing is saved.
		addEnvironmentVariablesToLaunchConfiguration(workingCopy);
		workingCopy.setAttribute("process_factory_id", "org.eclipse.ant.ui.remoteAntProcessFactory"); //$NON-NLS-1$ //$NON-NLS-2$
		return workingCopy;
	}
	
	/**
	 * Sets exactly two environment variables on the launch: the default SDK location and the JDK
	 * home.
	 */
	private void addEnvironmentVariablesToLaunchConfiguration(final ILaunchConfigurationWorkingCopy workingCopy) throws ExecutionException {
		Map<String, String> envVariables = new HashMap<>();
		SdkInfo defaultMacawSdk = SdkUtils.getDefaultMacawSdk();
		
		if (defaultMacawSdk == null) {
			throw new ExecutionException("No default SDK defined in the system!"); //$NON-NLS-1$
		} else {
			envVariables.put(MacawConstants.ENV_MACAW_SDK_HOME, defaultMacawSdk.getLocation());
		}
		
		String jdkHomePath = EnvironmentHelper.getJdkHomeProperty();		
		String errorMessage = Utils.validateJdkHome(jdkHomePath);
		// A non-null result from validateJdkHome is taken as the error text; null means the path
		// was accepted.
		if (errorMessage != null) {
			throw new ExecutionException(errorMessage);
		} else {
			envVariables.put(MacawConstants.ENV_JAVA_HOME, jdkHomePath);
		}
		
		workingCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, envVariables);
	}
}
