/*
 * Provides an Eclipse Team synchronize participant that shows the workspace's outgoing changes
 * through a TeamCity change-set model, with merging turned off. Every instance shares one static
 * merge context, built lazily by createContext. Its scope manager swaps the platform scope for
 * ResourceMappingScopeWrapper, which records mappings added later, for example when a supervised
 * project is opened. init fills the memento with default settings and mappings before the
 * superclass reads it. asCompareInput shows read-only remote content on the left side, and page
 * configuration uses reflection to drop the platform's change set action group.
 */
package jetbrains.teamcity.vcs.ui.synchronize;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.ProjectStateDispatcher;
import jetbrains.teamcity.core.ReflectionUtil;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.ITCResourceContentProvider;
import jetbrains.teamcity.core.util.Resources;
import jetbrains.teamcity.ui.actions.ExpandAllAction;
import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;
import jetbrains.teamcity.vcs.TCWorkspaceRemoteRunProvider;
import jetbrains.teamcity.vcs.TCWorkspaceSubscriber;
import jetbrains.teamcity.vcs.ui.TCChangeSetCapability;

import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.IModelProviderDescriptor;
import org.eclipse.core.resources.mapping.ModelProvider;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.mapping.ISynchronizationScope;
import org.eclipse.team.core.mapping.ISynchronizationScopeChangeListener;
import org.eclipse.team.core.mapping.ISynchronizationScopeManager;
import org.eclipse.team.core.mapping.provider.MergeContext;
import org.eclipse.team.core.mapping.provider.SynchronizationContext;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.subscribers.SubscriberMergeContext;
import org.eclipse.team.core.subscribers.SubscriberScopeManager;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.internal.core.mapping.CompoundResourceTraversal;
import org.eclipse.team.internal.core.mapping.ResourceMappingInputScope;
import org.eclipse.team.internal.core.mapping.ResourceMappingScope;
import org.eclipse.team.internal.ui.TeamUIPlugin;
import org.eclipse.team.internal.ui.Utils;
import org.eclipse.team.internal.ui.mapping.AbstractCompareInput;
import org.eclipse.team.internal.ui.mapping.ResourceModelTraversalCalculator;
import org.eclipse.team.internal.ui.synchronize.ChangeSetCapability;
import org.eclipse.team.internal.ui.synchronize.IChangeSetProvider;
import org.eclipse.team.internal.ui.synchronize.actions.ChangeSetActionGroup;
import org.eclipse.team.ui.mapping.ISynchronizationCompareAdapter;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;
import org.eclipse.team.ui.synchronize.ISynchronizePageConfiguration;
import org.eclipse.team.ui.synchronize.ModelSynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ModelSynchronizeParticipantActionGroup;
import org.eclipse.team.ui.synchronize.SynchronizePageActionGroup;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;

/**
 * Serves as its own change set provider through getChangeSetCapability and as a Team UI preference
 * listener. The listeners registered in the constructor stay registered until dispose.
 */
public class TCModelParticipant extends ModelSynchronizeParticipant implements IChangeSetProvider, IPropertyChangeListener
{
	public static final String VIEWER_ID = "jetbrains.teamcity.vcs.ui.workspaceSynchronization";
	/**
	 * One merge context shared by all instances. It is created on the first createContext call and
	 * set back to null when any instance is disposed, so the next call builds a new one.
	 */
	private static TCSubscriberMergeContext ourContext;
	private final TCChangeSetCapability myChangeSetCapability;
	/**
	 * Kept so disposeListeners can unregister the same instance that setupListeners added.
	 */
	private ProjectStateDispatcher.IProjectStateChangedListener myProjectsListener;
	private final TCWorkspaceRemoteRunProvider myWorkspaceProvider;
	/**
	 * Memento keys that init, loadMappings and saveMappings use to store participant settings, the
	 * refresh schedule and the saved mappings.
	 */
	private static final String CTX_PARTICIPANT_SETTINGS = "org.eclipse.team.ui.MODEL_PARTICIPANT_SETTINGS";
	private static final String CTX_REFRESH_SCHEDULE_SETTINGS = "org.eclipse.team.ui.MODEL_PARTICIPANT_REFRESH_SCHEDULE";
	private static final String CTX_PARTICIPANT_MAPPINGS = "org.eclipse.team.ui.MODEL_PARTICIPANT_MAPPINGS";
	private static final String CTX_MODEL_PROVIDER_ID = "modelProviderId";
	private static final String CTX_MODEL_PROVIDER_MAPPINGS = "mappings";
	private static final String CTX_REFRESHSCHEDULE_INTERVAL = "org.eclipse.team.ui.CTX_REFRESHSCHEDULE_INTERVAL";

