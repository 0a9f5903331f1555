package io.macaw.eclipse.core.project.handler;

/**
 * Holds the name under which a project handler was registered.
 */
public abstract class AbstractMacawProjectHandler implements IMacawProjectHandler {

    private String name;

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
