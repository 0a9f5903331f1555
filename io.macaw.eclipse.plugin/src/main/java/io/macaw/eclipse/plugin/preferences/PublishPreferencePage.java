/*
 * Keeps an in-memory list of MDR repository entries, shows it in a checkbox table and writes it to
 * a JSON file when OK is pressed. Each time the page becomes visible it checks for a default SDK:
 * without one a stack layout shows an error panel, with one the template and the repository list
 * are reloaded from storage, dropping any unsaved edits. The Add, Edit and Remove buttons change
 * the shared `repositories` list and then refresh the viewer, whose content provider reads that
 * same list. The check box marks the default repository, and checking one entry unchecks the
 * others. createContents must run before setVisible, because setVisible uses the stack layout and
 * the viewer that it builds.
 */
package io.macaw.eclipse.plugin.preferences;

import io.macaw.eclipse.core.preferences.PreferenceConstants;
import io.macaw.eclipse.plugin.Activator;
import io.macaw.eclipse.plugin.model.RepositoryInfo;
import io.macaw.eclipse.plugin.ui.dialogs.RepositoryDialog;
import io.macaw.eclipse.plugin.utils.MacawConstants;
import io.macaw.eclipse.plugin.utils.SdkUtils;
import io.macaw.eclipse.plugin.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonWriter;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference page for managing the Macaw MDR repositories used for publishing. The repositories
 * are stored as JSON in the preference file store; one of them can be checked as the default.
 */

public class PublishPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{

	private final Logger logger;
	/**
	 * Its rows and check boxes both come from BuildServerContentProvider, which reads
	 * `repositories` directly.
	 */
	private CheckboxTableViewer viewer;
	/**
	 * Stays null until the page is first shown with an SDK set; storeRepositoryInfo treats null as
	 * nothing to save.
	 */
	private List<RepositoryInfo> repositories;
	/**
	 * setVisible sets its topControl to either errorContainer or publishContainer.
	 */
	private StackLayout stackLayout;
	private Composite errorContainer;
	private Composite publishContainer;
	/**
	 * Prefills the Add dialog; a failed template load leaves the earlier value in place, which is
	 * null on first load.
	 */
	private RepositoryInfo templateRepoInfo;

	public PublishPreferencePage()
	{
		super();
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.setDescription("Repository Settings:");
	}

	/**
	 * Runs on every show, so the SDK check repeats and the list is reloaded each time the page
	 * appears.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			if (SdkUtils.getDefaultMacawSdk() == null)
			{
				stackLayout.topControl = errorContainer;
				setErrorMessage("No SDK location defined");
			}
			else
			{
				stackLayout.topControl = publishContainer;
				setErrorMessage(null);
				initializeRepositories();
			}
			// Relayout of the stack's parent is needed for a changed topControl to be drawn.
			stackLayout.topControl.getParent().layout();
		}
		super.setVisible(visible);
	}

	/**
	 * A failed template load is only logged; the list still loads, and the Add dialog then uses
	 * its no-template constructor if no template was loaded before.
	 */
	private void initializeRepositories()
	{
		try
		{
			this.templateRepoInfo = Utils.loadTemplateFromPublishGlobalsFile();
		}
		catch (IOException ie)
		{
			Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to load repository template from macawpublish.globals", ie));
		}
		repositories = Utils.loadRepositories();
		viewer.setInput(repositories);
		viewer.refresh();
	}

	/**
	 * The first entry in an empty list becomes the default, so a non-empty list starts with a
	 * checked entry. Names are compared with equals, so case matters. Example: with list [a],
	 * adding "a" sets the error and returns false with the list unchanged, while adding "b"
	 * appends it unchecked.
	 */
	private boolean addRepository(RepositoryInfo repoInfo)
	{
		setErrorMessage(null);
		setMessage(null);
		if (repositories.size() == 0)
		{
			repoInfo.setDefaultSelection(true);
			repositories.add(repoInfo);
			logger.info(String.format("Added repository - %s", repoInfo.getDetails()));
			return true;
		}
		for (RepositoryInfo existingRepo : repositories)
		{
			if (existingRepo.getName().equals(repoInfo.getName()))
			{
				setErrorMessage(String.format("A repository with name %s already exists!", existingRepo.getName()));
				return false;
			}
		}
		repositories.add(repoInfo);
		logger.info(String.format("Added repository - %s", repoInfo.getDetails()));
		return true;
	}