	/**
	 * Reacts to project state changes by adding newly opened supervised projects to the shared
	 * context's scope.
	 */
	private class ProjectStateChangedListener implements ProjectStateDispatcher.IProjectStateChangedListener
	{
		private final TCModelParticipant myParticipant;

		ProjectStateChangedListener(TCModelParticipant participant)
		{
			this.myParticipant = participant;
		}

		/**
		 * Nothing is removed from the scope when projects close, so a closed project's mapping
		 * stays in it.
		 */
		public void projectClosed(final IProject... projects)
		{
		}

		public void projectOpened(final IProject... projects)
		{
			for (final IProject project : projects)
			{
				try
				{
					// A CoreException here is logged below, and the loop moves on to the next
					// opened project.
					if(myWorkspaceProvider.getSubscriber().isSupervised(project))
					{
						// Each supervised project gets its own background job, so the scope update
						// and delta firing run off the thread that reported the open.
						Job updateScopeSchedule = new Job("Expanding scope...") {
							protected IStatus run(final IProgressMonitor monitor) {
								// Only the first mapping returned for this single project is used.
								final ResourceMapping[] mappings = TCChangeSetModelProvider.createMappings(new IResource[] { project });

								TCSubscriberMergeContext context = (TCSubscriberMergeContext) myParticipant.getContext();
								// The cast holds because the scope manager's scope is a
								// ResourceMappingScopeWrapper. The addMapping call below therefore
								// goes through the wrapper, which also records the mapping in its
								// input mappings.
								final ResourceMappingScope scope = (ResourceMappingScope) context.getScopeManager().getScope();

								try
								{
									final ResourceTraversal[] traversals = mappings[0].getTraversals(
											ResourceMappingContext.LOCAL_CONTEXT,
											Constants.NULL_PROGRESS_MONITOR);
									scope.addMapping(mappings[0], traversals);
									final TCWorkspaceSubscriber workspaceSubscriber = myWorkspaceProvider.getSubscriber();
									// Firing sync-changed deltas for the collected members makes
									// subscriber listeners re-evaluate the newly opened project's
									// resources.
									final Collection<IResource> members = Resources.traverse(2, 4, project);
									workspaceSubscriber.subscriberResourceChanged(SubscriberChangeEvent.asSyncChangedDeltas(workspaceSubscriber, members.toArray(new IResource[members.size()])));

									return Status.OK_STATUS;
								}
								catch (CoreException e)
								{
									return e.getStatus();
								}
							}

							// Joining the synchronize-operation family puts this job in that
							// family as well as its own.
							@Override
							public boolean belongsTo(Object family) {
								return ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION.equals(family) || super.belongsTo(family);
							}
						};
						updateScopeSchedule.schedule();
					}
				}
				catch (CoreException e)
				{
					Activator.getDefault().getLog().log(e.getStatus());
				}
			}
		}
	}

	/**
	 * Gets the provider, which dispose releases again, and registers listeners at once. Every
	 * constructed instance therefore needs dispose to unregister them.
	 */
	public TCModelParticipant()
	{
		myWorkspaceProvider = Activator.getDefault().getProvider();
		myChangeSetCapability = new TCChangeSetCapability(myWorkspaceProvider.getChangeSetManager());
		setName(Messages.getString("TCModelParticipant_participant_name"));
		setupListeners();
	}

	private void setupListeners()
	{
		myProjectsListener = new ProjectStateChangedListener(this);
		ProjectStateDispatcher.getInstance().addListener(myProjectsListener);
		TeamUIPlugin.addPropertyChangeListener(this);
	}

	/**
	 * Unregisters in the reverse order of setupListeners. The null check covers an instance whose
	 * project listener was never created.
	 */
	private void disposeListeners()
	{
		TeamUIPlugin.removePropertyChangeListener(this);
		if(myProjectsListener != null)
		{
			ProjectStateDispatcher.getInstance().removeListener(myProjectsListener);
		}
	}

