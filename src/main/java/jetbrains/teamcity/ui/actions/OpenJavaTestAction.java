/*
 * Opens the Java source of a test or stack trace frame in an editor. The constructors record a
 * class name and either a test method name or a line number. run looks for the class in every Java
 * project of the workspace, narrows each match to the test method when one is known, then opens a
 * single match directly or offers a choice when several match. reveal then selects the line, a
 * stored range or the element itself.
 */
package jetbrains.teamcity.ui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.JdtUtil;
import jetbrains.teamcity.core.test.IStackTraceElement;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Opens Java's unit tests code viewer. 
 */
public class OpenJavaTestAction extends Action {
  private final static String GO_TO_FILE = Messages.getString("OpenTestAction.name");

  protected String myClassName;
  private final boolean myIsActivate;
  /**
   * A 1-based source line from a stack trace, or -1 when built from a test name, which makes
   * reveal skip line selection.
   */
  private final int myLineNumber;

  private String myCUName;
  // set if only one method should be highlighted
  private String myTestName;

  private ISourceRange myRange;

  /**
   * Splits at the last dot: "com.acme.FooTest.testBar" gives test name "testBar" and class
   * "com.acme.FooTest". A name without a dot becomes the test name whole and leaves the class name
   * null.
   */
  public OpenJavaTestAction(Shell shell, String fqnTestName, boolean activate ) {
    super(GO_TO_FILE);
    if (fqnTestName != null) {
      myTestName = fqnTestName.substring(fqnTestName.lastIndexOf('.') + 1);
      int lastIndexOf = fqnTestName.lastIndexOf('.');
      if (lastIndexOf != -1) {
        myClassName = fqnTestName.substring(0, lastIndexOf);
      }
    }
    myIsActivate = activate;
    myLineNumber=-1;
  }

  /**
   * The test name stays null here, so findElement returns types rather than methods and the line
   * number drives reveal.
   */
  public OpenJavaTestAction(Shell shell, IStackTraceElement element, boolean activate){
    super(GO_TO_FILE);
    myClassName = element.getClassName();
    myIsActivate = activate;
    myLineNumber= element.getLineNumber();
  }

  private void openJavaElement(){
    try{
      IJavaElement[] elements = findElement(myClassName, new NullProgressMonitor());
      if ((elements == null) || (elements.length == 0)) {
        OpenTestAction.showNotFound(myClassName);
      }else if (elements.length == 1) {
          ITextEditor textEditor = (ITextEditor)EditorUtility.openInEditor(elements[0], myIsActivate);
          reveal(textEditor, elements[0]);
      }else {
        // If there are more then one element with this name then
        // let user choice a desirable
        ArrayList<IAction> actions=new ArrayList<IAction>();
        // Each choice action captures its own element, so picking one opens exactly that match.
        for(final IJavaElement element:elements){
          Action action=new Action(JdtUtil.getElementName(element)){
            public void run(){
              try{
                ITextEditor textEditor = (ITextEditor)EditorUtility.openInEditor(element, myIsActivate);
                reveal(textEditor, element);
              }catch(CoreException e){
                Activator.getDefault().getLog().log(e.getStatus());
              }
            }
          };
          actions.add(action);
        }
        UIUtil.showChoice(actions);
      }
    }
    catch(CoreException e){
      Activator.getDefault().getLog().log(e.getStatus());
    }
  }

  /**
   * Produces one entry per found type, or one per method named like the test, so overloads all
   * appear; when the type has no such method the type itself is used. Two projects each holding
   * com.acme.FooTest with one testBar give two methods and so a choice.
   */
  protected IJavaElement[] findElement(String className, IProgressMonitor monitor) throws CoreException {
    ArrayList<IJavaElement> elements = new ArrayList<IJavaElement>();
    IType[] types = findType(className);
    for (int i = 0; i < types.length; i++) {
      IType type = types[i];
      if ((myTestName!=null) && (type!=null) && type.exists()) {
        Collection<IMethod> declaredMethods = JdtUtil.findDeclaredMethod(type,myTestName);
        if (!declaredMethods.isEmpty()) {
          elements.addAll(declaredMethods);
        }
        else {
          // add it without method specification
          elements.add(type);
        }
      }
      else {
        elements.add(type);
      }
    }
    return elements.toArray(new IJavaElement[elements.size()]);
  }
  
  /**
   * Prefers the line number, then the stored range, then the element's own position; any failure
   * is written to the debug log and swallowed, so the editor stays open without a selection.
   */
  protected void reveal(ITextEditor textEditor, IJavaElement element) throws JavaModelException {
    try {
      if (textEditor != null) {
        if (myLineNumber>=0) {
          IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
          textEditor.selectAndReveal(document.getLineOffset(myLineNumber-1), document.getLineLength(myLineNumber-1));
        } else if (myRange != null) {
          textEditor.selectAndReveal(myRange.getOffset(), myRange.getLength());
        }
        else {
          JdtUtil.revealInEditor(textEditor, element);
        }
      }
    } catch (Exception x) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", x);
    }
  }

  /**
   * Find Java type for the given class name and project
   * 
   * @param className
   * @return IType
   * @throws JavaModelException
   */
  protected IType[] findType(String className) throws JavaModelException {
    // Yields at most one type per Java project; when a compilation unit name is set, only types in
    // a file of that name are kept, though types without a compilation unit or resource still
    // pass.
    ArrayList<IType> types = new ArrayList<IType>();

    // Look for class name in the accessible java projects
    IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
    if (null != model) {
      IJavaProject[] projects = model.getJavaProjects();
      for (int i = 0; ((null != projects) && (i < projects.length)); i++) {
        IType type = JdtUtil.internalFindType(projects[i], className, new HashSet<IJavaProject>());
        if ((null != type) && ((myCUName == null) || (type.getCompilationUnit() == null) ||
                               (type.getCompilationUnit().getResource() == null) || (type.getCompilationUnit().getResource().getName().equals(myCUName))))
          types.add(type);
      }
    }

    return types.toArray(new IType[types.size()]);
  }

  /**
   * Does all its work synchronously on the calling thread, through openJavaElement.
   */
  public void run() {
    openJavaElement();
  }
}
