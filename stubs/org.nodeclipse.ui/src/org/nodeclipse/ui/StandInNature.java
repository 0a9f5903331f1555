/*
 * Stand-in for the Nodeclipse plug-in (not served by any registry these machines reach): a project
 * nature that only lets the Node.js and JavaScript natures be set on a project. It is not
 * Nodeclipse.
 */
package org.nodeclipse.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class StandInNature implements IProjectNature {

    private IProject project;

    @Override
    public void configure() {
    }

    @Override
    public void deconfigure() {
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(IProject project) {
        this.project = project;
    }
}
