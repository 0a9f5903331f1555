/*
 * Shows the Macaw SDK installations in a checkbox table and lets the user add, edit and remove
 * them and check one as the workspace default. The list is loaded once in the constructor into
 * sdkInstalls. The viewer's content provider, the button handlers and the check listener all read
 * and change that same list in place. After a successful change, a handler refreshes the viewer
 * and sets page validity from validateSdkLocations. On OK the list is written as a JSON array to a
 * file under the preference store path, or that file is deleted if the list is empty.
 */
package io.macaw.eclipse.plugin.preferences;

import io.macaw.eclipse.core.preferences.PreferenceConstants;
import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.model.SdkInfo;
import io.macaw.eclipse.plugin.ui.dialogs.SdkInstallationDialog;
import io.macaw.eclipse.plugin.utils.MacawConstants;
import io.macaw.eclipse.plugin.utils.SdkUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonWriter;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Logger named after the runtime class of the page.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Created in createContents, so it is null until the page's controls are built.
     */
    private CheckboxTableViewer viewer;
    /**
     * Shared mutable list that the viewer reads through ViewContentProvider; add, edit, remove and
     * the check listener all change it in place, and performOk persists it.
     */
    private List<SdkInfo> sdkInstalls;

    /**
     * Create the preference page.
     */
    public SdkPreferencePage() {
        setDescription("Installed SDK(s):");
        // Loading here means the list exists before createContents passes it to the viewer as
        // input.
        initialize();
    }

    private void initialize() {
        sdkInstalls = SdkUtils.loadSdkInfo();
    }

    /**
     * Rejects an SDK whose name equals an existing one (String.equals, so case-sensitive), setting
     * an error message and returning false. An SDK added to an empty list is made default.
     * Example: empty list, add "A" gives A with default true; adding another "A" fails with "An
     * SDK with name A already exists!".
     */
    private boolean addSdkInstallation(SdkInfo sdkInfo) {

        if (this.sdkInstalls.size() != 0) {
            Optional<SdkInfo> optional = this.sdkInstalls.stream().filter(s -> s.getName().equals(sdkInfo.getName()))
                    .findAny();
            if (optional.isPresent()) {
                setErrorMessage(
                        String.format("An SDK with name %s already exists!", optional.get().getName()));
                return false;
            } else {
                this.sdkInstalls.add(sdkInfo);
                logger.info(String.format("Added SDK - %s ", sdkInfo.getDetails()));
                return true;
            }
        } else {
            // Giving the first entry the default flag lets the page pass the default check in
            // validateSdkLocations without the user ticking a box.
            sdkInfo.setDefaultSelection(true);
            this.sdkInstalls.add(sdkInfo);
            logger.info(String.format("Added SDK - %s ", sdkInfo.getDetails()));
            return true;
        }
    }

    /**
     * Removes the old entry first so that keeping the same name does not trip the duplicate check
     * in addSdkInstallation. On failure the old entry is re-added at the end of the list, and the
     * viewer's sorter decides display order. Example: with only [A], removing A empties the list,
     * so the updated SDK is marked default by addSdkInstallation.
     */
    private boolean editSdkInstallation(SdkInfo updatedSdkInfo, SdkInfo oldSdkInfo) {

        this.sdkInstalls.remove(oldSdkInfo);
        boolean status = addSdkInstallation(updatedSdkInfo);

        if (status == false) {
            this.sdkInstalls.add(oldSdkInfo);
        } else {
            logger.info(String.format("Updated SDK ( %s ) to ( %s )", oldSdkInfo.getDetails(), updatedSdkInfo.getDetails()));
        }
        return status;
    }

    private void removeSdkInstallations(List<SdkInfo> removedSdks) {
        // removeAll matches entries through SdkInfo.equals. Removing the default SDK leaves no
        // default until another is checked, and validation then reports it.
        this.sdkInstalls.removeAll(removedSdks);
        removedSdks.forEach(v -> logger.info(String.format("Removed SDK - %s", v.getDetails())));
    }

    /**
     * Clears both page messages first, so an earlier error does not remain after the problem is
     * fixed. Returns false at the first SDK whose location is blank, does not exist, or lacks the
     * runtime archive. An empty or null list fails with an error message.
     */
    private boolean validateSdkLocations() {

        setErrorMessage(null);
        setMessage(null);

        if (!(this.sdkInstalls == null || this.sdkInstalls.isEmpty())) {

            boolean noDefault = true;

            for (SdkInfo sdkInfo : this.sdkInstalls) {

                if (sdkInfo.isDefaultSelection()) {
                    noDefault = false;
                }

                String sdkLocation = sdkInfo.getLocation();
                if (sdkLocation == null || sdkLocation.trim().isEmpty()) {
                    return false;
                }

                IPath sdkPath = new Path(sdkLocation);
                File sdkFile = sdkPath.toFile();
                boolean valid = sdkFile.exists();

                if (valid == false) {
                    setErrorMessage("Location does not exist for SDK - " + sdkInfo.getName());
                    return false;
                }

                // A location counts as an SDK only if it contains
                // runtime/macaw-service-runtime.tar.gz. For example, "/opt/sdk" requires
                // "/opt/sdk/runtime/macaw-service-runtime.tar.gz".
                IPath macawServiceRuntimePath = sdkPath.append("runtime").append("macaw-service-runtime.tar.gz");
                File macawServiceRuntime = macawServiceRuntimePath.toFile();
                valid = macawServiceRuntime.exists();

                if (valid == false) {
                    setErrorMessage("Location invalid for SDK - " + sdkInfo.getName());
                    return false;
                }
            }

            // Checked after the loop, so location errors for any SDK are reported before a missing
            // default.
            if (noDefault) {
                setErrorMessage("You must select a default Macaw SDK for the workspace");
                return false;
            }

        } else {
            setErrorMessage("You must have a default Macaw SDK for the workspace");
            return false;
        }
        return true;
    }

    /**
     * Returns false only when writing the JSON file throws an IOException, after logging an error
     * status through the plugin activator. A failed delete for an empty list is printed, and true
     * is still returned.
     */
    private boolean storeSdkInfo() {

        IPath dataPath = PreferenceConstants.getPreferenceFileStorePath();
        IPath dataFilePath = dataPath.append(MacawConstants.STORE_MACAW_SDK_INSTALLS);

        if (!(this.sdkInstalls == null || this.sdkInstalls.isEmpty())) {

            File dataFile = dataFilePath.toFile();
            // FileWriter overwrites any existing file, and try-with-resources closes the
            // JsonWriter even if building the array throws.
            try (JsonWriter jsonWriter = Json.createWriter(new FileWriter(dataFile))) {

                JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
                // Each SdkInfo contributes one object to the array, built from its toJson builder,
                // in list order.
                this.sdkInstalls.forEach(i -> jsonArrayBuilder.add(i.toJson()
                        .build()));

                jsonWriter.writeArray(jsonArrayBuilder.build());

            } catch (IOException e) {
                Activator.getDefault()
                .logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to store SDK data", e));
                return false;
            }
        } else { //if sdk list is empty, delete the file
            try {
                Files.deleteIfExists(Paths.get(dataFilePath.toOSString()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * The contents of this UI preference is stored only when the OK button is
     * clicked on the preferences dialog.
     */
    @Override
    public boolean performOk() {
        // This call only updates the page's messages. Whether OK succeeds depends only on the
        // result of storeSdkInfo.
        validateSdkLocations();
        return storeSdkInfo();
    }

    /**
     * Create contents of the preference page.
     * @param parent
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Two columns: the table on the left and the button column on the right.
        GridLayout glContainer = new GridLayout(2, false);
        glContainer.marginHeight = 0;
        glContainer.marginWidth = 0;
        container.setLayout(glContainer);
        GridData gdContainer = new GridData(SWT.FILL, SWT.FILL, true, true);
        gdContainer.horizontalSpan = 3;
        container.setLayoutData(gdContainer);

        // SWT.MULTI lets Remove act on several selected rows. The check boxes mark the default
        // SDK, not the selection.
        viewer = CheckboxTableViewer.newCheckList(container,
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        viewer.getTable()
        .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createTableColumns();

        ViewContentProvider sdkContentProvider = new ViewContentProvider();
        viewer.setContentProvider(sdkContentProvider);
        // One object serves as both providers, so each row's check mark comes from
        // isDefaultSelection.
        viewer.setCheckStateProvider(sdkContentProvider);
        // NameSorter adds nothing to ViewerSorter, so rows are ordered by ViewerSorter's default
        // comparison.
        viewer.setSorter(new NameSorter());
        viewer.addCheckStateListener(new SdkSelectChangeListener());
        // getElements ignores this input and reads the field directly. A refresh after an in-place
        // change to the list therefore shows the new contents.
        viewer.setInput(sdkInstalls);

        addActionButtons(container);

        return container;
    }

    private void createTableColumns() {

        TableLayout layout = new TableLayout(true);

        TableViewerColumn nameColumn = createTableViewerColumn("Name");
        nameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((SdkInfo) element).getName();
            }
        });
        // Weights 25, 25 and 50 give the Location column half the table width.
        layout.addColumnData(new ColumnWeightData(25));

        TableViewerColumn versionColumn = createTableViewerColumn("Version");
        versionColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((SdkInfo) element).getVersion();
            }
        });
        layout.addColumnData(new ColumnWeightData(25));

        TableViewerColumn locationColumn = createTableViewerColumn("Location");
        locationColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((SdkInfo) element).getLocation();
            }
        });
        layout.addColumnData(new ColumnWeightData(50));

        viewer.getTable()
        .setLayout(layout);
        viewer.getTable()
        .setHeaderVisible(true);
    }

    /**
     * Columns are created in call order, so the label providers and weights in createTableColumns
     * must be added in the same order.
     */
    private TableViewerColumn createTableViewerColumn(String title) {

        final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
        final TableColumn column = viewerColumn.getColumn();
        column.setText(title);
        column.setResizable(true);
        column.setMoveable(true);
        return viewerColumn;
    }

    private void addActionButtons(Composite container) {

        Composite buttonContainer = new Composite(container, SWT.NONE);
        buttonContainer.setLayout(new GridLayout(1, false));
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);

        Button addButton = new Button(buttonContainer, SWT.PUSH);
        addButton.setText("Add...");
        addButton.setLayoutData(gridData);
        addButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Refreshes and revalidates only when the dialog returns OK and the add succeeds.
                // A rejected duplicate leaves its error message shown and page validity unchanged.
                SdkInstallationDialog addDialog = new SdkInstallationDialog(getShell());

                int returnCode = addDialog.open();
                if (returnCode == Window.OK) {

                    boolean added = addSdkInstallation(addDialog.getSdkInfo());
                    if (added) {
                        viewer.refresh();
                        setValid(validateSdkLocations());
                    }
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Nothing to do when the widget is default selected.
            }
        });

        Button editButton = new Button(buttonContainer, SWT.PUSH);
        editButton.setText("Edit...");
        editButton.setLayoutData(gridData);
        editButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // With several rows selected, only the first is edited. An empty selection does
                // nothing.
                StructuredSelection selectedSdk = (StructuredSelection) viewer.getSelection();
                if (!selectedSdk.isEmpty()) {

                    SdkInfo sdkInfo = (SdkInfo) selectedSdk.getFirstElement();
                    SdkInstallationDialog sdkDialog = new SdkInstallationDialog(sdkInfo, getShell());

                    int returnCode = sdkDialog.open();
                    if (returnCode == Window.OK) {
                        // The entry returned by getOldSdkInfo is the one removed from the list,
                        // and the dialog's new SdkInfo replaces it.
                        boolean edited = editSdkInstallation(sdkDialog.getSdkInfo(), sdkDialog.getOldSdkInfo());

                        if (edited) {
                            viewer.refresh();
                            setValid(validateSdkLocations());
                        }
                    }
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Nothing to do when the widget is default selected.
            }
        });

        Button removeButton = new Button(buttonContainer, SWT.PUSH);
        removeButton.setText("Remove...");
        removeButton.setLayoutData(gridData);
        removeButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                // The question is asked even when no row is selected. In that case nothing is
                // removed, but the page is still refreshed and revalidated.
                boolean confirmation = MessageDialog.openQuestion(SdkPreferencePage.this.getShell(), "Remove Macaw SDK",
                        "Are you sure you want to remove the Macaw SDK from the environment?");

                if (confirmation) {
                    // Every selected row is removed, not just the first.
                    List<SdkInfo> removedSdks = ((IStructuredSelection) viewer.getSelection()).toList();
                    removeSdkInstallations(removedSdks);
                    viewer.refresh();
                    setValid(validateSdkLocations());
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Nothing to do when the widget is default selected.
            }
        });
    }

    /**
     * The content provider for the sdk viewer.
     */
    class ViewContentProvider implements IStructuredContentProvider, ICheckStateProvider {

        @Override
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
            // Nothing to do here.
        }

        @Override
        public void dispose() {
            // Nothing to do here.
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // Returns an array copy of the current list on each call, so a refresh always reflects
            // the latest contents.
            return SdkPreferencePage.this.sdkInstalls.toArray();
        }

        @Override
        public boolean isChecked(Object element) {
            SdkInfo sdkInfo = (SdkInfo) element;
            // The check mark mirrors the default flag, so setting the flag and refreshing is
            // enough to update the box.
            return sdkInfo.isDefaultSelection();
        }

        @Override
        public boolean isGrayed(Object element) {
            // Rows are never shown grayed.
            return false;
        }
    }

    /**
     * The label provider for the sdk viewer.
     */
    class ViewLabelProvider extends LabelProvider {

        @Override
        public String getText(Object obj) {
            // Row text comes from the element's toString.
            return obj.toString();
        }

        @Override
        public Image getImage(Object obj) {
            // Every element gets the same shared workbench element image.
            String imageKey = ISharedImages.IMG_OBJ_ELEMENT;
            return PlatformUI.getWorkbench()
                    .getSharedImages()
                    .getImage(imageKey);
        }
    }

    /**
     * The name sorter for the sdk viewer.
     */
    class NameSorter extends ViewerSorter {
    }

    /**
     * The change listener for the sdk viewer.
     */
    class SdkSelectChangeListener implements ICheckStateListener {

        @Override
        public void checkStateChanged(CheckStateChangedEvent event) {

            // Checking a row makes it the only default by clearing the flag on every other entry.
            // Unchecking leaves no default. Example: with A default, checking B gives B true and A
            // false; then unchecking B leaves none, so validation reports "You must select a
            // default Macaw SDK for the workspace".
            SdkInfo targetSdk = (SdkInfo) event.getElement();
            if (event.getChecked()) {
                targetSdk.setDefaultSelection(true);
                SdkPreferencePage.this.sdkInstalls.forEach(s -> {
                    // Compares by reference, so only the exact object that was checked keeps its
                    // flag.
                    if (s != targetSdk) {
                        s.setDefaultSelection(false);
                    }
                });
            } else {
                targetSdk.setDefaultSelection(false);
            }

            // The refresh is needed so the other rows' check boxes clear to match their reset
            // flags.
            SdkPreferencePage.this.viewer.refresh();
            SdkPreferencePage.this.setValid(validateSdkLocations());
        }
    }

    /**
     * Nothing to set up here, because the SDK list is already loaded by the constructor.
     */
    @Override
    public void init(IWorkbench workbench) {
        // Nothing to do when the preference page is initialized.
    }
}
