/*
 * Tag label whose id, name and default flag all come from AbstractDefaultSelectionModel.
 */
package io.macaw.eclipse.plugin.model;

public class TagLabelInfo extends AbstractDefaultSelectionModel {
}
