/*
 * Builds form controls with a shared look: labels for required fields carry a required-marker icon
 * at their top-right corner, and text fields always have a border and show their description as
 * both hint and tooltip.
 */
package io.macaw.eclipse.plugin.utils;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.ImageConstants;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FieldAssistHelper {

    public static Label createMandatoryLabelControl(Composite parent, int style, String text) {
        // Widens the gap between the columns of a grid-laid parent so the decoration drawn beside
        // the label does not crowd the next control; the change applies to the parent's whole
        // layout.
        if (parent.getLayout() instanceof GridLayout) {
            ((GridLayout)parent.getLayout()).horizontalSpacing = 15;
        }
        Label labelControl = new Label(parent, style);
        labelControl.setText(text);
        ControlDecoration decoration = new ControlDecoration(labelControl, SWT.TOP | SWT.RIGHT);
        decoration.setImage(Activator.getDefault().getImage(ImageConstants.ICON_REQUIRED));
        decoration.setShowHover(true);
        return labelControl;
    }

    public static Text createTextFieldAssistControl(Composite parent, int style, String description) {
        Text textControl = new Text(parent, style | SWT.BORDER);
        textControl.setMessage(description);
        textControl.setToolTipText(description);
        return textControl;
    }

}
