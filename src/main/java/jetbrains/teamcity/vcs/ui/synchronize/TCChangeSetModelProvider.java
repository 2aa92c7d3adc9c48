/*
 * Defines the model provider of the change-set view and the resource mappings it hands out.
 * getMappings and createMappings wrap each resource in a TCResourceMapping that reports this
 * provider's id, covers its resource to infinite depth, and counts as equal to any other mapping
 * of the same resource. The compare adapter, reached through getAdapter, writes those mappings to
 * a memento as portable path and resource type, and rebuilds them into fresh mappings on restore.
 * getProvider looks up the platform's instance by id and logs rather than throws when the lookup
 * fails.
 */
package jetbrains.teamcity.vcs.ui.synchronize;

import java.util.ArrayList;

import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ModelProvider;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.ui.mapping.ISynchronizationCompareAdapter;
import org.eclipse.team.ui.mapping.SynchronizationCompareAdapter;
import org.eclipse.ui.IMemento;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of the local changes view (id jetbrains.teamcity.core.changeModel, declared in plugin.xml as a model
 * provider extending the resource model): workspace resources grouped into the change sets of the remote-run
 * providers. Its mappings are plain resource mappings carrying its id; the content extension
 * {@link TCChangeSetContentProvider} shows the change sets.
 */
public class TCChangeSetModelProvider extends ModelProvider {
	public static final String ID = Constants.Views.MODEL_PROVIDER_ID;

	/**
	 * Memento keys: one child per resource under RESOURCE_KEY, with the full path and IResource
	 * type as its attributes; save and restore must agree on all three.
	 */
	private static final String RESOURCE_KEY = "resource"; //$NON-NLS-1$
	private static final String PATH_KEY = "path"; //$NON-NLS-1$
	private static final String TYPE_KEY = "type"; //$NON-NLS-1$

	/** A resource (the workspace root, a project, folder or file) with everything below it. */
	static class TCResourceMapping extends ResourceMapping {
		private final IResource myResource;

		TCResourceMapping(@NotNull IResource resource) {
			myResource = resource;
		}

		@Override
		public Object getModelObject() {
			return myResource;
		}

		@Override
		public String getModelProviderId() {
			return ID;
		}

		@Override
		public IProject[] getProjects() {
			// The workspace root has no project of its own, so it maps to all projects in the
			// workspace; any other resource maps to the single project that holds it.
			if (myResource.getType() == IResource.ROOT)
				return ((IWorkspaceRoot) myResource).getProjects();
			return new IProject[] { myResource.getProject() };
		}

		@Override
		public ResourceTraversal[] getTraversals(ResourceMappingContext context, IProgressMonitor monitor) {
			// For the root, the traversal starts at each of its projects rather than at the root
			// itself; either way it reaches all descendants and uses no flags.
			if (myResource.getType() == IResource.ROOT)
				return new ResourceTraversal[] { new ResourceTraversal(getProjects(), IResource.DEPTH_INFINITE,
						IResource.NONE) };
			return new ResourceTraversal[] { new ResourceTraversal(new IResource[] { myResource },
					IResource.DEPTH_INFINITE, IResource.NONE) };
		}

		@Override
		public boolean contains(ResourceMapping mapping) {
			Object other = mapping.getModelObject();
			// Containment is a path-prefix test, so a mapping contains itself and everything below
			// it; e.g. /p/src contains /p/src/A.java but not /p/srcgen, since IPath compares whole
			// segments. A mapping whose model object is not a resource is never contained.
			return other instanceof IResource
					&& myResource.getFullPath().isPrefixOf(((IResource) other).getFullPath());
		}

		@Override
		public boolean equals(Object other) {
			// Equality and hashCode both rest only on the wrapped resource, so two mappings of the
			// same resource are interchangeable in sets and maps.
			return other instanceof TCResourceMapping && ((TCResourceMapping) other).myResource.equals(myResource);
		}

		@Override
		public int hashCode() {
			return myResource.hashCode();
		}
	}

	/** Saves the mappings of the view (as resource paths) and compares the resources it shows with their base. */
	private static class CompareAdapter extends SynchronizationCompareAdapter {
		public void save(ResourceMapping[] mappings, IMemento memento) {
			for (ResourceMapping mapping : mappings) {
				Object object = mapping.getModelObject();
				if (object instanceof IResource) {
					IMemento child = memento.createChild(RESOURCE_KEY);
					// The portable form keeps '/' separators, so Path.fromPortableString parses it
					// back the same way; the type is stored too because a path alone does not say
					// whether to make a folder or a file handle.
					child.putString(PATH_KEY, ((IResource) object).getFullPath().toPortableString());
					child.putInteger(TYPE_KEY, ((IResource) object).getType());
				}
			}
		}

		public ResourceMapping[] restore(IMemento memento) {
			ArrayList<IResource> resources = new ArrayList<IResource>();
			for (IMemento child : memento.getChildren(RESOURCE_KEY)) {
				String path = child.getString(PATH_KEY);
				Integer type = child.getInteger(TYPE_KEY);
				// A child missing either attribute is skipped rather than failing the whole
				// restore.
				if (path != null && type != null) {
					IResource resource = handle(Path.fromPortableString(path), type);
					if (resource != null)
						resources.add(resource);
				}
			}
			// The restored resources are handles made from paths; nothing here checks that they
			// still exist.
			return createMappings(resources.toArray(new IResource[resources.size()]));
		}

		@Nullable
		private static IResource handle(IPath path, int type) {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			switch (type) {
			case IResource.ROOT:
				return root;
			case IResource.PROJECT:
				// A project handle is found by name, the last segment of a path such as /proj.
				return root.getProject(path.lastSegment());
			case IResource.FOLDER:
				return root.getFolder(path);
			case IResource.FILE:
				return root.getFile(path);
			// Unknown type values give null, which restore drops.
			default:
				return null;
			}
		}
	}

	private final CompareAdapter myCompareAdapter = new CompareAdapter();

	/** The instance the platform made from the plug-in's extension; null when it cannot be had. */
	@Nullable
	public static ModelProvider getProvider() {
		try {
			// A CoreException from creating the provider is logged as is; a NullPointerException
			// is logged as the id not being declared. Both then fall through to the null return.
			return ModelProvider.getModelProviderDescriptor(ID).getModelProvider();
		} catch (CoreException e) {
			Debug.getInstance().log(Debug.DEBUG_VCS, e);
		} catch (NullPointerException e) {
			Debug.getInstance().log(Debug.DEBUG_VCS, String.format("Model provider %s is not declared", ID)); //$NON-NLS-1$
		}
		return null;
	}

	/** One mapping of this model per resource. */
	@NotNull
	public static ResourceMapping[] createMappings(@NotNull IResource[] resources) {
		ResourceMapping[] out = new ResourceMapping[resources.length];
		for (int i = 0; i < resources.length; i++)
			out[i] = new TCResourceMapping(resources[i]);
		return out;
	}

	@Override
	public ResourceMapping[] getMappings(IResource resource, ResourceMappingContext context, IProgressMonitor monitor) {
		// Every resource, whatever its type, gets exactly one mapping of this model.
		return createMappings(new IResource[] { resource });
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		// Only the compare adapter is answered here; every other adapter type goes to the
		// superclass.
		if (adapter == ISynchronizationCompareAdapter.class)
			return (T) myCompareAdapter;
		return super.getAdapter(adapter);
	}
}