	private boolean editRepository(RepositoryInfo repoInfo, RepositoryInfo oldRepoInfo)
	{
		// The old entry is removed first so that keeping the same name does not clash with itself
		// in addRepository.
		repositories.remove(oldRepoInfo);
		boolean status = addRepository(repoInfo);
		if (!status)
		{ // add back the original repo if the updated one is rejected
			// A rejected edit re-adds the old entry at the end of the list, so its row can move in
			// the table.
			repositories.add(oldRepoInfo);
		}
		else
		{
			logger.info(String.format("Updated repository ( %s ) to ( %s )", oldRepoInfo.getDetails(), repoInfo.getDetails()));
		}
		return status;
	}

	/**
	 * Entries are removed in one call; if the default is among them no other entry is promoted, so
	 * no row stays checked.
	 */
	private void removeRepositories(List<RepositoryInfo> removedRepos)
	{
		repositories.removeAll(removedRepos);
		for (RepositoryInfo repoInfo : removedRepos)
		{
			logger.info(String.format("Removed repository - %s", repoInfo.getDetails()));
		}
	}

	/**
	 * Returns false only when writing fails; that error is also set as the page message.
	 */
	private boolean storeRepositoryInfo()
	{
		IPath dataPath = PreferenceConstants.getPreferenceFileStorePath();
		// The file sits under the preference file store path, named by
		// MacawConstants.STORE_MACAW_REPOS.
		IPath dataFilePath = dataPath.append(MacawConstants.STORE_MACAW_REPOS);
		// A list that was never loaded, while no SDK is set, leaves the stored file as it is.
		if (repositories == null)
		{
			return true;
		}
		// An empty list deletes the file instead of writing an empty array. A failed delete is
		// only logged and still counts as success.
		if (repositories.isEmpty())
		{
			try
			{
				Files.deleteIfExists(Paths.get(dataFilePath.toOSString()));
			}
			catch (IOException ie)
			{
				Activator.getDefault().logStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID, "Unable to delete repository preferences", ie));
			}
			return true; // if there is no repository no need to persist
		}
		File storeFile = dataFilePath.toFile();
		// Each write replaces the whole file with one JSON array built from every entry's toJson;
		// closing the JsonWriter also closes the FileWriter. An IOException from opening the file
		// is caught below too.
		try (JsonWriter writer = Json.createWriter(new FileWriter(storeFile));)
		{
			JsonArrayBuilder repoArrayBuilder = Json.createArrayBuilder();
			for (RepositoryInfo repoInfo : repositories)
			{
				repoArrayBuilder.add(repoInfo.toJson().build());
			}
			writer.writeArray(repoArrayBuilder.build());
		}
		catch (IOException ie)
		{
			String errMesg = "Unable to store repository preferences";
			setErrorMessage(errMesg);
			Activator.getDefault().logStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, errMesg, ie));
			return false;
		}
		return true;
	}

	/**
	 * Clears messages first so a stale duplicate-name error does not stay on the page; a false
	 * result from the store keeps the preference dialog open.
	 */
	@Override
	public boolean performOk()
	{
		setErrorMessage(null);
		setMessage(null);
		return storeRepositoryInfo();
	}

	/**
	 * Builds both stack children; neither is shown until setVisible picks the topControl.
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		container.setLayout(mainLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Create a stack container switching between the repository table and the no SDK error
		Composite stackContainer = new Composite(container, SWT.NONE);
		this.stackLayout = new StackLayout();
		this.stackLayout.marginHeight = 0;
		this.stackLayout.marginWidth = 0;
		stackContainer.setLayout(this.stackLayout);
		stackContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Create error container
		errorContainer = new Composite(stackContainer, SWT.NONE);
		errorContainer.setLayout(new GridLayout());
		errorContainer.setLayoutData(new GridData(SWT.FILL));
		Label label = new Label(errorContainer, SWT.NONE);
		label.setText("You need to add an SDK first to proceed");
		// Create publish container
		this.publishContainer = new Composite(stackContainer, SWT.NONE);
		GridLayout containerLayout = new GridLayout(2, false);
		containerLayout.marginHeight = 0;
		containerLayout.marginWidth = 0;
		this.publishContainer.setLayout(containerLayout);
		GridData containerData = new GridData(SWT.FILL, SWT.FILL, true, true);
		containerData.horizontalSpan = 3;
		publishContainer.setLayoutData(containerData);
		// MULTI lets Remove act on several rows, while Edit uses only the first selected one.
		viewer = CheckboxTableViewer.newCheckList(publishContainer, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		createTableColumns();
		BuildServerContentProvider contentProvider = new BuildServerContentProvider();
		viewer.setContentProvider(contentProvider);
		// The same object serves as content and check-state provider, so each refresh redraws the
		// check boxes from isDefaultSelection.
		viewer.setCheckStateProvider(contentProvider);
		viewer.addCheckStateListener(new BuildServerSelectChangeListener());
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addActionButtons(publishContainer);
		return publishContainer;
	}

	/**
	 * One Name column with weight 100 takes the table's full width.
	 */
	private void createTableColumns()
	{
		TableLayout layout = new TableLayout();
		// Column 1 : Name of repo
		TableViewerColumn nameColumn = createTableViewerColumn("Name");
		nameColumn.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				RepositoryInfo repoInfo = (RepositoryInfo) element;
				return repoInfo.getName();
			}
		});
		layout.addColumnData(new ColumnWeightData(100));
		viewer.getTable().setLayout(layout);
		viewer.getTable().setHeaderVisible(true);
	}

	private TableViewerColumn createTableViewerColumn(String title)
	{
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setResizable(true);
		column.setMoveable(true);
		return viewerColumn;
	}

	/**
	 * publishContainer has two grid columns, so the table sits in the first and this one-column
	 * stack of buttons in the second.
	 */
	private void addActionButtons(Composite parent)
	{
		Composite buttonContainer = new Composite(parent, SWT.NONE);
		buttonContainer.setLayout(new GridLayout(1, false));

		GridData buttonData = new GridData(GridData.FILL_HORIZONTAL);
		Button addButton = new Button(buttonContainer, SWT.PUSH);
		addButton.setText("Add...");
		addButton.setLayoutData(buttonData);
		addButton.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				RepositoryDialog repoDialog;
				// The template, when loaded, prefills the new repository dialog.
				if (templateRepoInfo != null)
				{
					repoDialog = new RepositoryDialog(templateRepoInfo, getShell());					
				}
				else
				{
					repoDialog = new RepositoryDialog(getShell());
				}
				int returnCode = repoDialog.open();
				if (returnCode == Window.OK)
				{
					// The table is refreshed only when the entry was added; otherwise the
					// duplicate-name error set by addRepository stays visible.
					if (addRepository(repoDialog.getRepositoryInfo()))
					{
						viewer.refresh();
					}
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{

			}

		});

		Button editButton = new Button(buttonContainer, SWT.PUSH);
		editButton.setText("Edit...");
		editButton.setLayoutData(buttonData);
		editButton.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// With nothing selected the button does nothing.
				StructuredSelection selection = (StructuredSelection) viewer.getSelection();
				if (!selection.isEmpty())
				{
					RepositoryInfo repoInfo = (RepositoryInfo) selection.getFirstElement();
					RepositoryDialog repoDialog = new RepositoryDialog(repoInfo, getShell());
					int returnCode = repoDialog.open();
					if (returnCode == Window.OK)
					{
						editRepository(repoDialog.getRepositoryInfo(), repoDialog.getOldRepositoryInfo());
						viewer.refresh();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{

			}

		});

		Button removeButton = new Button(buttonContainer, SWT.PUSH);
		removeButton.setText("Remove...");
		removeButton.setLayoutData(buttonData);
		removeButton.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The question is asked even with an empty selection, in which case confirming
				// removes nothing.
				boolean confirmation = MessageDialog.openQuestion(getShell(), "Remove Macaw MDR Repository", "Are you sure you want to remove the selected Macaw MDR repository from the environment?");
				if (confirmation)
				{
					removeRepositories(((IStructuredSelection) viewer.getSelection()).toList());
					viewer.refresh();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{

			}

		});

	}

	@Override
	public void init(IWorkbench workbench)
	{
	}

	/**
	 * getElements ignores its input argument and returns the page's current list, so setInput and
	 * refresh only make the viewer read it again.
	 */
	class BuildServerContentProvider implements IStructuredContentProvider, ICheckStateProvider
	{
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput)
		{

		}

		@Override
		public void dispose()
		{

		}

		@Override
		public Object[] getElements(Object inputElement)
		{
			return repositories.toArray();
		}

		@Override
		public boolean isChecked(Object element)
		{
			return ((RepositoryInfo) element).isDefaultSelection();
		}

		@Override
		public boolean isGrayed(Object element)
		{
			return false;
		}

	}

	/**
	 * Keeps at most one default: checking an entry sets it and clears every other entry, compared
	 * by identity; unchecking leaves no default. Example: with a checked, checking b makes b true
	 * and a false, and the refresh clears a's box.
	 */
	class BuildServerSelectChangeListener implements ICheckStateListener
	{
		@Override
		public void checkStateChanged(CheckStateChangedEvent event)
		{
			RepositoryInfo targetRepo = (RepositoryInfo) event.getElement();
			if (event.getChecked())
			{
				targetRepo.setDefaultSelection(true);
				for (RepositoryInfo repoInfo : repositories)
				{
					if (repoInfo == targetRepo)
					{
						continue;
					}
					repoInfo.setDefaultSelection(false);
				}
			}
			else
			{
				targetRepo.setDefaultSelection(false);
			}
			viewer.refresh();
		}
	}

}