	/**
	 * Only the global-ignores-changed property starts a rescan. All other Team UI property changes
	 * are ignored.
	 */
	public void propertyChange(PropertyChangeEvent event) {

		if (event.getProperty().equals("org.eclipse.team.uiglobal_ignores_changed")) {

			Job scanner = new Job("Global ignores scanner")
			{
				protected IStatus run(IProgressMonitor monitor)
				{
					Debug.TimestampMarker scannerMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", "Global ignores scanner");
					TCWorkspaceSubscriber workspaceSubscriber = myWorkspaceProvider.getSubscriber();
					long count = 0;
					try
					{
						// Collects members under every subscriber root and fires sync-changed
						// deltas for all of them, so resources are re-evaluated against the new
						// ignore list.
						final Collection<IResource> members = Resources.traverse(2, 4, workspaceSubscriber.roots());
						count += members.size();
						workspaceSubscriber.subscriberResourceChanged(SubscriberChangeEvent.asSyncChangedDeltas(myWorkspaceProvider.getSubscriber(), members.toArray(new IResource[members.size()])));
					}
					catch (CoreException e)
					{
						// A failed traversal is only logged. The job still returns OK, and the
						// marker reports a count of 0.
						Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
					}
					scannerMarker.report(String.format("%s traversed", count));
					return Status.OK_STATUS;
				}
				@Override
				public boolean belongsTo(Object family)
				{
					return ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION.equals(family) || super.belongsTo(family);
				}
			};
			scanner.schedule();
		}
	}

	/**
	 * Builds a scope manager over the workspace root and an initialized context only while
	 * ourContext is null. Later calls return the same object until dispose clears it.
	 */
	private TCSubscriberMergeContext createContext()
	{
		if(ourContext == null)
		{
			final SubscriberScopeManager manager = TCSubscriberMergeContext.createScopeManager(myWorkspaceProvider, TCChangeSetModelProvider.createMappings(new IResource[] {ResourcesPlugin.getWorkspace().getRoot()}));
			ourContext = TCSubscriberMergeContext.createContext(myWorkspaceProvider.getSubscriber(), manager);
		}
		return ourContext;
	}

	/**
	 * Ignores the manager it is given and returns the shared context, so restored participants
	 * join the existing one.
	 */
	protected MergeContext restoreContext(ISynchronizationScopeManager manager) throws CoreException
	{
		return createContext();
	}

	/**
	 * Delegates to the no-argument constructor, so this participant also uses the shared context
	 * from createContext.
	 */
	public TCModelParticipant(SynchronizationContext context)
	{
		this();
	}

	/**
	 * Reads each saved mapping child, finds its model provider by id and lets that provider's
	 * compare adapter restore the mappings. Children with no id, an unknown provider or no adapter
	 * are skipped, and a CoreException is logged before the next child is tried. The result is an
	 * empty array, not null, when nothing is restored.
	 */
	private ResourceMapping[] loadMappings(final IMemento settings) throws PartInitException {
		List<ResourceMapping> result = new ArrayList<ResourceMapping>();
		final IMemento[] children = settings.getChildren(CTX_PARTICIPANT_MAPPINGS);
		for (IMemento memento : children)
		{
			String id = memento.getString(CTX_MODEL_PROVIDER_ID);
			if (id != null) {
				final IModelProviderDescriptor desc = ModelProvider.getModelProviderDescriptor(id);
				if (desc == null)
					continue;
				try {
					final ModelProvider provider = desc.getModelProvider();
					final ISynchronizationCompareAdapter adapter = Utils.getCompareAdapter(provider);
					if (adapter != null)
					{
						final ResourceMapping[] mappings = adapter.restore(memento.getChild(CTX_MODEL_PROVIDER_MAPPINGS));
						Collections.addAll(result, mappings);
					}
				} catch (CoreException e) {
					TeamUIPlugin.log(e);
				}
			}
		}

		return result.toArray(new ResourceMapping[result.size()]);
	}

