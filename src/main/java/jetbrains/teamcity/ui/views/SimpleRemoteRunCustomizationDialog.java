/*
 * A resizable dialog for customizing a remote run: the user picks a build agent, sets the priority
 * and rebuild-dependencies flags, and edits three name/value tables (configuration parameters,
 * system properties, environment variables). The constructor builds working maps by laying any
 * existing customization over the defaults. createDialogArea turns those maps into widgets.
 * okPressed reads the widgets back, keeps only entries that differ from the defaults, and stores a
 * RemoteRunCustomData that getCustomData returns after the dialog closes. A shared placeholder
 * agent, listed first in the combo, stands for "no specific agent" and becomes a null agent in the
 * result.
 */
package jetbrains.teamcity.ui.views;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.BuildAgentData;
import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.core.remote.RemoteRunCustomData;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;

public class SimpleRemoteRunCustomizationDialog extends TrayDialog {
	/**
	 * Build type names longer than this are cut to this many characters in the caption, and the
	 * full name is shown as the tooltip instead.
	 */
	private static final int MAX_DESCRIPTION_LENGTH = 75;
	/**
	 * Custom button id, registered in createButtonsForButtonBar and matched in buttonPressed so
	 * that pressing it reverts the form instead of going through the default button handling.
	 */
	private static final int REVERT_BUTTON_ID = 8111;
	/**
	 * Placeholder agent with id -1 that is shared by all dialogs. Selecting it leaves
	 * mySelectedAgent null, which is what gets passed to RemoteRunCustomData.
	 */
	private static final BuildAgentData ourFastestIdleAgent = new BuildAgentData(-1, Messages.getString("SimpleRemoteRunCustomizationDialog.fake_agent_name"), false, false);
	/**
	 * Agent to submit on OK, kept current by the combo listener; myAgent only holds the agent from
	 * the existing customization and is used for the initial combo selection.
	 */
	private BuildAgentData mySelectedAgent;
	private final Collection<BuildAgentData> myAgents;
	private ComboViewer myAgentsViewer;
	private final BuildType myBuildType;
	private VariablesTableControl myPropsTable;
	private VariablesTableControl myEnvTable;
	/**
	 * Working copies shown and edited in the tables: the defaults first, then overwritten by any
	 * existing customization.
	 */
	private final Map<String, String> myConfigParams = new HashMap<String, String>();
	private final Map<String, String> myProps = new HashMap<String, String>();
	private final Map<String, String> myEnvs = new HashMap<String, String>();
	private Button myOrderButton;
	private Button myRebuildButton;
	/**
	 * Stays null until OK is pressed.
	 */
	private RemoteRunCustomData myCustomData;
	private boolean isHighestPriority;
	private boolean isRebuildDependencies;
	private BuildAgentData myAgent;
	private final Map<String, String> myDefaultProps;
	private final Map<String, String> myDefaultEnvs;
	private final Collection<String> myValuePatterns;
	private final Map<String, String> myDefaultConfigParams;
	private VariablesTableControl myConfigTable;

