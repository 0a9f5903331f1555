package io.macaw.eclipse.plugin.project;

import io.macaw.eclipse.core.project.handler.IMacawProjectHandler;
import io.macaw.eclipse.plugin.Activator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class invokes a number of processor extensions on newly created project
 */
public class MacawProjectPostProcessor {
	private static final Logger logger = LoggerFactory.getLogger(MacawProjectPostProcessor.class);
	private static final String MARKER_PROBLEM_PROJECT = "io.macaw.eclipse.plugin.marker.problem.project";

	/**
	 * Filled once, when the class loads, in extension registry order; process runs the handlers in
	 * this same order.
	 */
	private static final List<IMacawProjectHandler> projectHandlers = new ArrayList<IMacawProjectHandler>();
	/**
	 * Keyed by handler class, so extensions sharing one class share one required bundle, and the
	 * last non-null requires_bundle wins.
	 */
	private static final Map<Class<? extends IMacawProjectHandler>, String> handlerBundle = new HashMap<>();

	static {
		// Loading the project handlers defined as extensions
		IConfigurationElement[] extensions = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("io.macaw.eclipse.core.projectHandlers"); //$NON-NLS-1$

		for (IConfigurationElement extension : extensions) {
			String extensionName = extension.getAttribute("name"); //$NON-NLS-1$
			try {
				// A handler that fails to load is logged and left out, and the remaining
				// extensions still load.
				IMacawProjectHandler handler = (IMacawProjectHandler) extension.createExecutableExtension("class"); //$NON-NLS-1$
				handler.setName(extensionName);

				String bundleRequired = extension.getAttribute("requires_bundle"); //$NON-NLS-1$
				if (bundleRequired != null) {
					handlerBundle.put(handler.getClass(), bundleRequired);
				}

				projectHandlers.add(handler);
			} catch (Exception e) {
				// log the error
				logger.error(String.format("Unable to load registered project handler extension - %s", extensionName)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Process the microservice eclipse project
	 * 
	 * @param project
	 *            IProject
	 * @param generatorProperties
	 *            Configuration properties selected during project creation
	 * @param monitor
	 *            Progress Monitor
	 * @throws CoreException
	 */
	public void process(IProject project, Properties generatorProperties, IProgressMonitor monitor)
			throws CoreException {
		logger.trace(String.format("Invoking handlers on project - %s", project.getName())); //$NON-NLS-1$

		for (IMacawProjectHandler handler : projectHandlers) {
			
			// Handlers declared without requires_bundle always run.
			if (handlerBundle.containsKey(handler.getClass())) {
				// Check if required bundle is installed
				if (Platform.getBundle(handlerBundle.get(handler.getClass())) == null) {
					logger.trace(String.format("Skipping handler ( %s ) for project ( %s ) as bundle ( %s ) is missing", //$NON-NLS-1$
							handler.getName(), project.getName(), handlerBundle.get(handler.getClass())));
					// The check is repeated on every call, so a bundle installed later is picked
					// up without reloading the handlers.
					continue;
				}
			}
			
			logger.trace(String.format("Invoking handler ( %s ) on project ( %s )", handler.getName(), project.getName())); //$NON-NLS-1$
			invokeHandler(handler, project, generatorProperties, monitor);
		}
	}

	/**
	 * Catches any handler exception so the remaining handlers still run, and leaves an error
	 * marker on the project instead. Only a CoreException from creating the marker escapes.
	 */
	private void invokeHandler(IMacawProjectHandler handler, IProject project, Properties generatorProperties,
			IProgressMonitor monitor) throws CoreException {
		// invoke the handler and create a problem marker if there are any errors
		try {
			handler.process(project, generatorProperties, monitor);
		} catch (Exception e) {
			String errorMessage = String.format("Error during post-processing of microservice project - %s", //$NON-NLS-1$
					project.getName());
			Activator.getDefault().logErrorMessage(errorMessage, e);
			createErrorMarker(project, errorMessage, handler.getName());
		}
	}

	/**
	 * Create problem marker for the project
	 * 
	 * @param project
	 *            IProject
	 * @param errorMessage
	 *            Error message
	 * @param location
	 *            Type of post processing performed on the project
	 * @throws CoreException
	 */
	private void createErrorMarker(IProject project, String errorMessage, String location) throws CoreException {
		IMarker marker = project.createMarker(MARKER_PROBLEM_PROJECT);
		// LOCATION holds the handler name so the problem shows which handler failed.
		marker.setAttributes(new String[] { IMarker.SEVERITY, IMarker.MESSAGE, IMarker.LOCATION },
				new Object[] { IMarker.SEVERITY_ERROR, errorMessage, location });
	}
}
