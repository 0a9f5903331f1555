/*
 * Stand-in for the jshint builder that Nodeclipse projects use (not served by any registry these
 * machines reach): it checks nothing, so that a build of a Node.js project runs without an error.
 */
package org.nodeclipse.ui;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IProgressMonitor;

public class StandInBuilder extends IncrementalProjectBuilder {

    @Override
    protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) {
        return null;
    }
}