	/**
	 * valuePatterns and the three default maps must be non-null, because Collections.unmodifiable*
	 * throws on null; existingCustomization may be null.
	 */
	public SimpleRemoteRunCustomizationDialog(final Shell shell, final BuildType customizeFor, final Collection<String> valuePatterns, @NotNull final Collection<BuildAgentData> availableAgents, final RemoteRunCustomData existingCustomization, final Map<String, String> defaultConfigParams, final Map<String, String> defaultPropMap, final Map<String, String> defaultEnvMap) {
		super(shell);
		myAgents = Collections.unmodifiableCollection(availableAgents);
		myBuildType = customizeFor;
		myValuePatterns = Collections.unmodifiableCollection(valuePatterns);
		myDefaultConfigParams = Collections.unmodifiableMap(defaultConfigParams);
		myDefaultProps = Collections.unmodifiableMap(defaultPropMap);
		myDefaultEnvs = Collections.unmodifiableMap(defaultEnvMap);
		// Defaults go in first so that customized values replace them: with default a=1 and
		// existing a=2, the table starts with a=2.
		myConfigParams.putAll(myDefaultConfigParams);
		myProps.putAll(myDefaultProps);
		myEnvs.putAll(myDefaultEnvs);
		if (null != existingCustomization) {
			// mySelectedAgent is seeded here as well because the combo's initial selection is set
			// before its listener is attached, so no event would set it; pressing OK without
			// touching the combo then keeps this agent.
			mySelectedAgent = myAgent = existingCustomization.getAgent();
			isHighestPriority = existingCustomization.isHighestPriority();
			isRebuildDependencies = existingCustomization.isRebuildDependencies();
			myConfigParams.putAll(existingCustomization.getConfigParameters());
			myProps.putAll(existingCustomization.getSystemProperties());
			myEnvs.putAll(existingCustomization.getEnvVariables());
		}
	}

	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("SimpleRemoteRunCustomizationDialog.dialog_title")); //$NON-NLS-1$
		newShell.setMinimumSize(600, 300);
	}

	@Override
	protected void setShellStyle(final int newShellStyle) {
		// Adds SWT.RESIZE to whatever style the base dialog requests.
		super.setShellStyle(newShellStyle | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(1, false));
		root.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Widgets are stacked in one grid column in this order: agent caption and combo, run
		// options, parameter tables, then a separator above the button bar.
		createAgentsViewer(root);
		createOptionsControl(root);
		createCustomParamsControl(root);
		final Label separator = new Label(root, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		initHelp(parent);
		return root;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Added after the standard buttons and not as the default button, so Enter still triggers
		// the base default button.
		createButton(parent, REVERT_BUTTON_ID, Messages.getString("SimpleRemoteRunCustomizationDialog.revert.button"), false); //$NON-NLS-1$
	}

	@Override
	protected void buttonPressed(final int buttonId) {
		if (REVERT_BUTTON_ID == buttonId) {
			// Returns early so that reverting never closes the dialog.
			revert();
			return;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Puts the placeholder agent back in the combo and unchecks both options whatever their
	 * initial state was, then asks each table to revert; the working maps are not re-copied here.
	 */
	private void revert() {
		myAgentsViewer.setSelection(new StructuredSelection(ourFastestIdleAgent));
		myOrderButton.setSelection(false);
		myRebuildButton.setSelection(false);
		myConfigTable.revert();
		myPropsTable.revert();
		myEnvTable.revert();
	}

	private void createOptionsControl(final Composite root) {
		final Group runOptionsGroup = new Group(root, SWT.NONE);
		runOptionsGroup.setText(Messages.getString("SimpleRemoteRunCustomizationDialog.runoptions.group")); //$NON-NLS-1$
		runOptionsGroup.setLayout(new GridLayout(1, true));
		runOptionsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		myOrderButton = new Button(runOptionsGroup, SWT.CHECK);
		myOrderButton.setText(Messages.getString("SimpleRemoteRunCustomizationDialog.order.button")); //$NON-NLS-1$
		myOrderButton.setSelection(isHighestPriority);
		myRebuildButton = new Button(runOptionsGroup, SWT.CHECK);
		myRebuildButton.setText(Messages.getString("SimpleRemoteRunCustomizationDialog.rebuild.burtton")); //$NON-NLS-1$
		myRebuildButton.setSelection(isRebuildDependencies);
	}

	/**
	 * Builds a vertical SashForm with three panes, each holding a label over a table; every table
	 * receives its defaults, its working map and the shared value patterns.
	 */
	@SuppressWarnings({"ConstantConditions"})
	private void createCustomParamsControl(final Composite root) {
		final Group buildParamsGroup = new Group(root, SWT.NONE);
		buildParamsGroup.setText(Messages.getString("SimpleRemoteRunCustomizationDialog.buildparameters.group")); //$NON-NLS-1$
		final GridLayout groupLayout = new GridLayout(1, true);
		buildParamsGroup.setLayout(groupLayout);
		final GridData groupData = new GridData(GridData.FILL_BOTH);
		buildParamsGroup.setLayoutData(groupData);
		// Margins are changed after setLayout, which still takes effect because GridLayout reads
		// them when layout runs.
		groupLayout.marginWidth = 0;
		groupLayout.marginHeight = 0;
		final SashForm sashForm = new SashForm(buildParamsGroup, SWT.VERTICAL);
		final GridLayout sashLayout = new GridLayout(1, false);
		sashForm.setLayout(sashLayout);
		final GridData sashData = new GridData(GridData.FILL_BOTH);
		sashForm.setLayoutData(sashData);
		final Composite configPane = new Composite(sashForm, SWT.NONE);
		final GridLayout configPaneLayout = new GridLayout(1, false);
		configPaneLayout.marginWidth = 0;
		configPaneLayout.marginHeight = 0;
		configPane.setLayout(configPaneLayout);
		configPane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final CLabel configLabel = new CLabel(configPane, SWT.NONE);
		configLabel.setText("Configuration parameters:");
		myConfigTable = new VariablesTableControl("jetbrains.teamcity.ui.customization.configparameters",configPane, myDefaultConfigParams, myConfigParams, myValuePatterns);
		myConfigTable.getControl().setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));
		final Composite propsPane = new Composite(sashForm, SWT.NONE);
		final GridLayout propsPaneLayout = new GridLayout(1, false);
		propsPaneLayout.marginWidth = 0;
		propsPaneLayout.marginHeight = 0;
		propsPane.setLayout(propsPaneLayout);
		propsPane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final CLabel sysPropLabel = new CLabel(propsPane, SWT.NONE);
		sysPropLabel.setText(Messages.getString("SimpleRemoteRunCustomizationDialog.sysprop.table")); //$NON-NLS-1$
		myPropsTable = new VariablesTableControl("jetbrains.teamcity.ui.customization.sysprops",propsPane, myDefaultProps, myProps, myValuePatterns);
		myPropsTable.getControl().setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));
		final Composite envPane = new Composite(sashForm, SWT.NONE);
		final GridLayout envPaneLayout = new GridLayout(1, false);
		envPaneLayout.marginWidth = 0;
		envPaneLayout.marginHeight = 0;
		envPane.setLayout(envPaneLayout);
		envPane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final CLabel envPropLabel = new CLabel(envPane, SWT.NONE);
		envPropLabel.setText(Messages.getString("SimpleRemoteRunCustomizationDialog.env.table")); //$NON-NLS-1$
		myEnvTable = new VariablesTableControl("jetbrains.teamcity.ui.customization.envs",envPane, myDefaultEnvs, myEnvs, myValuePatterns);
		myEnvTable.getControl().setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));
		// Forces the sash panes to lay out their newly created children.
		sashForm.layout(true);
	}

	private void createAgentsViewer(final Composite parent) {
		final CLabel label = new CLabel(parent, SWT.NONE);
		initConfigurationsDescription(label);
		myAgentsViewer = new ComboViewer(parent);
		myAgentsViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		myAgentsViewer.setContentProvider(new AgentsContentProvider(myAgents));
		// The input is only a token, since AgentsContentProvider ignores it and returns its own
		// list.
		myAgentsViewer.setInput(this);
		// The listener is attached only after this call, so the initial selection does not fire
		// it.
		myAgentsViewer.setSelection(new StructuredSelection(null != myAgent ? myAgent : ourFastestIdleAgent));
		myAgentsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				// Reads the viewer's selection rather than the event's, clears the agent, and
				// stores it again only when it is a real agent rather than the placeholder.
				final Object selected = ((StructuredSelection) myAgentsViewer.getSelection()).getFirstElement();
				mySelectedAgent = null;
				if (!isDefaultAgent(selected)) {
					mySelectedAgent = (BuildAgentData) selected;
				}
			}
		});
	}

	private boolean isDefaultAgent(final Object selected) {
		// Relies on BuildAgentData.equals to recognise the placeholder.
		return ourFastestIdleAgent.equals(selected);
	}

	/**
	 * A null build type means several configurations are being customized and gets a generic
	 * caption. For a 100-character name, the caption uses the first 75 characters and the tooltip
	 * shows all 100.
	 */
	private void initConfigurationsDescription(final CLabel label) {
		if (myBuildType != null) {
			final String fullName = myBuildType.getFullName();
			if (fullName.length() > MAX_DESCRIPTION_LENGTH) {
				label.setToolTipText(fullName);
				label.setText(MessageFormat.format(Messages.getString("SimpleRemoteRunCustomizationDialog.caption_single_config_long"), fullName.substring(0, MAX_DESCRIPTION_LENGTH))); //$NON-NLS-1$ 
			}
			else {
				label.setText(MessageFormat.format(Messages.getString("SimpleRemoteRunCustomizationDialog.caption_single_config"), fullName)); //$NON-NLS-1$
			}
		}
		else {
			label.setText(Messages.getString("SimpleRemoteRunCustomizationDialog.caption_multiple_config")); //$NON-NLS-1$
		}
	}

	/**
	 * Copies the agents, sorts them by name, then inserts the placeholder at index 0 so it comes
	 * first whatever the sort order.
	 */
	private static class AgentsContentProvider implements IStructuredContentProvider {
		private final ArrayList<BuildAgentData> myAgents;

		public AgentsContentProvider(@NotNull final Collection<BuildAgentData> agents) {
			myAgents = new ArrayList<BuildAgentData>(agents);
			Collections.sort(myAgents, new Comparator<BuildAgentData>() {
				public int compare(final BuildAgentData o1, final BuildAgentData o2) {
					// Plain String.compareTo, so the ordering is case-sensitive and every agent
					// name must be non-null.
					return o1.getName().compareTo(o2.getName());
				}
			});
			myAgents.add(0, ourFastestIdleAgent);
		}

		public Object[] getElements(final Object inputElement) {
			return myAgents.toArray();
		}

		public void dispose() {
		}

		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		}

	}

	private void initHelp(final Composite container) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(container,"jetbrains.teamcity.help.remoteRunCustomizationDialog");
	}

	@Override
	protected void okPressed() {
		// Widget state has to be read before super.okPressed closes the dialog and disposes the
		// widgets.
		final boolean isHighestPriority = myOrderButton.getSelection();
		final boolean isRebuildDeps = myRebuildButton.getSelection();
		final HashMap<String, String> configBuffer = new HashMap<String, String>();
		configBuffer.putAll(myConfigTable .getValues());
		final HashMap<String, String> propsBuffer = new HashMap<String, String>();
		propsBuffer.putAll(myPropsTable.getValues());
		final HashMap<String, String> envBuffer = new HashMap<String, String>();
		envBuffer.putAll(myEnvTable.getValues());
		// Only values that differ from the defaults are stored, so an untouched table yields an
		// empty map.
		myCustomData = new RemoteRunCustomData(mySelectedAgent, isHighestPriority, isRebuildDeps, filterUnchanged(configBuffer, myDefaultConfigParams), filterUnchanged(propsBuffer, myDefaultProps), filterUnchanged(envBuffer, myDefaultEnvs));
		super.okPressed();
	}

	/**
	 * Keeps keys that are missing from the defaults or whose value differs from the default. With
	 * defaults {a=1,b=2} and elements {a=1,b=3,c=4}, the result is {b=3,c=4}. A default key that
	 * was removed from the table leaves no trace in the result.
	 */
	private Map<String, String>filterUnchanged(final Map<String, String> elements, final Map<String, String> defaults) {
		final HashMap<String, String> out = new HashMap<String, String>();
		for (final Map.Entry<String, String> element : elements.entrySet()) {
			final String key = element.getKey();
			final String value = element.getValue();
			if (!defaults.containsKey(key)) {
				out.put(key, value);
				continue;
			}
			if (!value.equals(defaults.get(key))) {
				out.put(key, value);
			}
		}
		return out;
	}

	/**
	 * Returns null if the dialog was cancelled or OK was never pressed.
	 */
	public RemoteRunCustomData getCustomData() {
		return myCustomData;
	}
}
