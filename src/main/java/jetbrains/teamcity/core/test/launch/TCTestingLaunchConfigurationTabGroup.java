/*
 * Defines the launch configuration tab group for test runs, with a custom "Tests" tab shown before
 * the standard Java, environment and common tabs. The Tests tab reads a list of fully qualified
 * test method names from the configuration. The content provider turns that list into a two-level
 * checkbox tree of classes and their methods. The tab then restores which methods are checked and
 * which runner is chosen. On apply it writes back the runner, the JUnit kind and the qualified
 * names of the checked methods.
 */
package jetbrains.teamcity.core.test.launch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class TCTestingLaunchConfigurationTabGroup extends
		AbstractLaunchConfigurationTabGroup {

	private EnvironmentTab myEnvironmentTab;
	private JavaClasspathTab myJavaClasspathTab;
	private JavaJRETab myJavaJRETab;
	private JavaArgumentsTab myJavaArgumentsTab;
	private TestingLaunchConfigurationTab myTestingLaunchConfigurationTab;
	private CommonTab myCommonTab;

	/**
	 * Each call builds new tab instances and stores them in the fields, so the inner tab's methods
	 * reach the viewer of the tab built here.
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		this.myEnvironmentTab = new EnvironmentTab();
		this.myJavaClasspathTab = new JavaClasspathTab();
		this.myJavaJRETab = new JavaJRETab();
		this.myJavaArgumentsTab = new JavaArgumentsTab();
		this.myCommonTab = new CommonTab();
		this.myTestingLaunchConfigurationTab = new TestingLaunchConfigurationTab();
		// The array order is the order the tabs appear in the dialog.
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
				this.myTestingLaunchConfigurationTab, this.myJavaArgumentsTab,
				this.myJavaJRETab, this.myJavaClasspathTab,
				this.myEnvironmentTab, this.myCommonTab };
		setTabs(tabs);
	}

	/**
	 * initializeFrom and performApply reach the tree through the outer field
	 * myTestingLaunchConfigurationTab, which createTabs sets to this same instance.
	 */
	public class TestingLaunchConfigurationTab extends
			AbstractLaunchConfigurationTab {

		private static final String TESTNG_RUNNER_LABEL = "TestNG";
		private static final String JUNIT_RUNNER_LABEL_3 = "JUnit 3";
		private static final String JUNIT_RUNNER_LABEL_4 = "JUnit 4";

		/**
		 * A ContainerCheckedTreeViewer checks or unchecks all methods when their class is toggled,
		 * and shows a class as grayed when only some of its methods are checked.
		 */
		private ContainerCheckedTreeViewer viewer;
		private Combo myRunnerCombo;

		@Override
		public Image getImage() {
			return SharedImages.getImageByPath("icons/tests/failures.gif");
		}

		public void createControl(Composite parent) {
			final Composite root = new Composite(parent, SWT.NONE);
			// The grid has two columns: tree, runner combo and footer on the left; the button
			// composite and filler labels on the right.
			root.setLayout(new GridLayout(2, false));
			root.setLayoutData(new GridData(GridData.FILL_BOTH));

			// the check tree
			final Label testslabel = new Label(root, SWT.NONE);
			testslabel.setText("Run tests:");
			final GridData testsLabelLayoutData = new GridData(
					GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL);
			// Spanning both columns puts the label on a row of its own above the tree.
			testsLabelLayoutData.horizontalSpan = 2;
			testslabel.setLayoutData(testsLabelLayoutData);

			final Composite testsSetComposite = new Composite(root, SWT.NONE);
			final GridLayout testsSetLayout = new GridLayout();
			testsSetLayout.marginHeight = 0;
			testsSetLayout.marginWidth = 0;
			testsSetComposite.setLayout(testsSetLayout);
			testsSetComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			viewer = new ContainerCheckedTreeViewer(testsSetComposite,
					SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			setupViewer(viewer);
			viewer.getControl().setLayoutData(
					new GridData(GridData.HORIZONTAL_ALIGN_FILL
							| GridData.GRAB_HORIZONTAL
							| GridData.VERTICAL_ALIGN_FILL
							| GridData.GRAB_VERTICAL));

			final Composite testsButtonComposite = new Composite(root, SWT.NONE);
			final GridLayout testsButtonLayout = new GridLayout();
			testsButtonLayout.marginHeight = 0;
			testsButtonLayout.marginWidth = 0;
			testsButtonComposite.setLayout(testsButtonLayout);
			testsButtonComposite.setLayoutData(new GridData(
					GridData.VERTICAL_ALIGN_BEGINNING));
			// Two empty labels are the only content of the right-hand column beside the tree.
			new Label(testsButtonComposite, SWT.NONE);
			new Label(testsButtonComposite, SWT.NONE);

			// the combo
			final Label runnerlabel = new Label(root, SWT.NONE);
			runnerlabel.setText("Test runner:");
			final GridData runnerLabelLayoutData = new GridData(
					GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL);
			runnerLabelLayoutData.horizontalSpan = 2;
			runnerlabel.setLayoutData(runnerLabelLayoutData);

			// READ_ONLY limits the text to the three labels added in setupCombo, which
			// performApply maps back to attribute values.
			myRunnerCombo = new Combo(root, SWT.BORDER | SWT.READ_ONLY);
			myRunnerCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			setupCombo(myRunnerCombo);

			// Fills the second cell of the combo row, so the footer starts a new row.
			new Label(root, SWT.NONE);
			final Label footer = new Label(root, SWT.NONE);
			footer.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
					| GridData.FILL_HORIZONTAL));

			// The dialog shows the tab only through the control registered here.
			setControl(root);
		}

		private void setupCombo(final Combo combo) {
			combo.add(JUNIT_RUNNER_LABEL_3);
			combo.add(JUNIT_RUNNER_LABEL_4);
			combo.add(TESTNG_RUNNER_LABEL);

			// Any runner change asks the dialog to refresh, which lets it re-read the tab and
			// enable Apply.
			combo.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					updateLaunchConfigurationDialog();
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
			});
		}

		private void setupViewer(final CheckboxTreeViewer treeViewer) {
			treeViewer.setLabelProvider(new TestsLabelProvider());
			treeViewer.setContentProvider(new TestsContentProvider());
			// Sorts classes before methods, classes by name and methods by simple name; for
			// example a class "a.B" against a method "test" returns -1.
			treeViewer.setComparator(new ViewerComparator() {

				@Override
				public int compare(Viewer viewer, Object e1, Object e2) {
					if (e1 instanceof TestsContentProvider.ClassEntry
							&& e2 instanceof TestsContentProvider.ClassEntry) {
						return ((TestsContentProvider.ClassEntry) e1).name
								.compareTo(((TestsContentProvider.ClassEntry) e2).name);
					} else if (e1 instanceof TestsContentProvider.ClassEntry) {
						return -1;
					} else if (e2 instanceof TestsContentProvider.ClassEntry) {
						return 1;
					} else if (e1 instanceof TestsContentProvider.MethodEntry
							&& e2 instanceof TestsContentProvider.MethodEntry) {
						return ((TestsContentProvider.MethodEntry) e1).simpleName
								.compareTo(((TestsContentProvider.MethodEntry) e2).simpleName);
					}
					return super.compare(viewer, e1, e2);
				}
			});

			// Checking or unchecking any node marks the configuration as changed.
			treeViewer.addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					updateLaunchConfigurationDialog();
				}
			});
		}

		public String getName() {
			return "Tests";
		}

		/**
		 * Steps must stay in this order. setInput makes the content provider rebuild its model,
		 * and expanding two levels creates the method items. Only then can setChecked find each
		 * method. Missing attributes give empty lists, so the tree is empty and nothing is
		 * checked.
		 */
		public void initializeFrom(ILaunchConfiguration configuration) {
			try {
				final List<String> testNames = configuration.getAttribute(
						"jetbrains.teamcity.core.launch.tests",
						Collections.<String> emptyList());

				myTestingLaunchConfigurationTab.viewer
						.setInput(testNames
								.toArray(new String[testNames.size()]));
				myTestingLaunchConfigurationTab.viewer.expandToLevel(2);

				List<String> checkedFQNElements = configuration
						.getAttribute("jetbrains.teamcity.core.launch.tests.checked",
								Collections.<String> emptyList());

				for (String checkedFQN : checkedFQNElements) {
					// A MethodEntry built from just a name equals the tree's entry because
					// equality and hashCode use only the qualified name; its clazz is null, so
					// getParent returns null for it.
					myTestingLaunchConfigurationTab.viewer
							.setChecked(new TestsContentProvider.MethodEntry(checkedFQN), true);
				}

				// With no runner stored, JUnit is assumed. Within JUnit, only an explicit junit3
				// kind selects "JUnit 3"; a missing or other kind selects "JUnit 4".
				String runner = configuration.getAttribute(
						"jetbrains.teamcity.core.launch.launcher",
						"jetbrains.teamcity.core.launch.launcher.junit");
				if ("jetbrains.teamcity.core.launch.launcher.testng".equals(runner)) {
					myRunnerCombo.setText(TESTNG_RUNNER_LABEL);
				} else {
					String junitKind = configuration.getAttribute(
							"org.eclipse.jdt.junit.TEST_KIND",
							(String) null);
					if ("org.eclipse.jdt.junit.loader.junit3"
							.equals(junitKind)) {
						myRunnerCombo.setText(JUNIT_RUNNER_LABEL_3);
					} else {
						myRunnerCombo.setText(JUNIT_RUNNER_LABEL_4);
					}
				}

			} catch (CoreException e) {
				// A failed attribute read is logged and stops restoring, leaving the rest of the
				// tab as it was.
				Activator.getDefault().getLog().log(e.getStatus());
			}
		}

		/**
		 * Any text other than the TestNG or JUnit 4 label, including an empty one, is written as
		 * JUnit 3. The TestNG branch leaves any stored JUnit kind unchanged.
		 */
		public void performApply(ILaunchConfigurationWorkingCopy configuration) {
			String runner = myRunnerCombo.getText();
			if (TESTNG_RUNNER_LABEL.equals(runner)) {
				configuration.setAttribute("jetbrains.teamcity.core.launch.launcher",
						"jetbrains.teamcity.core.launch.launcher.testng");
			} else if (JUNIT_RUNNER_LABEL_4.equals(runner)) {
				configuration.setAttribute("jetbrains.teamcity.core.launch.launcher",
						"jetbrains.teamcity.core.launch.launcher.junit");
				configuration.setAttribute("org.eclipse.jdt.junit.TEST_KIND",
						"org.eclipse.jdt.junit.loader.junit4");
			} else {
				configuration.setAttribute("jetbrains.teamcity.core.launch.launcher",
						"jetbrains.teamcity.core.launch.launcher.junit");
				configuration.setAttribute("org.eclipse.jdt.junit.TEST_KIND",
						"org.eclipse.jdt.junit.loader.junit3");
			}
			ArrayList<String> checkedFqn = new ArrayList<String>();
			for (Object checked : myTestingLaunchConfigurationTab.viewer
					.getCheckedElements()) {
				// getCheckedElements also returns checked or grayed classes; only methods are
				// kept. toString gives the qualified name, e.g. "a.B.test", the same form
				// initializeFrom reads.
				if (checked instanceof TestsContentProvider.MethodEntry) {
					checkedFqn.add(checked.toString());
				}
			}
			// Only the checked list is written; the full test list read in initializeFrom is not
			// touched here.
			configuration.setAttribute("jetbrains.teamcity.core.launch.tests.checked",
					checkedFqn);
		}

		/**
		 * No defaults are written; initializeFrom falls back to empty lists and JUnit when
		 * attributes are absent.
		 */
		public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		}
	}

	/**
	 * Classes are labelled with their full name and methods with their simple name; a class and
	 * its methods get their own icons.
	 */
	private static class TestsLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			if (element instanceof TestsContentProvider.ClassEntry) {
				return SharedImages
						.getImageByPath("icons/obj16/tsuiteerror.png");
			}
			if (element instanceof TestsContentProvider.MethodEntry) {
				return SharedImages.getImageByPath("icons/tests/testerr.png");
			}
			return super.getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof TestsContentProvider.ClassEntry) {
				return ((TestsContentProvider.ClassEntry) element).name;
			}
			if (element instanceof TestsContentProvider.MethodEntry) {
				return ((TestsContentProvider.MethodEntry) element).simpleName;
			}
			return super.getText(element);
		}

	}

	/**
	 * Builds its model from a String[] of "package.Class.method" names handed to setInput,
	 * grouping methods under one entry per class.
	 */
	private static class TestsContentProvider implements ITreeContentProvider {

		static class ClassEntry {
			private final String name;

			ClassEntry(String name) {
				this.name = name;
			}

			/**
			 * Equals a String holding the same name as well as another entry with that name;
			 * hashCode is the name's hash, so both forms meet in hash lookups.
			 */
			@Override
			public boolean equals(Object obj) {
				if (obj instanceof String) {
					return name.equals(obj);
				}
				if (obj instanceof ClassEntry) {
					return getQualifiedName().equals(
							((ClassEntry) obj).getQualifiedName());
				}
				return super.equals(obj);
			}

			public String getQualifiedName() {
				return name;
			}

			@Override
			public String toString() {
				return getQualifiedName();
			}

			@Override
			public int hashCode() {
				return getQualifiedName().hashCode();
			}
		}

		static class MethodEntry {
			private final String simpleName;
			private final String qualifiedName;
			private ClassEntry clazz;

			/**
			 * Takes the text after the last dot as the simple name, so "a.B.test" gives "test";
			 * with no dot lastIndexOf is -1 and the whole string is used.
			 */
			MethodEntry(String fqnName) {
				this.simpleName = fqnName.substring(fqnName.lastIndexOf(".") + 1,
						fqnName.length());
				this.qualifiedName = fqnName;
			}

			/**
			 * Joins the class name and method name with a dot, so class "a.B" and "test" give
			 * "a.B.test".
			 */
			MethodEntry(ClassEntry clazz, String simpleName) {
				this.clazz = clazz;
				this.simpleName = simpleName;
				this.qualifiedName = String.format("%s.%s",
						clazz.getQualifiedName(), simpleName);
			}

			public String getQualifiedName() {
				return qualifiedName;
			}

			@Override
			public String toString() {
				return getQualifiedName();
			}

			/**
			 * Compares qualified names only, so entries from either constructor match when they
			 * name the same method.
			 */
			@Override
			public boolean equals(Object obj) {
				if (obj instanceof String) {
					return getQualifiedName().equals(obj);
				}
				if (obj instanceof MethodEntry) {
					return getQualifiedName().equals(
							((MethodEntry) obj).getQualifiedName());
				}
				return super.equals(obj);
			}

			@Override
			public int hashCode() {
				return getQualifiedName().hashCode();
			}
		}

		/**
		 * Starts empty so getElements works before any input; testMethodsMap exists only once
		 * inputChanged has run, and getChildren depends on that.
		 */
		private HashSet<ClassEntry> testClasses = new HashSet<ClassEntry>();
		private HashMap<ClassEntry, Collection<MethodEntry>> testMethodsMap;
		private Object myInput;

		/**
		 * Methods come out of a HashSet in no set order; the viewer's comparator sorts them.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof ClassEntry) {
				Collection<MethodEntry> children = testMethodsMap
						.get(parentElement);
				if (children != null) {
					return children.toArray(new Object[children.size()]);
				}
			}
			return new Object[] {};
		}

		/**
		 * A method's parent is its class entry, and a class's parent is the input array itself.
		 */
		public Object getParent(Object element) {
			if (element instanceof MethodEntry) {
				return ((MethodEntry) element).clazz;
			} else if (element instanceof ClassEntry) {
				return myInput;
			}
			return null;
		}

		/**
		 * Every class entry is created together with at least one method, so true is always right
		 * for classes.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof ClassEntry) {
				return true;
			}
			return false;
		}

		/**
		 * Ignores its argument and returns the class set built by the last inputChanged.
		 */
		public Object[] getElements(Object inputElement) {
			return testClasses.toArray(new Object[testClasses.size()]);
		}

		public void dispose() {
		}

		/**
		 * Rebuilds everything from the new input; any input that is not a String[] leaves an empty
		 * tree. Each name must contain a dot, since substring(0, -1) throws for a name without
		 * one. For "a.B.test", lastDotPos is 3, giving class "a.B" and method "test". Repeated
		 * names collapse because methods are kept in a HashSet.
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			myInput = newInput;
			testClasses = new HashSet<ClassEntry>();
			testMethodsMap = new HashMap<ClassEntry, Collection<MethodEntry>>();
			if (newInput instanceof String[]) {
				for (String test : (String[]) newInput) {

					int lastDotPos = test.lastIndexOf(".");
					String fqnClassName = test.substring(0, lastDotPos);

					// Reusing an existing entry keeps one ClassEntry per class name, so all its
					// methods share the same parent.
					ClassEntry classEntry = findClassEntry(testClasses,
							fqnClassName);
					if (classEntry == null) {
						classEntry = new ClassEntry(fqnClassName);
						testClasses.add(classEntry);
					}

					String methodName = test.substring(lastDotPos + 1,
							test.length());

					Collection<MethodEntry> methods = testMethodsMap
							.get(classEntry);
					if (methods == null) {
						methods = new HashSet<MethodEntry>();
						testMethodsMap.put(classEntry, methods);
					}
					methods.add(new MethodEntry(classEntry, methodName));
				}
			}
		}

		/**
		 * Scans linearly and returns the first entry whose name matches exactly, or null when none
		 * does.
		 */
		private ClassEntry findClassEntry(Collection<ClassEntry> container,
				String fqnClassName) {
			for (ClassEntry entry : container) {
				if (entry.name.equals(fqnClassName)) {
					return entry;
				}
			}
			return null;
		}

	}
}
