/*
 * Lets the user set a service descriptor's namespace, name and version, and writes those values
 * into the descriptor's JSON text. createControl builds three mandatory text fields and gives them
 * one shared modify listener. On each keystroke the listener calls validatePage and uses the
 * result to set page completion. Fields that are still empty keep the page incomplete with no
 * error, and a malformed version shows an error. The wizard calls updateDescriptorContents with
 * the descriptor text, and that method reads the current field values at the time of the call.
 */
package io.macaw.eclipse.plugin.ui.wizard;

import io.macaw.eclipse.plugin.utils.FieldAssistHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ServiceDescriptorAttributesPage extends AbstractMacawWizardPage {

	private Text serviceVersionText;
	private Text serviceNamespaceText;
	private Text serviceNameText;
	
	protected ServiceDescriptorAttributesPage() {
		super("macawServiceArtifactsPropertiesPage", "Macaw Service Descriptor");
		setDescription("Macaw service module attributes");
	}

	@Override
	public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        // One listener instance is shared by all three fields, so an edit in any field revalidates
        // the whole page.
        TextModifyListener modifyListener = new TextModifyListener();
		
		Composite container = new Composite(parent, SWT.NULL);
        GridLayout containerLayout = new GridLayout(2, false);
        container.setLayout(containerLayout);
        
        // SWT controls must not share one GridData, so only the namespace field takes this
        // instance and the other fields take copies of it.
        GridData labelTextdata = new GridData(GridData.FILL_HORIZONTAL);
        
        FieldAssistHelper.createMandatoryLabelControl(container, SWT.NULL, "Service Namespace"); //$NON-NLS-1$
        this.serviceNamespaceText = FieldAssistHelper.createTextFieldAssistControl(container, SWT.NULL, "Namespace for the service");//$NON-NLS-1$
        this.serviceNamespaceText.setLayoutData(labelTextdata);
        this.serviceNamespaceText.addModifyListener(modifyListener);
        
        FieldAssistHelper.createMandatoryLabelControl(container, SWT.NULL, "Service Name"); //$NON-NLS-1$
        this.serviceNameText = FieldAssistHelper.createTextFieldAssistControl(container, SWT.NULL, "Name for the service");//$NON-NLS-1$
        this.serviceNameText.setLayoutData(GridDataFactory.copyData(labelTextdata));
        this.serviceNameText.addModifyListener(modifyListener);
        
        FieldAssistHelper.createMandatoryLabelControl(container, SWT.NULL, "Service Version"); //$NON-NLS-1$
        this.serviceVersionText = FieldAssistHelper.createTextFieldAssistControl(container, SWT.NULL, "Version for the service - of the form x.y.z where x, y and z each are digits");//$NON-NLS-1$
        this.serviceVersionText.setLayoutData(GridDataFactory.copyData(labelTextdata));
        this.serviceVersionText.addModifyListener(modifyListener);

        // The page starts incomplete because all three fields start empty, and only the modify
        // listener can make it complete.
        setPageComplete(false);
		setControl(container);
	}
	
	@Override
    public boolean validatePage() {
		// Clearing both messages first means an error left from an earlier keystroke disappears
		// once the input becomes valid or is emptied again.
		this.setMessage(null);
		this.setErrorMessage(null);

        // Empty fields fail without an error message, so an untouched or half-filled form is not
        // flagged.
        if (this.serviceNameText.getText().isEmpty()
                || this.serviceVersionText.getText().isEmpty()
                || this.serviceNamespaceText.getText().isEmpty()) {
            return false;
        }
        // matches must fit the whole text and nothing is trimmed, so "1.0.0" and "10.2.33" pass
        // while "1.0", " 1.0.0" and "1.0.0-SNAPSHOT" fail.
        if (!this.serviceVersionText.getText().matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
            this.setErrorMessage("Version must conform to the format '[0-9]+.[0-9]+.[0-9]+'. For instance: 1.0.0");
            return false;
        }
        return true;
	}
	
	class TextModifyListener implements ModifyListener {

        public void modifyText(ModifyEvent e) {
            ServiceDescriptorAttributesPage.this.setPageComplete(ServiceDescriptorAttributesPage.this.validatePage());
        }
	}
	
	/**
	 * The input must be a JSON object whose "service" member is an object. The rebuilt root holds
	 * only "service", so any other top-level members are not carried over.
	 */
	public String updateDescriptorContents(String descriptorContents) {
	    
	    JsonObjectBuilder serviceObjectBuilder = Json.createObjectBuilder();
	    try (JsonReader jsonReader = Json.createReader(new StringReader(descriptorContents))) {
            JsonObject moduleObject = jsonReader.readObject();
            JsonObject serviceObject = moduleObject.getJsonObject("service");
            // Existing service members are copied first so that the three adds below replace them,
            // because JsonObjectBuilder.add replaces an existing name. For example
            // {"name":"old","ops":[]} keeps "ops" and takes the field's name.
            for (Entry<String, JsonValue> serviceEntry : serviceObject.entrySet()) {
                serviceObjectBuilder.add(serviceEntry.getKey(), serviceEntry.getValue());
            }
            serviceObjectBuilder.add("name", this.serviceNameText.getText());
            serviceObjectBuilder.add("namespace", this.serviceNamespaceText.getText());
            serviceObjectBuilder.add("version", this.serviceVersionText.getText());
        }

	    JsonObject modifiedServiceObject = serviceObjectBuilder.build();
	    JsonObjectBuilder rootObjectBuilder = Json.createObjectBuilder();
	    rootObjectBuilder.add("service", modifiedServiceObject);
	    JsonObject rootObject = rootObjectBuilder.build();
	    
        Map<String, Object> properties = new HashMap<>(1);
        properties.put(JsonGenerator.PRETTY_PRINTING, true);

        JsonWriterFactory writerFactory = Json.createWriterFactory(properties);
        try (StringWriter stringWriter = new StringWriter();
             JsonWriter jsonWriter = writerFactory.createWriter(stringWriter);
        ) {
            jsonWriter.writeObject(rootObject);
            // The first character of the pretty-printed text is dropped before the result is
            // returned.
            descriptorContents = stringWriter.getBuffer().substring(1);
        } catch(IOException ioException) {
            ioException.printStackTrace();
        }
        return descriptorContents;
    }
}
