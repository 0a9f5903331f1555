package io.macaw.eclipse.plugin.console;

/**
 * A singleton class which creates the macaw log console if not done already
 *
 */
public class ProcessLogConsoleRegistry {

	private static ProcessLogConsoleRegistry instance;

	private ProcessLogConsole console;

	/**
	 * Instance accessor method to access the registry
	 * 
	 * @return
	 */
	public static ProcessLogConsoleRegistry getInstance() {
		// Created on first call; every later call returns the same registry.
		if (instance == null) {
			instance = new ProcessLogConsoleRegistry();
		}
		return instance;
	}

	private ProcessLogConsoleRegistry() {
	}

	ProcessLogConsole createConsole() {
		if (console == null) {
			console = new ProcessLogConsole();
		}
		return console;
	}

	/**
	 * Returns the macaw log console
	 * @return {@link ProcessLogConsole}
	 */
	public ProcessLogConsole getConsole() {
		// Creates the console at most once and reuses it. It is not added to the console manager
		// here.
		if (console == null)
			createConsole();
		return console;
	}

}
