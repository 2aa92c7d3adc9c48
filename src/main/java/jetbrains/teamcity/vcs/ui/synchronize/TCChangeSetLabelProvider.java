/*
 * Supplies the text and images of the change-set tree in the synchronize view. A private delegate
 * names change sets and renders resources through a workbench label provider, while the inherited
 * SynchronizationLabelProvider takes the delegate's output and adds overlays from the diff that
 * getDiff finds for each element's resource. The flat-layout check reads the page configuration
 * from the extension site, and answers false while no site is set. Disposing the outer provider
 * disposes the delegate, which in turn disposes its workbench provider.
 */
package jetbrains.teamcity.vcs.ui.synchronize;

import jetbrains.teamcity.SharedImages;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.ui.mapping.ITeamContentProviderManager;
import org.eclipse.team.ui.mapping.SynchronizationLabelProvider;
import org.eclipse.team.ui.synchronize.ISynchronizePageConfiguration;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Labels of {@link TCChangeSetContentProvider}: change sets by name with the change-set image, resources as the
 * workbench shows them (in the flat layout a file with the path of its folder), all with the synchronize overlays.
 */
@SuppressWarnings("restriction")
public class TCChangeSetLabelProvider extends SynchronizationLabelProvider {

	/**
	 * Created with the instance and handed out by getDelegateLabelProvider; it is an inner class,
	 * so it can call isFlatLayout of the enclosing provider.
	 */
	private final ILabelProvider myDelegate = new LabelProvider() {
		private final WorkbenchLabelProvider myResources = new WorkbenchLabelProvider();

		@Override
		public String getText(Object element) {
			if (element instanceof ChangeSet)
				return ((ChangeSet) element).getName();
			String text = myResources.getText(element);
			IResource resource = element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(IResource.class) : null;
			// Only files get the suffix, and only in the flat layout, where no folder node above
			// them shows their location; e.g. Foo.java in /proj/src shows as "Foo.java -
			// proj/src", the folder path made relative so it has no leading slash.
			if (resource != null && resource.getType() == IResource.FILE && isFlatLayout())
				return String.format("%s - %s", text, resource.getParent().getFullPath().makeRelative()); //$NON-NLS-1$
			return text;
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof ChangeSet)
				return SharedImages.getImageByPath(SharedImages.CHANGESET);
			return myResources.getImage(element);
		}

		@Override
		public void dispose() {
			myResources.dispose();
			super.dispose();
		}
	};

	@Override
	protected ILabelProvider getDelegateLabelProvider() {
		return myDelegate;
	}

	/** The diff of a resource, from which the synchronize overlay (outgoing change, addition, ...) is drawn. */
	@Override
	protected IDiff getDiff(Object element) {
		IResource resource = element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(IResource.class) : null;
		// Without a synchronization context there is no diff tree to ask, so null is returned, as
		// it is for elements that do not adapt to a resource.
		return resource != null && getContext() != null ? getContext().getDiffTree().getDiff(resource) : null;
	}

	private boolean isFlatLayout() {
		if (getExtensionSite() == null)
			return false;
		Object configuration = getExtensionSite().getExtensionStateModel().getProperty(
				ITeamContentProviderManager.P_SYNCHRONIZATION_PAGE_CONFIGURATION);
		return configuration instanceof ISynchronizePageConfiguration
				&& ITeamContentProviderManager.FLAT_LAYOUT.equals(((ISynchronizePageConfiguration) configuration)
						.getProperty(ITeamContentProviderManager.PROP_PAGE_LAYOUT));
	}

	@Override
	public void dispose() {
		myDelegate.dispose();
		super.dispose();
	}
}
