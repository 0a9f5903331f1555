/*
 * Defines the plug-in's console, whose pages are built as ProcessLogConsolePage instead of the
 * default IO console page.
 */
package io.macaw.eclipse.plugin.console;

import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * Console to log the progress of Macaw processes
 */
public class ProcessLogConsole extends IOConsole {

	public ProcessLogConsole() {
		// No image; true has the console manager run its lifecycle methods.
		super("Macaw Publish Console", "MacawConsole", null, true);
	}

	@Override
	public IPageBookViewPage createPage(IConsoleView view) {
		return new ProcessLogConsolePage(this, view);
	}
}
