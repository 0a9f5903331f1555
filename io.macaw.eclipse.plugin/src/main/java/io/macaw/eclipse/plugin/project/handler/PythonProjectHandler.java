/*
 * Adds the PyDev Python nature to a generated project when the generator properties ask for a
 * Python implementation. process reads the implementation language from the properties and acts
 * only for PYTHON. It then calls createPythonProject only when
 * Utils.validateProjectLanguageSupport returns true, and otherwise just logs a warning.
 * createPythonProject registers src/main/py as the project's Python path with a fixed interpreter
 * name and version. Any exception thrown along the way reaches the caller as a CoreException that
 * names the project.
 */
package io.macaw.eclipse.plugin.project.handler;

import io.macaw.eclipse.core.project.handler.AbstractMacawProjectHandler;
import io.macaw.eclipse.core.project.handler.IMacawProjectHandler;
import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.utils.GeneratorOptions;
import io.macaw.eclipse.plugin.utils.ProjectImplLanguage;
import io.macaw.eclipse.plugin.utils.Utils;

import java.util.Properties;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.python.pydev.plugin.PyStructureConfigHelpers;
import org.python.pydev.plugin.nature.PythonNature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macaw Python project generator handler implementation process. This class helps to configure the
 * Python nature for the selected project.
 */
public class PythonProjectHandler extends AbstractMacawProjectHandler implements IMacawProjectHandler {

	// Logger reference

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void process(final IProject project, final Properties generatorProperties, final IProgressMonitor monitor) throws CoreException {

		try {
			final ProjectImplLanguage implLanguage =
					ProjectImplLanguage.fromValue(generatorProperties.getProperty(GeneratorOptions.PROJECT_IMPL_LANGUAGE.getKey()));
			// Any other language, such as a Java project, falls through and the project is left
			// unchanged.
			if (implLanguage == ProjectImplLanguage.PYTHON) {
				if (Utils.validateProjectLanguageSupport(implLanguage)) {
					createPythonProject(project);
				} else {
					logger.warn(String.format("Handler (%s) skipped as requisite software (%s) is not installed",
							getName(), implLanguage.getBundle()));
				}

			}
		} catch (final Exception e) {
			// Catching Exception rather than CoreException also wraps runtime failures from
			// fromValue or PyDev. The caller then sees one failure type, with the original kept as
			// the cause.
			throw new CoreException(new Status(Status.ERROR, Activator.PLUGIN_ID,
					"Unable to add Python nature for the project : " + project.getName(), e));
		}
	}

	private void createPythonProject(final IProject project) throws CoreException {

		logger.trace(String.format("Adding Python nature to project - %s", project.getName()));

		final IFolder srcFolder = project.getFolder("/src/main/py");
		// PyDev takes the source folder as a path relative to the project, so both full workspace
		// paths are converted here.
		final String projectPythonpath =
				PyStructureConfigHelpers.convertToProjectRelativePath(project.getFullPath().toString(), srcFolder
						.getFullPath().toString());

		logger.debug(String.format("Adding Python interpreter ( %s ) with version ( %s ) to project ( %s )", "Default",
				"python 2.7", project.getName()));
		// Passes interpreter "Default" and version "python 2.7", the same values logged above,
		// with null for the remaining options.
		PythonNature.addNature(project, null, "python 2.7", projectPythonpath, null, "Default", null);
	}

}
