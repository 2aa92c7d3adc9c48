/*
 * Supplies a flat tree for a test viewer: the input list is the only parent node, and each of its
 * elements is a leaf child. Whenever input arrives, or tests are added, the list is rewritten in
 * place so that every element is a TestDataUIWrapper carrying the build last passed to setBuild.
 * The wrapper passes test data through to the original object and also adapts to the build type or
 * to a workflow work item. setBuild therefore has to be called before the input is set, and
 * inputChanged has to run before addTests.
 */
package jetbrains.teamcity.ui.views;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.tests.TestCurrentMuteData;
import jetbrains.buildServer.tests.TestData;
import jetbrains.buildServer.tests.TestInfo;
import jetbrains.buildServer.tests.TestResponsibilityData;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.util.Finder;
import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.core.workflow.WorkItemFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides Test <i>structure</i> for the viewer
 * 
 */
public class TestViewContentProvider implements ITreeContentProvider {

	private TreeViewer myViewer;
	private List<TestData> myTests;
    private Build myBuild;

    public TestViewContentProvider() {
    }

	/**
	 * Matches by identity, so only the very list instance stored as input has children; every
	 * other element returns null.
	 */
	public Object[] getChildren(final Object parentElement) {
		if (parentElement == myTests) {
			return myTests.toArray();
		}
		return null;
	}
	
	public Object getParent(final Object element) {
		if (element instanceof TestData) {
			return myTests;
		}
		return null;
	}

	public boolean hasChildren(final Object element) {
		return (element == myTests);
	}

	public Object[] getElements(final Object inputElement) {
		// Works because wrap returns the same list object it was given, so the viewer's input is
		// identical to myTests.
		return getChildren(inputElement);
	}

	public void dispose() {
		myViewer = null;
		myTests = null;
	}

	@SuppressWarnings({"unchecked"})
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		myViewer = (TreeViewer) viewer;
        // Input that is not a List leaves the previous tests in place.
        if (newInput instanceof List) {
		    myTests = wrap((List<TestData>) newInput);
        }
	}

    /**
     * Copies the list before clearing it, then refills the same list object, wrapping only
     * elements that are not wrapped yet so nothing is wrapped twice. Each new wrapper captures
     * whatever myBuild is at the moment of the call.
     */
    private List<TestData> wrap(final List<TestData> newInput) {
        final List<TestData> source = new ArrayList<TestData>(newInput);
        newInput.clear();
        for (final TestData element : source) {
            if (element instanceof TestDataUIWrapper) {
                newInput.add(element);
            }
            else {
            	newInput.add(new TestDataUIWrapper(myBuild, element));
			}
        }
        return newInput;
    }

    public void addTests(List<TestData> tests) {
		// Because wrap rewrites the list it is given, tests.toArray() already holds the wrappers
		// that are handed to the viewer under the myTests parent.
		myTests.addAll(wrap(tests));
		myViewer.add(myTests, tests.toArray());
	}

	public List<TestData> getTests() {
		return myTests;
	}

    public void setBuild(final Build build) {
        myBuild = build;
    }

    /**
     * Copies the delegate's state into the superclass and forwards the getters and updates to the
     * delegate, so changes land on the original TestData. equals and hashCode follow the delegate
     * too.
     */
    @Deprecated
    private class TestDataUIWrapper extends TestData implements IAdaptable {

	    private final Build build;
        private final TestData delegate;

        public TestDataUIWrapper(final Build build, final TestData delegate) {
			super(delegate.getTestInfo(), delegate.getResponsibilityData(), delegate.getCurrentMuteData(), delegate.getTestNameId(), delegate.isNewFailed(), delegate.isFixed());
            this.delegate = delegate;
            this.build = build;
        }

        public boolean equals(final Object obj) {
			return delegate.equals(obj);
		}

		public TestResponsibilityData getResponsibilityData() {
			return delegate.getResponsibilityData();
		}

		@Override
		@NotNull
		public TestInfo getTestInfo() {
			return delegate.getTestInfo();
		}

		public long getTestNameId() {
			return delegate.getTestNameId();
		}

		public int hashCode() {
			return delegate.hashCode();
		}

		public boolean isNewFailed() {
			return delegate.isNewFailed();
		}

		public String toString() {
			return delegate.toString();
		}

		public void updateResponsibilityData(TestResponsibilityData responsibilityData) {
			delegate.updateResponsibilityData(responsibilityData);
		}

		@Override
		@Nullable
		public TestCurrentMuteData getCurrentMuteData() {
			return delegate.getCurrentMuteData();
		}

		@Override
		public boolean isFixed() {
			return delegate.isFixed();
		}

		@Override
		public void updateCurrentMuteData(@Nullable TestCurrentMuteData currentMuteData) {
			delegate.updateCurrentMuteData(currentMuteData);
		}

		public Object getAdapter(Class adapter) {
				// isAssignableFrom also matches supertypes of BuildType, such as Object, and any
				// of those requests return the build type.
				if (adapter.isAssignableFrom(BuildType.class)) {
					return build.getBuildType();
				} else if (adapter.isAssignableFrom(IWorkItem.class)) {
					// Looks up the build's project in the current snapshot, reuses the work item
					// found for this test, or creates one. The method returns null when the
					// project is missing or the adapter type is anything else.
					final BuildProject project = Finder.findBuildProjectById(Activator.getDefault().getSnapshot(), build.getProjectId());
					if (null != project) {
						final WorkItemFactory factory = WorkItemFactory.getFactory(Activator.getDefault().getSnapshot().getSummaryProvider().getSummary());
						IWorkItem workitem = factory.findWorkitem(project, delegate);
						if (null == workitem) {
							workitem = factory.createWorkitem(project, delegate);
						}
						return workitem;
					}
				}
				return null;
			}
    }

}
