/*
 * Adds Node.js support to a newly generated project when the generator properties choose Node.js
 * and Utils reports the language as supported; otherwise it logs a warning or does nothing. It
 * appends two natures and a JSHint builder to the project description and saves both in one call.
 * Every exception, including one raised while reading the language setting, is rethrown as a
 * CoreException for the caller to report.
 */
package io.macaw.eclipse.plugin.project.handler;

import io.macaw.eclipse.core.project.handler.AbstractMacawProjectHandler;
import io.macaw.eclipse.core.project.handler.IMacawProjectHandler;
import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.utils.GeneratorOptions;
import io.macaw.eclipse.plugin.utils.ProjectImplLanguage;
import io.macaw.eclipse.plugin.utils.Utils;

import java.util.Properties;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enable Node.js nature on the new microservice project
 *
 */
public class NodejsProjectHandler extends AbstractMacawProjectHandler implements IMacawProjectHandler {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void process(IProject project, Properties generatorProperties, IProgressMonitor monitor) throws CoreException {
		try {
			ProjectImplLanguage implLanguage = ProjectImplLanguage
					.fromValue(generatorProperties.getProperty(GeneratorOptions.PROJECT_IMPL_LANGUAGE.getKey()));
			if (implLanguage == ProjectImplLanguage.NODEJS) {
				if (Utils.validateProjectLanguageSupport(implLanguage)) {
					createNodejsProject(project, monitor);
				}
				else {
					logger.warn(String.format("Handler (%s) skipped as requisite software (%s) is not installed",
							getName(), implLanguage.getBundle()));
				}
			}
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Unable to add Node.js capability to the project : " + project.getName(), e)); //$NON-NLS-1$
		}
	}

	private void createNodejsProject(IProject project, IProgressMonitor monitor) throws CoreException {
		logger.trace(String.format("Adding Node.js nature to project - %s", project.getName())); //$NON-NLS-1$

		// Add Node.js nature to the project
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		// Example: natures {a} become {a, Nodeclipse nature, JSDT nature}; both new natures go
		// after the existing ones.
		String[] newNatures = new String[natures.length + 2];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = "org.nodeclipse.ui.NodeNature"; //$NON-NLS-1$
		newNatures[natures.length + 1] = "org.eclipse.wst.jsdt.core.jsNature"; //$NON-NLS-1$
		description.setNatureIds(newNatures);

		ICommand[] buildSpec = description.getBuildSpec();
		// The build spec grows by one, and the JSHint builder goes at the end, after the existing
		// builders.
		ICommand[] newBuildSpec = new ICommand[buildSpec.length + 1];
		System.arraycopy(buildSpec, 0, newBuildSpec, 0, buildSpec.length);
		ICommand buildCommand = description.newCommand();
		buildCommand.setBuilderName("com.eclipsesource.jshint.ui.builder"); //$NON-NLS-1$
		newBuildSpec[buildSpec.length] = buildCommand;
		description.setBuildSpec(newBuildSpec);

		// This single call writes both the natures and the build spec; before it, only the
		// in-memory description has changed.
		project.setDescription(description, monitor); // persist new info.
	}

}
