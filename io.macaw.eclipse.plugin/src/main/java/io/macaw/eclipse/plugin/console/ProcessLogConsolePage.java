/*
 * Console page that shows the console's name in a label above the usual IO console text and turns
 * on auto-scroll so new output stays in view.
 */
package io.macaw.eclipse.plugin.console;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.internal.console.IOConsolePage;
import org.eclipse.ui.internal.console.IOConsoleViewer;

/**
 * 
 * Macaw log console page implementation
 *
 */
@SuppressWarnings("restriction")
public class ProcessLogConsolePage extends IOConsolePage {

	/**
	 * Default constructor
	 * 
	 * @param console
	 * @param view
	 */
	public ProcessLogConsolePage(ProcessLogConsole console, IConsoleView view) {
		super(console, view);
	}

	@Override
	public void createControl(Composite parent) {
		// Created before super.createControl so the label comes first among the parent's children,
		// above the viewer.
		final Label nameLabel = new Label(parent, SWT.NONE);
		nameLabel.setText(getConsole().getName());

		super.createControl(parent);

		// getViewer only returns a viewer once super.createControl has built it.
		final IOConsoleViewer customViewer = (IOConsoleViewer) getViewer();
		customViewer.setAutoScroll(true);
	}

}
