package io.macaw.eclipse.plugin.ui.commands;

import io.macaw.eclipse.plugin.model.ServicePublishInfo;
import io.macaw.eclipse.plugin.ui.dialogs.PublishDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Handler for the 'Publish' action on a Macaw project. The project's 'dist' folder must exist
 * before publishing.
 */
public class PublishHandler extends AbstractMacawActionHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IProject macawProject = getSelectedMacawProject(event);

		if (macawProject != null) {
			final Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getShell();

			try {

				// A project without the Macaw nature returns silently. A closed project makes
				// getNature throw, which reaches the error dialog below.
				if (macawProject.getProject().getNature("io.macaw.eclipse.plugin.macawProjectNature") == null) {
					// Not a Macaw project.
					return null;
				}

				// Refresh the Macaw project
				macawProject.getProject().refreshLocal(IResource.DEPTH_ONE, null);

				// The depth-one refresh above picks up a dist folder created outside the
				// workspace, so that exists() sees it.
				IFolder distFolder = macawProject.getProject().getFolder("dist");
				if (distFolder.exists()) {
					PublishDialog publishDialog = new PublishDialog(parentShell, macawProject);
					int returnCode = publishDialog.open();
					// Only the dialog's OK code starts a publish. Publishing then runs as a
					// background job, not on the UI thread.
					if (returnCode == Window.OK) {
						final ServicePublishInfo publishInfo = publishDialog.getPublishInfo();
						PublishJob publishJob =
								new PublishJob(macawProject.getProject(), publishInfo, parentShell);
						publishJob.schedule();
					}
				} else {
					MessageDialog
							.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									"Macaw Microservice Publish",
									"Project is not built! Kindly build the project before publishing");
				}

			} catch (CoreException e) {
				// A failed nature check or refresh ends with a generic error dialog, and nothing
				// is published.
				e.printStackTrace();
				MessageDialog.openError(parentShell, "Macaw Microservice Publish",
						"Error while publishing selected project");
			}
		}
		return null;
	}
}
