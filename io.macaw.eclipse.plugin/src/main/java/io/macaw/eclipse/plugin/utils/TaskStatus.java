/*
 * A Status that always records this plugin's id as its plug-in identifier. Callers give a severity
 * and optionally a message and exception, and the shorter constructors pass null for any part left
 * out.
 */
package io.macaw.eclipse.plugin.utils;

import io.macaw.eclipse.plugin.Activator;

import org.eclipse.core.runtime.Status;

public class TaskStatus extends Status {

    public TaskStatus( int severity ) {
        this( severity, null, null );
    }

    public TaskStatus( int severity, String message ) {
        this( severity, message, null );
    }

    public TaskStatus( int severity, String message, Throwable exception ) {
        super( severity, Activator.PLUGIN_ID, message, exception );
    }

}
