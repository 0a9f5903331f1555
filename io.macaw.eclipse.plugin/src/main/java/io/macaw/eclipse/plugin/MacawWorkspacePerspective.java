/*
 * Builds the default workspace layout around the editor area: the project explorer on the left,
 * the outline on the right, a tabbed folder with the console, progress and problems views below
 * the editor, and the log view under the outline.
 */
package io.macaw.eclipse.plugin;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

public class MacawWorkspacePerspective implements IPerspectiveFactory {

    private static final String FOLDER_BOTTOM = "folder_bottom";

    @Override
    public void createInitialLayout(final IPageLayout layout) {
        layout.addView(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.LEFT, (float) 0.2, layout.getEditorArea());
        layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, (float) 0.7, IPageLayout.ID_EDITOR_AREA);
        // With BOTTOM and 0.7, the editor keeps the top 70% of its space and the folder takes the
        // lower 30%.
        IFolderLayout bottom = layout.createFolder(FOLDER_BOTTOM, IPageLayout.BOTTOM, (float) 0.7, IPageLayout.ID_EDITOR_AREA);
        bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
        bottom.addView(IPageLayout.ID_PROGRESS_VIEW);
        bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
        layout.addView("org.eclipse.pde.runtime.LogView", IPageLayout.BOTTOM, (float) 0.6, IPageLayout.ID_OUTLINE);
    }
}