	/**
	 * Writes the format that loadMappings reads: one child per model provider with a compare
	 * adapter, holding the provider id and a nested mappings child. Providers without an adapter
	 * are not saved.
	 */
	private void saveMappings(final ISynchronizationScope inputScope, final IMemento settings) {

		final ModelProvider[] providers = inputScope.getModelProviders();
		for (ModelProvider provider : providers)
		{
			final ISynchronizationCompareAdapter adapter = Utils.getCompareAdapter(provider);
			if (adapter != null) {
				final IMemento child = settings.createChild(CTX_PARTICIPANT_MAPPINGS);
				final String id = provider.getDescriptor().getId();
				child.putString(CTX_MODEL_PROVIDER_ID, id);
				adapter.save(inputScope.getMappings(id), child.createChild(CTX_MODEL_PROVIDER_MAPPINGS));
			}
		}
	}

	/**
	 * Adds defaults and mappings to the memento before super.init, so the superclass reads them.
	 * With a null memento, all of this is skipped.
	 */
	@Override
	public void init(String secondaryId, IMemento memento) throws PartInitException
	{
		if(memento != null)
		{
			IMemento settings = memento.getChild(CTX_PARTICIPANT_SETTINGS);
			if (settings == null) {
				settings = memento.createChild(CTX_PARTICIPANT_SETTINGS);
			}

			IMemento scheduleSettings = settings.getChild(CTX_REFRESH_SCHEDULE_SETTINGS);
			if (scheduleSettings == null) {
				scheduleSettings = settings.createChild(CTX_REFRESH_SCHEDULE_SETTINGS);
			}

			// Defaults are written only when missing. On a first start with an empty memento, the
			// interval becomes 3600 and startupAction becomes "populate", while stored values are
			// left alone.
			Integer refreshInterval = scheduleSettings.getInteger(CTX_REFRESHSCHEDULE_INTERVAL);
			if(refreshInterval == null)
			{
				scheduleSettings.putInteger(CTX_REFRESHSCHEDULE_INTERVAL, 3600);
				Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("%s: refreshInterval set to \"%s\"", getClass().getSimpleName(), 3600));
			}
			String startupAction = settings.getString("startupAction");
			if(startupAction == null)
			{
				settings.putString("startupAction", "populate");
				Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("%s: startupAction set to \"%s\"", getClass().getSimpleName(), "populate"));
			}

