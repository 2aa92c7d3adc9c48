/*
 * Translates between Eclipse Java model elements and class names in both directions.
 * getQualifiedName normally uses the JDT fully qualified name. For a source type whose name ends
 * in "$" plus a number, it instead rebuilds a name table over the whole compilation unit, where
 * clashing numbered names are renumbered by fixOccurrence. findClass goes the other way: it splits
 * a binary-style name at the first '$', finds the outer type in each workspace Java project
 * (following required projects and using a visited set), and then descends by element name through
 * findInnerType. Also provides method lookup through supertypes, display names and editor reveal.
 */
package jetbrains.teamcity.core;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.teamcity.Activator;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IParent;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.BinaryType;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.ui.JavaElementLabels;
import org.eclipse.ui.texteditor.ITextEditor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JdtUtil {
  /**
   * Label flags passed to JavaElementLabels for elements that are neither compilation units nor
   * types.
   */
  private static final long LABEL_FLAGS = 281477260838017L;

  /**
   * Only numbered nested source types get the table lookup, because cu is null for binary types.
   * If no table entry holds this exact element, the plain JDT name is used.
   */
  @Nullable
  public static String getQualifiedName(@Nullable final IJavaElement javaElement) throws JavaModelException {
    if (javaElement instanceof IType) {
      final String fqn = ((IType)javaElement).getFullyQualifiedName();
      final ICompilationUnit cu = ((IType)javaElement).getCompilationUnit();
      if (isAnonymous(fqn) && cu != null) {
        for (final Map.Entry<String, IType> element : getAllTypeNames(cu).entrySet()) {
          if (javaElement.equals(element.getValue()))
            return element.getKey();
        }
      }
    }
    return getQualifiedNameImpl(javaElement);
  }

  /**
   * A compilation unit yields its first type's name, or null when it has no type or the model
   * throws (the status is logged). A type yields its fully qualified name, and anything else
   * yields a text label.
   */
  @Nullable
  private static String getQualifiedNameImpl(@Nullable final IJavaElement javaElement) {
    if (javaElement instanceof ICompilationUnit) {
      try {
        final IType type = getPrimaryType((ICompilationUnit)javaElement);
        if (type == null)
          return null;
        return type.getFullyQualifiedName();
      }
      catch (JavaModelException e) {
        Activator.getDefault().getLog().log(e.getStatus());
        return null;
      }
    }
    else if (javaElement instanceof IType) {
      return ((IType)javaElement).getFullyQualifiedName();
    }
    return JavaElementLabels.getTextLabel(javaElement, LABEL_FLAGS);
  }

  /**
   * Returns the first type child in the unit's children, whatever its name. Returns null for a
   * null unit or a unit with no types.
   */
  @Nullable
  public static IType getPrimaryType(@Nullable final ICompilationUnit unit) throws JavaModelException {
    if (unit != null) {
      final IJavaElement[] children = unit.getChildren();
      for (final IJavaElement child : children) {
        if ((child instanceof IType) && (IJavaElement.TYPE == child.getElementType())) { return (IType)child; }
      }
    }
    return null;
  }

  /**
   * Keys are names, each checked against the keys already present before insertion. Non-type
   * descendants are stored too, but with null values, so only types can match in getQualifiedName.
   */
  @NotNull
  public static Map<String, IType> getAllTypeNames(@NotNull final ICompilationUnit unit)
      throws JavaModelException {
    final HashMap<String, IType> out = new HashMap<String, IType>();
    for (final IType type : unit.getTypes()) {
      out.put(fixOccurrence(type.getFullyQualifiedName(), out.keySet()), type);
      traverseInnerTypes(type.getChildren(), out);
    }
    return out;
  }

  /**
   * Recurses into every IParent (methods, initializers and so on), which is how types declared
   * inside method bodies get into the table.
   */
  private static void traverseInnerTypes(@NotNull final IJavaElement[] children, @NotNull final Map<String, IType> base)
      throws JavaModelException {
    for (final IJavaElement child : children) {
      final IType type = child instanceof IType ? (IType)child : null;
      base.put(fixOccurrence(getQualifiedNameImpl(child), base.keySet()), type);

      if (child instanceof IParent) {
        final IJavaElement[] elements = ((IParent)child).getChildren();
        traverseInnerTypes(elements, base);
      }
    }
  }

  /**
   * Example: with "p.A$1" and "p.A$2" already present, an incoming "p.A$1" has occurrence 1, so
   * "p.A$2" is tried and found taken, and "p.A$3" is returned. Names that are not numbered, or not
   * yet present, come back unchanged.
   */
  @NotNull
  private static String fixOccurrence(@NotNull final String fullyQualifiedName,
                                      @NotNull final Collection<String> base) {
    if (isAnonymous(fullyQualifiedName) && base.contains(fullyQualifiedName)) {
      final int occurrence = getOccurrence(fullyQualifiedName);
      if (occurrence != -1) {
        final String baseName = fullyQualifiedName.substring(0, fullyQualifiedName.lastIndexOf("$"));
        for (int i = occurrence + 1; i < Integer.MAX_VALUE; i++) {
          final String checkedName = String.format("%s$%s", baseName, String.valueOf(i));
          if (!base.contains(checkedName))
            return checkedName;
        }
      }
    }
    return fullyQualifiedName;
  }

  /**
   * Parses the text after the last '$': "p.A$1$2" gives 2, while "p.A$Inner" and a name with no
   * '$' both give -1.
   */
  private static int getOccurrence(@NotNull final String fullyQualifiedName) {
    final int dollarPos = fullyQualifiedName.lastIndexOf("$");
    if (dollarPos != -1) {
      final String innerNamePart = fullyQualifiedName.substring(dollarPos + 1, fullyQualifiedName.length());
      try {
        return Integer.parseInt(innerNamePart);
      }
      catch (Exception e) {
        return -1;
      }
    }
    return -1;
  }

  /**
   * True exactly when getOccurrence finds an integer after the last '$'.
   */
  private static boolean isAnonymous(@NotNull final String fullyQualifiedName) {
    final int dollarPos = fullyQualifiedName.lastIndexOf("$");
    if (dollarPos != -1) {
      final int occurrence = getOccurrence(fullyQualifiedName);
      if (occurrence != -1)
        return true;
    }
    return false;
  }

  /**
   * Example: "Inner$1" finds the child named "Inner", then looks for "1" inside it. When a deeper
   * level is not found, the deepest matched ancestor is returned rather than null. Null comes back
   * only when the first segment matches no child.
   */
  @Nullable
  public static IJavaElement findInnerType(@NotNull final IParent element, @NotNull final String substring)
      throws JavaModelException {
    int dollarPos = substring.indexOf("$");
    if (dollarPos == -1) {
      for (final IJavaElement child : element.getChildren())
        if (child.getElementName().equals(substring))
          return child;
    }
    else {
      final String levelsName = substring.substring(0, dollarPos);
      for (final IJavaElement child : element.getChildren())
        if (child.getElementName().equals(levelsName) && (child instanceof IParent)) {
          final IJavaElement result = findInnerType((IParent)child,
                                                    substring.substring(dollarPos + 1, substring.length()));
          return result == null ? child : result;
        }
    }
    return null;
  }

  /**
   * Binary types become "Name in [class file path]". Every other element must have a workspace
   * resource, whose full path is returned.
   */
  @NotNull
  public static String getElementName(@NotNull final IJavaElement element) {
    if (element instanceof BinaryType) {
      final String elementName = element.getElementName();
      final String location = ((BinaryType)element).getClassFile().getPath().toOSString();

      return MessageFormat.format("{0} in [{1}]", new Object[] { elementName, location });
    }
    return element.getResource().getFullPath().toOSString();
  }

  /**
   * Example: "p.Outer$Inner$1" searches for "p.Outer" and then for "Inner$1" inside it. One entry
   * is added per project that resolves the outer type, and the outer type itself is used when the
   * inner lookup fails. Projects that reach the same type through required projects each add it,
   * so it can appear more than once.
   */
  @NotNull
  public static Collection<IJavaElement> findClass(@NotNull final String fqnClassName) throws CoreException {
    final String cuName;
    final int dollarPos = fqnClassName.indexOf("$");
    if (dollarPos == -1) {
      cuName = fqnClassName;
    }
    else {
      cuName = fqnClassName.substring(0, dollarPos);
    }

    final ArrayList<IJavaElement> elements = new ArrayList<IJavaElement>();

    for (final IType type : findType(cuName)) {
      if ((dollarPos != -1) && (type != null)) {
        final IJavaElement innerType = findInnerType(type, fqnClassName.substring(dollarPos + 1, fqnClassName.length()));
        if (innerType != null) {
          elements.add(innerType);
          continue;
        }
      }
      elements.add(type);
    }
    return elements;
  }

  /**
   * @return a collection of matching methods, never returns {@code null}.
   */
  @NotNull
  public static Collection<IMethod> findDeclaredMethod(@NotNull final IType startsFromType, @NotNull final String methodName)
      throws CoreException {
    // Collects every existing overload declared directly in the type. Only if there are none does
    // it try each supertype in the order getAllSuperTypes returns them, stopping at the first that
    // yields matches.
    ArrayList<IMethod> methods = new ArrayList<IMethod>();
    for (IMethod method : startsFromType.getMethods()) {
      if (methodName.equals(method.getElementName()) && method.exists()) {
        methods.add(method);
      }
    }
    if (methods.isEmpty()) {
      IType[] allSuperTypes = JavaModelUtil.getAllSuperTypes(startsFromType, new NullProgressMonitor());
      for (IType superType : allSuperTypes) {
        final Collection<IMethod> overridingMethods = findDeclaredMethod(superType, methodName);
        if (!overridingMethods.isEmpty()) {
          methods.addAll(overridingMethods);
          break;
        }
      }
    }
    return methods;
  }

  /**
   * @return a collection of matching types, never returns {@code null}.
   */
  @NotNull
  static Collection<IType> findType(@Nullable String className) throws JavaModelException {
    // Each project is searched separately with a fresh visited set. A null class name, or no match
    // anywhere, yields an empty list.
    ArrayList<IType> types = new ArrayList<IType>();
    IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
    if (model != null) {
      IJavaProject[] projects = model.getJavaProjects();
      if (projects != null) {
        for (IJavaProject p : projects) {
          IType t = internalFindType(p, className, new HashSet<IJavaProject>());
          if (t != null) {
            types.add(t);
          }
        }
      }
    }
    return types;
  }

  /**
   * Depth-first search: the project's own findType is tried first, and the project is marked
   * visited only after that fails, so cycles among required projects end. Required projects that
   * do not exist are skipped, and the first hit is returned.
   */
  @Nullable
  public static IType internalFindType(@NotNull IJavaProject project, @Nullable String className, @NotNull final Set<IJavaProject> visitedProjects)
      throws JavaModelException {
    if (visitedProjects.contains(project)) {
      return null;
    }
    if (className == null) {
      return null;
    }
    IType type = project.findType(className, (IProgressMonitor)null);
    if (type != null) {
      return type;
    }
    // find all projects referenced by this project
    visitedProjects.add(project);
    IJavaModel javaModel = project.getJavaModel();
    final String[] requiredProjectNames = project.getRequiredProjectNames();
    for (String requiredProjectName : requiredProjectNames) {
      IJavaProject requiredProject = javaModel.getJavaProject(requiredProjectName);
      if (requiredProject.exists()) {
        type = internalFindType(requiredProject, className, visitedProjects);
        if (type != null) {
          return type;
        }
      }
    }
    return null;
  }

  /**
   * A null element does nothing; a null editor is passed on unchanged.
   */
  public static void revealInEditor(@Nullable final ITextEditor textEditor, @Nullable final IJavaElement element) {
    if (element != null)
      EditorUtility.revealInEditor(textEditor, element);
  }
}
