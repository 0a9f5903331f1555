/*
 * Collects the package name for generated sources and, for JSON-based projects, produces a
 * descriptor that carries that package as a code-generation option. The single text field is
 * checked on every keystroke against Java package naming rules, and the result sets page
 * completion. generateDescriptorWithCodegenOptions asks the project wizard for its source model.
 * For JSON it reads the given descriptor, adds the package option and writes the result to a new
 * temporary file. It returns that file's path, the original path for other models, or null after
 * logging when an I/O step fails.
 */
package io.macaw.eclipse.plugin.ui.wizard;

import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.utils.FieldAssistHelper;
import io.macaw.eclipse.plugin.utils.SourceModel;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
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

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ServiceLanguageAttributesPage extends AbstractMacawWizardPage {

    private NewMacawProjectWizard projectWizard;
    
    private Text packageNameText;
    
    protected ServiceLanguageAttributesPage(NewMacawProjectWizard projectWizard) {
        super("macawServiceArtifactsPropertiesPage", "Macaw Microservice Project");
        setDescription("Macaw service module attributes");
        this.projectWizard = projectWizard;
    }

    @Override
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        TextModifyListener modifyListener = new TextModifyListener();
        
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout containerLayout = new GridLayout(2, false);
        container.setLayout(containerLayout);
        
        GridData labelTextdata = new GridData(GridData.FILL_HORIZONTAL);
        
        FieldAssistHelper.createMandatoryLabelControl(container, SWT.NULL, "Package"); //$NON-NLS-1$
        this.packageNameText = FieldAssistHelper.createTextFieldAssistControl(container, SWT.BORDER, "Package name used as the package for the generated sources");//$NON-NLS-1$
        this.packageNameText.setLayoutData(labelTextdata);
        this.packageNameText.addModifyListener(modifyListener);

        // The field starts empty, so the page stays incomplete until a valid package name is
        // typed.
        setPageComplete(false);
        setControl(container);
    }
    
    @Override
    public boolean validatePage() {
        this.setMessage(null);
        this.setErrorMessage(null);

        // The text is trimmed, so "  com.example " is validated as "com.example", and the same
        // trimmed value is what gets written into the descriptor.
        String packageName = this.packageNameText.getText().trim();
        if (packageName.isEmpty()) {
            return false;
        }
        // The name is validated at Java 1.3 source and compliance levels. For example
        // "com.example" passes, while "com..example" fails and its status message becomes the page
        // error.
        IStatus validationStatus = JavaConventions.validatePackageName(packageName, JavaCore.VERSION_1_3, JavaCore.VERSION_1_3);
        if (!validationStatus.isOK()) {
            this.setErrorMessage(validationStatus.getMessage());
            return false;
        }
        return true;
    }
    
    class TextModifyListener implements ModifyListener {

        public void modifyText(ModifyEvent e) {
            ServiceLanguageAttributesPage.this.setPageComplete(ServiceLanguageAttributesPage.this.validatePage());
        }
    }
    
    /**
     * Each of the three I/O steps logs its own error status and returns null on failure, so
     * callers must handle a null path.
     */
    public Path generateDescriptorWithCodegenOptions(String descriptorFile) {
        if (this.projectWizard.getProjectSourceModel() != SourceModel.JSON) {
            // Non-JSON models get the caller's path back untouched, with no read or existence
            // check.
            return FileSystems.getDefault().getPath(descriptorFile);
        }
        String descriptorContents = null;
        Path tempDescriptorFilePath;
        try {
            descriptorContents = Utils.getFileContents(new File(descriptorFile).toURI().toURL());
        } catch (IOException ioException) {
            Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to read contents from descriptor file : " + descriptorFile, ioException));
            return null;
        }
        
        try {
            // The file goes to the default temporary directory with a generated name, and nothing
            // here deletes it.
            tempDescriptorFilePath = Files.createTempFile("macaw_servicedescriptor_", ".json");
        } catch (IOException ioException) {
            Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to create temporary descriptor file", ioException));
            return null;
        }
        
        try {
            writeDescriptorContentsToFile(descriptorContents, tempDescriptorFilePath);
        } catch (IOException ioException) {
            Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to write contents to temporary descriptor file : " + tempDescriptorFilePath, ioException));
            return null;
        }
        
        return tempDescriptorFilePath;
    }

    /**
     * For example, {"service":{"name":"a"}} with package "com.example" is written as
     * {"service":{"name":"a","options":{"code-gen":{"java":{"package-name":"com.example"}}}}}.
     * Top-level members other than "service" are not written.
     */
    private void writeDescriptorContentsToFile(String descriptorContents, Path tempDescriptorFilePath) throws IOException {
        JsonObjectBuilder serviceObjectBuilder = Json.createObjectBuilder();
        try (JsonReader jsonReader = Json.createReader(new StringReader(descriptorContents))) {
            JsonObject moduleObject = jsonReader.readObject();
            JsonObject serviceObject = moduleObject.getJsonObject("service");
            for (Entry<String, JsonValue> serviceEntry : serviceObject.entrySet()) {
                serviceObjectBuilder.add(serviceEntry.getKey(), serviceEntry.getValue());
            }
            // Adding "options" replaces any existing options member as a whole, so other options
            // already in the descriptor are not kept.
            serviceObjectBuilder.add("options", Json.createObjectBuilder().add("code-gen", Json.createObjectBuilder().add("java", Json.createObjectBuilder().add("package-name", this.packageNameText.getText().trim()))));
        }

        JsonObject modifiedServiceObject = serviceObjectBuilder.build();
        JsonObjectBuilder rootObjectBuilder = Json.createObjectBuilder();
        rootObjectBuilder.add("service", modifiedServiceObject);
        JsonObject rootObject = rootObjectBuilder.build();
        
        Map<String, Object> properties = new HashMap<>(1);
        properties.put(JsonGenerator.PRETTY_PRINTING, true);

        JsonWriterFactory writerFactory = Json.createWriterFactory(properties);
        // FileWriter encodes the text with the platform's default charset.
        try (FileWriter fileWriter = new FileWriter(tempDescriptorFilePath.toFile());
             JsonWriter jsonWriter = writerFactory.createWriter(fileWriter);
        ) {
            jsonWriter.writeObject(rootObject);
        }
    }
}