			// Mapping fallback order: saved mappings first, then the shared scope's input
			// mappings, then a new workspace-root mapping added to that scope. Example: with
			// nothing saved and an empty scope, one root mapping is created and added, then saved
			// through saveMappings.
			ResourceMapping[] mappings = loadMappings(settings);
			if(mappings == null || mappings.length == 0)
			{
				// The cast relies on the scope manager having installed
				// ResourceMappingScopeWrapper as its scope.
				final ResourceMappingScopeWrapper scope = (ResourceMappingScopeWrapper) createContext().getScope();
				mappings = scope.getInputMappings();
				if(mappings == null || mappings.length == 0)
				{
					mappings = TCChangeSetModelProvider.createMappings(new IResource[] {ResourcesPlugin.getWorkspace().getRoot()});
					try
					{
						scope.addMapping(mappings[0], mappings[0].getTraversals(ResourceMappingContext.LOCAL_CONTEXT, Constants.NULL_PROGRESS_MONITOR));
					}
					catch (CoreException e)
					{
						// A traversal failure becomes PartInitException, which stops init before
						// super.init runs.
						throw new PartInitException(e.getStatus());
					}
				}
				saveMappings(scope.asInputScope(), settings);
			}
		}

		super.init(secondaryId, memento);
	}

	/**
	 * Releases the provider and the listeners before the superclass dispose, then clears the
	 * shared context so the next participant builds a fresh one.
	 */
	public void dispose()
	{
		myWorkspaceProvider.release();
		disposeListeners();
		super.dispose();
		ourContext = null;
	}

	protected boolean isViewerContributionsSupported()
	{
		return true;
	}

	protected ModelSynchronizeParticipantActionGroup createMergeActionGroup()
	{
		return new ModelSynchronizeParticipantActionGroup();
	}

	/**
	 * Uses the TeamCity scope manager, which wraps its scope and initializes change sets before
	 * the superclass initialization.
	 */
	protected ISynchronizationScopeManager createScopeManager(ResourceMapping[] mappings)
	{
		return TCSubscriberMergeContext.createScopeManager(myWorkspaceProvider, mappings);
	}

	public String getId()
	{
		return "jetbrains.teamcity.vcs.ui.TCModelParticipant";
	}

	/**
	 * Returns the same value as getId.
	 */
	public String getSecondaryId()
	{
		return getId();
	}

	/**
	 * For resources that carry a content provider adapter, the superclass compare input is
	 * changed: its kind comes from the subscriber's SyncInfo, and its left side becomes a
	 * read-only node over that adapter's content. Other objects, and resources without an adapter,
	 * get the superclass input.
	 */
	@Override
	public ICompareInput asCompareInput(Object object)
	{
		final ICompareInput input = super.asCompareInput(object);
		if (input instanceof AbstractCompareInput)
		{
			try
			{
				if (object instanceof IResource)
				{
					final IResource resource = (IResource) object;
					final SyncInfo info = myWorkspaceProvider.getSubscriber().getSyncInfo(resource);
					final ITCResourceContentProvider adapter = info.getAdapter(
							ITCResourceContentProvider.class);
					if (adapter != null)
					{
						// The content is read into memory once here, so the node below can hand
						// out any number of fresh streams over the same bytes.
						final byte[] content = Util.readBytes(adapter.getContent());
						((AbstractCompareInput) input).setKind(info.getKind());
						// The replacement node keeps the original left resource but reports itself
						// as not editable and read-only.
						final ResourceNode left = (ResourceNode) input.getLeft();
						final ResourceNode wrapper = new ResourceNode(left.getResource())
						{
							public boolean isEditable()
							{
								return false;
							}

							public boolean isReadOnly()
							{
								return true;
							}

							// Each call returns a new stream positioned at the start, so repeated
							// reads by the compare editor each see the full content.
							protected InputStream createStream() throws CoreException
							{
								return new ByteArrayInputStream(content);
							}

							public byte[] getContent()
							{
								return content;	
							}
						};
						((AbstractCompareInput) input).setLeft(wrapper);
					}
					return input;
				}
				else
				{
					return super.asCompareInput(object);
				}
			}
			catch (Exception e)
			{
				Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
				return input;
			}
		}
		return input;
	}

	public ChangeSetCapability getChangeSetCapability()
	{
		return myChangeSetCapability;
	}

	@Override
	protected void initializeConfiguration(ISynchronizePageConfiguration config)
	{
		// The viewer id and the active TeamCity change model are set before the superclass
		// configuration runs. The traversal calculator is passed in as a property.
		config.setProperty(ISynchronizePageConfiguration.P_VIEWER_ID, VIEWER_ID);
		config.setProperty("org.eclipse.team.ui.activeModelProvider", true);
		config.setProperty("org.eclipse.team.ui.activeModelProvider", "jetbrains.teamcity.core.changeModel");
		final TCResourceModelTraversalCalculator calculator = new TCResourceModelTraversalCalculator(config);
		config.setProperty("org.eclipse.team.ui.resourceModelraversalCalculator", calculator);
		super.initializeConfiguration(config);
		// Runs after the superclass configuration, so a change set action group it may have added
		// is already present when removal runs.
		setupActions(config);
	}

	@Override
	public ModelProvider[] getEnabledModelProviders()
	{
		// The set merges the superclass providers with the change-set provider, so that provider
		// appears once even if already enabled. The array order is not defined.
		final HashSet<ModelProvider> providers = new HashSet<ModelProvider>();
		providers.addAll(Arrays.asList(super.getEnabledModelProviders()));
		providers.add(TCChangeSetModelProvider.getProvider());
		return providers.toArray(new ModelProvider[providers.size()]);
	}

	/**
	 * Adds the TeamCity action group, then removes any change set action group. It removes one
	 * again each time the context-menu property changes.
	 */
	private void setupActions(final ISynchronizePageConfiguration config)
	{
		config.addActionContribution(new ActionGroup());
		removeChangeSetActionGroup(config);
		config.addPropertyChangeListener(new IPropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				if (ISynchronizePageConfiguration.P_CONTEXT_MENU.equals(event.getProperty()))
				{
					removeChangeSetActionGroup(config);
				}
			}
		});
	}

	private void removeChangeSetActionGroup(ISynchronizePageConfiguration config)
	{
		// Reads the configuration's action contribution list by reflection. A null result skips
		// the removal. getListeners returns an array, so removing contributions inside the loop
		// leaves the iteration unaffected.
		final ListenerList contributionList = ReflectionUtil.getAttribute(config, ListenerList.class, "actionContributions");
		if(contributionList != null)
		{
			for (Object listener : contributionList.getListeners())
			{
				if (listener instanceof ChangeSetActionGroup)
				{
					config.removeActionContribution((SynchronizePageActionGroup) listener);
				}
			}
		}
	}

	/**
	 * Limits the page to outgoing mode with three-way comparison, defines its menu groups and adds
	 * an expand-all toolbar action.
	 */
	private class ActionGroup extends ModelSynchronizeParticipantActionGroup
	{
		@Override
		public void initialize(ISynchronizePageConfiguration config)
		{
			config.setSupportedModes(ISynchronizePageConfiguration.OUTGOING_MODE);
			config.setMode(ISynchronizePageConfiguration.OUTGOING_MODE);
			config.setComparisonType(ISynchronizePageConfiguration.THREE_WAY);
			config.setProperty(ISynchronizePageConfiguration.P_TOOLBAR_MENU, new String[] { "synchronize", "navigate", "additions" });
			config.setProperty(ISynchronizePageConfiguration.P_VIEW_MENU, new String[] { "layout", "additions" });
			config.setProperty(ISynchronizePageConfiguration.P_CONTEXT_MENU, new String[] { "synchronize", "file", "edit", "navigate", "sort", "additions" });
			super.initialize(config);
			// The page viewer is cast to TreeViewer, so this group needs a tree-based page.
			appendToGroup(ISynchronizePageConfiguration.P_TOOLBAR_MENU, "navigate", new ExpandAllAction((TreeViewer) config.getPage().getViewer()));
		}
	}

	/**
	 * Disables merging. The merge context's merge operations below are empty as well.
	 */
	public boolean isMergingEnabled()
	{
		return false;
	}

	/**
	 * Builds a scope manager whose scope is replaced by ResourceMappingScopeWrapper, so mappings
	 * added later show up among the input mappings.
	 */
	private static class TCSubscriberScopeManager extends SubscriberScopeManager
	{
		private final TCWorkspaceRemoteRunProvider myProvider;

		public TCSubscriberScopeManager(TCWorkspaceRemoteRunProvider provider, ResourceMapping[] inputMappings, boolean consultModels)
		{
			super(provider.getSubscriber().getName(), inputMappings, provider.getSubscriber(), consultModels);
			myProvider = provider;
			// The wrapper is installed only when the superclass has created a scope. Otherwise the
			// scope is left as is.
			final ResourceMappingScope delegate = (ResourceMappingScope) getScope();
			if(delegate != null)
			{
				final ResourceMappingScopeWrapper wrapper = new ResourceMappingScopeWrapper(delegate, this);
				setScope(wrapper);
			}
		}

		/**
		 * Writes the superclass's scope field by reflection, because it is replaced after
		 * construction.
		 */
		private void setScope(ISynchronizationScope scope)
		{
			ReflectionUtil.setAttribute(this, ISynchronizationScope.class, "scope", scope);
		}

		/**
		 * The change-set manager's sets are initialized before the superclass initialization, so
		 * they already exist when the scope initializes.
		 */
		@Override
		public void initialize(IProgressMonitor monitor) throws CoreException
		{
			((TCWorkspaceChangeSetManager) myProvider.getChangeSetManager()).internalInitializeSets(monitor);
			super.initialize(monitor);
		}
	}

	/**
	 * Forwards almost every call to the wrapped scope. It also keeps a record of mappings added
	 * later, which getInputMappings reports alongside the original ones.
	 */
	private static class ResourceMappingScopeWrapper extends ResourceMappingScope
	{
		private final ResourceMappingScope myDelegate;
		/**
		 * Holds every mapping passed to addMapping. It is a set, so adding the same mapping twice
		 * stores it once.
		 */
		private final HashSet<ResourceMapping> myMappings = new HashSet<ResourceMapping>();

		public ResourceMappingScopeWrapper(ResourceMappingScope delegate, TCSubscriberScopeManager manager)
		{
			// The superclass gets the delegate's input mappings as they were at construction.
			// Later additions live only in myMappings.
			super(delegate.getInputMappings(), manager);
			myDelegate = delegate;
		}

		@Override
		public ResourceTraversal[] addMapping(ResourceMapping mapping, ResourceTraversal[] traversals)
		{
			// The mapping is recorded before the delegate adds it, so it is counted as an input
			// mapping even if the delegate call throws.
			myMappings.add(mapping);
			return myDelegate.addMapping(mapping, traversals);
		}

		@Override
		public void addScopeChangeListener(ISynchronizationScopeChangeListener listener)
		{
			myDelegate.addScopeChangeListener(listener);
		}

		/**
		 * Wraps this wrapper rather than the delegate, so saveMappings sees the scope as the
		 * wrapper presents it.
		 */
		public ISynchronizationScope asInputScope()
		{
			return new ResourceMappingInputScope(this);
		}

		@Override
		public boolean contains(IResource resource)
		{
			return myDelegate.contains(resource);
		}

		@Override
		public boolean equals(Object obj)
		{
			// Returns whatever delegate.equals(obj) returns, and hashCode below likewise comes
			// from the delegate.
			return myDelegate.equals(obj);
		}

		@Override
		public void fireTraversalsChangedEvent(ResourceTraversal[] newTraversals, ResourceMapping[] newMappings)
		{
			myDelegate.fireTraversalsChangedEvent(newTraversals, newMappings);
		}

		@Override
		public CompoundResourceTraversal getCompoundTraversal()
		{
			return myDelegate.getCompoundTraversal();
		}

		@Override
		public ResourceMappingContext getContext()
		{
			return myDelegate.getContext();
		}

		/**
		 * Unions the recorded additions with the construction-time inputs. Example: a scope built
		 * for roots A and B, with project C added when it opened, reports {A, B, C} in no fixed
		 * order.
		 */
		@Override
		public ResourceMapping[] getInputMappings()
		{
			final HashSet<ResourceMapping> out = new HashSet<ResourceMapping>();
			out.addAll(myMappings);
			out.addAll(Arrays.asList(super.getInputMappings()));
			return out.toArray(new ResourceMapping[out.size()]);
		}

		@Override
		public ResourceMapping getMapping(Object modelObject)
		{
			return myDelegate.getMapping(modelObject);
		}

		@Override
		public ResourceMapping[] getMappings()
		{
			return myDelegate.getMappings();
		}

		@Override
		public ResourceMapping[] getMappings(String id)
		{
			return myDelegate.getMappings(id);
		}

		@Override
		public ModelProvider[] getModelProviders()
		{
			return myDelegate.getModelProviders();
		}

		@Override
		public IProject[] getProjects()
		{
			return myDelegate.getProjects();
		}

		@Override
		public IResource[] getRoots()
		{
			return myDelegate.getRoots();
		}

		@Override
		public ResourceTraversal[] getTraversals()
		{
			return myDelegate.getTraversals();
		}

		@Override
		public ResourceTraversal[] getTraversals(ResourceMapping mapping)
		{
			return myDelegate.getTraversals(mapping);
		}

		@Override
		public ResourceTraversal[] getTraversals(String modelProviderId)
		{
			return myDelegate.getTraversals(modelProviderId);
		}

		@Override
		public boolean hasAdditionalMappings()
		{
			return myDelegate.hasAdditionalMappings();
		}

		@Override
		public boolean hasAdditonalResources()
		{
			return myDelegate.hasAdditonalResources();
		}

		@Override
		public int hashCode()
		{
			return myDelegate.hashCode();
		}

		@Override
		public void refresh(ResourceMapping[] mappings)
		{
			myDelegate.refresh(mappings);
		}

		@Override
		public void removeScopeChangeListener(ISynchronizationScopeChangeListener listener)
		{
			myDelegate.removeScopeChangeListener(listener);
		}

		@Override
		public void reset()
		{
			myDelegate.reset();
		}

		@Override
		public void setHasAdditionalMappings(boolean hasAdditionalMappings)
		{
			myDelegate.setHasAdditionalMappings(hasAdditionalMappings);
		}

		@Override
		public void setHasAdditionalResources(boolean hasAdditionalResources)
		{
			myDelegate.setHasAdditionalResources(hasAdditionalResources);
		}

		@Override
		public String toString()
		{
			return myDelegate.toString();
		}
	}

	/**
	 * In the flat page layout, adds each resource's full parent location to its label.
	 */
	private class TCResourceModelTraversalCalculator extends ResourceModelTraversalCalculator
	{
		private final ISynchronizePageConfiguration myConfiguration;

		public TCResourceModelTraversalCalculator(ISynchronizePageConfiguration config)
		{
			myConfiguration = config;
			try
			{
				// Sets the superclass's configuration field by reflection. Any failure is logged
				// only, and myConfiguration still drives isFlatPageLayout.
				ReflectionUtil.setAttribute(this, ISynchronizePageConfiguration.class, "configuration", config);
			}
			catch (Throwable t)
			{
				Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", t);
			}
		}

		/**
		 * For a resource in the flat layout, keeps the superclass label up to its first " - " and
		 * appends the parent's absolute OS location. Example: "Foo.java - src/pkg" becomes
		 * "Foo.java - <parent location> ", with a trailing space. Other elements and layouts keep
		 * the superclass label.
		 */
		@Override
		public String getLabel(Object elementOrPath)
		{
			final Object element = internalGetElement(elementOrPath);
			boolean flatPageLayout = isFlatPageLayout();
			final String label = super.getLabel(elementOrPath);
			if(flatPageLayout && element instanceof IResource)
			{
				final String name = label.split(" - ")[0].trim();
				final String parentPath = ((IResource) element).getParent().getLocation().makeAbsolute().toOSString();
				return String.format("%s - %s ", name, parentPath);
			}
			return label;
		}

		/**
		 * Returns false when no configuration is set or the page layout property is missing.
		 */
		private boolean isFlatPageLayout()
		{
			if(myConfiguration != null)
			{
				String pageLayout = (String) myConfiguration.getProperty("org.eclipse.team.ui.pageLayout");
				return pageLayout != null && pageLayout.equals("org.eclipse.team.ui.flatLayout");
			}
			return false;
		}

		/**
		 * Tree paths are reduced to their last segment. Other objects pass through unchanged.
		 */
		private Object internalGetElement(Object elementOrPath)
		{
			if (elementOrPath instanceof TreePath)
			{
				final TreePath tp = (TreePath) elementOrPath;
				return  tp.getLastSegment();
			}
			else
			{
				return elementOrPath;
			}
		}
	}

	/**
	 * A subscriber merge context whose merge operations do nothing, matching isMergingEnabled
	 * returning false.
	 */
	public static class TCSubscriberMergeContext extends SubscriberMergeContext
	{
		/**
		 * Builds its mappings from the subscriber's roots and creates a TCSubscriberScopeManager
		 * with model consultation turned on.
		 */
		public static SubscriberScopeManager createScopeManager(final TCWorkspaceRemoteRunProvider provider, ResourceMapping[] otherMappings)
		{
			final IResource[] projects = provider.getSubscriber().roots();
			final ResourceMapping[] ownMappings = TCChangeSetModelProvider.createMappings(projects);
			return new TCSubscriberScopeManager(provider, ownMappings, true);
		}

		/**
		 * The context is initialized right after construction, so callers always get an
		 * initialized context.
		 */
		public static TCSubscriberMergeContext createContext(Subscriber subscriber, ISynchronizationScopeManager manager)
		{
			final TCSubscriberMergeContext mergeContext = new TCSubscriberMergeContext(subscriber, manager);
			mergeContext.initialize();
			return mergeContext;
		}

		protected TCSubscriberMergeContext(Subscriber subscriber, ISynchronizationScopeManager manager)
		{
			super(subscriber, manager);
		}

		/**
		 * Left empty, so no diff is made in sync, marked as merged or rejected through this
		 * context.
		 */
		protected void makeInSync(IDiff diff, IProgressMonitor monitor) throws CoreException
		{
		}

		public void markAsMerged(IDiff node, boolean inSyncHint, IProgressMonitor monitor) throws CoreException
		{
		}

		public void reject(IDiff diff, IProgressMonitor monitor) throws CoreException
		{
		}
	}
}
