package jetbrains.teamcity.ui.views.model;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.util.Finder;
import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.core.workflow.WorkItemFactory;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Provides custom adapters for build type tree nodes
 *
 */
public class AdapterFactory implements IAdapterFactory {
	/**
	 * Returns an object which is an instance of the given class
	 * associated with the given object.  
	 * <p>
	 * This implementation adapts only {@link ProjectTreeBuildTypeNode}
	 * @param adapterType the adapter class to look up. 
	 *		Supported classes are: {@link IWorkItem}, {@link BuildType}
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Only build type nodes are adapted; any other object, or an adapter type other than the
		// two listed, gets null.
		if (adaptableObject instanceof ProjectTreeBuildTypeNode) {
			ProjectTreeBuildTypeNode bt = (ProjectTreeBuildTypeNode) adaptableObject;
			BuildType type = bt.getBuildType();
			if (adapterType == IWorkItem.class) {
				//adapt only failed steps - these are only workitems
				if (type.getStatus().isFailed()) {
					// A work item is returned only for a failed build type whose project is found
					// in the current snapshot; otherwise the method falls through to null.
					BuildProject project = Finder.findBuildProjectById(
							Activator.getDefault().getSnapshot(),
							type.getProjectId());
					if (project != null) {
						//create the workitem if it does not exist yet
						WorkItemFactory factory = WorkItemFactory.getFactory(Activator.getDefault().getSnapshot().getSummaryProvider().getSummary());
						IWorkItem workitem = factory.findWorkitem(project,type);
						// createWorkitem runs only when findWorkitem finds nothing for this
						// project and build type.
						if (workitem == null) workitem = factory.createWorkitem(project,type);
						return workitem; 
					}
				}
			} else if (adapterType == BuildType.class) {
				return type;
			}
		}		
        return null;
	}

	/**
	 * Returns the adapter list for this plug-in.
	 */
	public Class[] getAdapterList() {
		// Must list exactly the types getAdapter handles.
		return new Class[]{IWorkItem.class, BuildType.class};
	}
}
