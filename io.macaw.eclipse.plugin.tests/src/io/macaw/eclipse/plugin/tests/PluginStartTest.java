/*
 * Checks what the running workbench holds once the plug-in has started. This covers its preference
 * file folder, three icons from its image registry, its preference pages, its two new wizards and
 * their category, and a publish command with a handler. A second test switches the active page to
 * the plug-in's perspective and looks for each view it should lay out.
 */
package io.macaw.eclipse.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.macaw.eclipse.core.preferences.PreferenceConstants;
import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.ImageConstants;

import org.eclipse.core.commands.Command;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.IConsoleConstants;
import org.junit.jupiter.api.Test;

/**
 * The plug-in starts with its file store, icons, pages and wizards; the Macaw
 * Workspace perspective lays out its views.
 */
public class PluginStartTest {

    @Test
    public void pluginStartsWithItsStoreIconsPagesAndWizards() {
        // The store folder must already exist on disk after start-up, not be made on first use.
        assertTrue(PreferenceConstants.getPreferenceFileStorePath().toFile().isDirectory());
        for (String icon : new String[] { ImageConstants.ICON_REQUIRED, ImageConstants.ICON_INFO, ImageConstants.IMAGE_MACAW_BIG }) {
            // The icon constant is the failure message, so a failure names the missing image.
            assertNotNull(Activator.getDefault().getImage(icon), icon);
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        assertNotNull(workbench.getPreferenceManager().find("io.macaw.eclipse.plugin.preferences.macaw"));
        // The SDK and publish pages are looked up under the main preference page's id, so they
        // must be registered as its children.
        assertNotNull(workbench.getPreferenceManager().find("io.macaw.eclipse.plugin.preferences.macaw/io.macaw.eclipse.plugin.preferences.sdk"));
        assertNotNull(workbench.getPreferenceManager().find("io.macaw.eclipse.plugin.preferences.macaw/io.macaw.eclipse.plugin.preferences.publish"));
        assertNotNull(workbench.getNewWizardRegistry().findWizard("io.macaw.eclipse.plugin.wizards.project"));
        assertNotNull(workbench.getNewWizardRegistry().findWizard("io.macaw.eclipse.plugin.wizards.descriptor"));
        assertEquals("Macaw", workbench.getNewWizardRegistry().findCategory("io.macaw.eclipse.plugin.wizards").getLabel());
        Command publish = workbench.getService(ICommandService.class).getCommand("io.macaw.eclipse.plugin.commands.publish");
        // Both must hold: the command is declared and a handler is attached to it.
        assertTrue(publish.isDefined() && publish.isHandled());
    }

    @Test
    public void macawPerspectiveShowsItsViews() throws Exception {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
        page.setPerspective(workbench.getPerspectiveRegistry().findPerspectiveWithId("io.macaw.eclipse.plugin.perspective"));
        // Resetting drops layout changes left by earlier tests, so the perspective's own layout is
        // what gets checked.
        page.resetPerspective();
        for (String view : new String[] { IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.ID_OUTLINE, IConsoleConstants.ID_CONSOLE_VIEW,
                IPageLayout.ID_PROGRESS_VIEW, IPageLayout.ID_PROBLEM_VIEW, "org.eclipse.pde.runtime.LogView" }) {
            // The view id is the failure message, naming the view that is absent.
            assertNotNull(page.findViewReference(view), view);
        }
        assertEquals("Macaw Workspace", page.getPerspective().getLabel());
    }
}
