/*
 * Lets the platform adapter mechanism turn selected work items and project tree nodes into an
 * action that opens their page on the server. getAdapter answers only requests for OpenURLAction,
 * and getOpenURLAction picks the URL according to the kind of object.
 */
package jetbrains.teamcity.ui;

import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.tests.TestData;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.ui.actions.OpenBuildURLAction;
import jetbrains.teamcity.ui.actions.OpenURLAction;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildTypeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeProjectNode;

import org.eclipse.core.runtime.IAdapterFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used to dynamically create an action to open url for selected object
 */
public class OpenURLActionAdapterFactory implements IAdapterFactory
{
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType)
  {
    if (adaptableObject == null) {
      return null;
    }
    // Any other requested type yields null, matching the single type that getAdapterList declares.
    if (adapterType == OpenURLAction.class) {
      return getOpenURLAction(adaptableObject);
    }
    return null;
  }

  @Nullable
  private OpenURLAction getOpenURLAction(@NotNull Object adaptableObject) {
    // Test items need TestData and configuration items need BuildType from the item's own adapter;
    // when that is missing, or the item has any other type, the switch breaks and null is
    // returned.
    if (adaptableObject instanceof IWorkItem) {
      IWorkItem item = (IWorkItem) adaptableObject;
      switch (item.getType()) {
        case TEST:
          TestData testData = (TestData) item.getAdapter(TestData.class);
          if (testData != null)
            return new OpenBuildURLAction(Util.getTestDetailUrl(item.getProject().getProjectId(), testData.getTestNameId()));
          break;
        case CONFIGURATION:
          BuildType configuration = (BuildType)item.getAdapter(BuildType.class);
          if (configuration != null)
            return new OpenBuildURLAction(Util.getBuildTypeUrl(configuration));
          break;
      }
    } else if (adaptableObject instanceof ProjectTreeProjectNode) {
      // Tree nodes already carry their URL, so it is used as given.
      return new OpenBuildURLAction(((ProjectTreeProjectNode) adaptableObject).getURL());
    } else if (adaptableObject instanceof ProjectTreeBuildTypeNode) {
      return new OpenBuildURLAction(((ProjectTreeBuildTypeNode) adaptableObject).getURL());
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  public Class[] getAdapterList()
  {
    return new Class[]{OpenURLAction.class};
  }
}
