package io.macaw.eclipse.plugin.ui.wizard;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.ImageConstants;

import org.eclipse.jface.wizard.WizardPage;

/**
 * Abstract wizard page implementation for use in {@link NewMacawProjectWizard}
 */
public abstract class AbstractMacawWizardPage extends WizardPage {

    protected AbstractMacawWizardPage(String pageName, String title) {
        // All pages share the big Macaw image from the plugin activator, so the activator must
        // already be running when a page is built.
        super(pageName, title, Activator.getDefault().getImageDescriptor(ImageConstants.IMAGE_MACAW_BIG));
    }

    /**
     * Checks the page's input, showing what is wrong in the page's message area. A page with
     * nothing to check is always valid.
     *
     * @return true when the page's input is complete and valid
     */
    public boolean validatePage() {
        return true;
    }

}
