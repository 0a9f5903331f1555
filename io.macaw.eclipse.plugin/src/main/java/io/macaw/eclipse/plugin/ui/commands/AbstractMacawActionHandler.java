/*
 * Base for command handlers that act on the project the user selected in the workbench.
 * getSelectedMacawProject takes the first element of the current selection, maps it to a resource
 * and returns that resource's project. Callers therefore get a non-null project or an
 * ExecutionException. It does not check the project's nature.
 */
package io.macaw.eclipse.plugin.ui.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * Abstract Macaw action handler
 *
 */
public abstract class AbstractMacawActionHandler extends AbstractHandler {

	/*
	 * Get Macaw project that was selected by user to perform the operation.
	 */
	protected IProject getSelectedMacawProject(final ExecutionEvent event) throws ExecutionException {
		// The selection is cast to StructuredSelection, so another selection type fails here with
		// a ClassCastException.
		final StructuredSelection selection =
				(StructuredSelection) HandlerUtil.getCurrentSelection(event);
		IProject macawProject = null;
		// Only the first selected element is considered; the rest of a multi-selection is ignored.
		final IResource selectedResource = ResourceUtil.getResource(selection.getFirstElement());
		if (selectedResource != null) {
			macawProject = selectedResource.getProject();
		}
		if (macawProject == null) {
			throw new ExecutionException("Unable to determine project! Kindly select the specific project");
		}
		return macawProject;
	}
}
