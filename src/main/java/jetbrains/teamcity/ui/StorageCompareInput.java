package jetbrains.teamcity.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.shelve.IShelvedFile;
import jetbrains.teamcity.core.util.AnyStorage;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;

/**
 * A compare editor input over two {@link IStorage}s: a workspace file, a file of a patch, a shelved file or a
 * revision on the server. A side whose storage can be written (a workspace file, a writable {@link AnyStorage}, a
 * shelved file) is editable, and saving the editor writes the edited content back into it.
 */
public class StorageCompareInput extends CompareEditorInput {

  private final Image myImage;
  private final StorageElement myLeft;
  private final StorageElement myRight;

  private StorageCompareInput(CompareConfiguration configuration, Image image, String title, StorageElement left, StorageElement right) {
    super(configuration);
    myImage = image;
    myLeft = left;
    myRight = right;
    setTitle(title);
  }

  /**
   * @param image      the image of the editor
   * @param title      the title of the editor
   * @param leftTitle  the label of the left side; a label ending with ':' is followed by the path of the content
   * @param rightTitle the label of the right side, likewise
   */
  public static CompareEditorInput createInput(Image image, String title, String leftTitle, String rightTitle, IStorage left, IStorage right) {
    final StorageElement leftElement = new StorageElement(left);
    final StorageElement rightElement = new StorageElement(right);
    final CompareConfiguration configuration = new CompareConfiguration();
    configuration.setLeftLabel(getLabel(leftTitle, left));
    configuration.setRightLabel(getLabel(rightTitle, right));
    // Editability is decided once here, from each storage, and is not checked again.
    configuration.setLeftEditable(leftElement.isEditable());
    configuration.setRightEditable(rightElement.isEditable());
    return new StorageCompareInput(configuration, image, title, leftElement, rightElement);
  }

  private static String getLabel(String title, IStorage storage) {
    final String label = title != null ? title : "";
    // The trimmed label is only used for the test; the label itself keeps its trailing spaces. For
    // example, "Local: " becomes "Local: /p/src/A.java", or the storage name if there is no path.
    if (label.trim().endsWith(":")) {
      final IPath path = storage.getFullPath();
      return label + (path != null ? path.toString() : storage.getName());
    }
    return label;
  }

  @Override
  public Image getTitleImage() {
    return myImage != null ? myImage : super.getTitleImage();
  }

  /**
   * @return the difference of the two contents, <code>null</code> when they are equal (the compare UI then says so)
   */
  @Override
  protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
    // Both sides are read before comparing. Runtime failures are wrapped as well, so the compare
    // framework reports them like read errors.
    try {
      myLeft.load();
      myRight.load();
    } catch (CoreException e) {
      throw new InvocationTargetException(e);
    } catch (RuntimeException e) {
      throw new InvocationTargetException(e);
    }
    // This is a two-way comparison with no ancestor.
    return new Differencer().findDifferences(false, monitor, null, null, myLeft, myRight);
  }

  @Override
  public void saveChanges(IProgressMonitor monitor) throws CoreException {
    // The super call flushes the viewers, which hand their edits to setContent. Only after that is
    // there anything to commit.
    super.saveChanges(monitor);
    myLeft.commit(monitor);
    myRight.commit(monitor);
    // The dirty flag is cleared only after both sides are written. A failing commit leaves the
    // editor dirty.
    setDirty(false);
  }

  /**
   * One side of the comparison: the content of a storage, read once, and what the user saved for it.
   */
  private static class StorageElement implements ITypedElement, IEncodedStreamContentAccessor, IEditableContent {
    private final IStorage myStorage;
    /**
     * This stays null until the first load and is then reused, so the storage is read at most once
     * until a commit.
     */
    private byte[] myContent;
    private byte[] myNewContent;

    StorageElement(IStorage storage) {
      myStorage = storage;
    }

    void load() throws CoreException {
      if (myContent == null) {
        // A workspace file that does not exist reads as empty, so it compares as all added, and
        // saving creates it.
        if (myStorage instanceof IFile && !((IFile) myStorage).exists()) {
          myContent = new byte[0];
        } else {
          // The true argument reads a workspace file even when it is out of sync with the file
          // system.
          final byte[] content = Util.readBytes(myStorage instanceof IFile ? ((IFile) myStorage).getContents(true) : myStorage.getContents());
          // A null result from readBytes is treated as a read failure.
          if (content == null) {
            throw new CoreException(Util.createStatus(IStatus.ERROR, String.format("Could not read the content of \"%s\"", getName())));
          }
          myContent = content;
        }
      }
    }

    public InputStream getContents() throws CoreException {
      load();
      return new ByteArrayInputStream(myContent);
    }

    public String getCharset() throws CoreException {
      if (myStorage instanceof IEncodedStorage) {
        return ((IEncodedStorage) myStorage).getCharset();
      }
      // A null charset leaves the encoding to the compare framework.
      return null;
    }

    public String getName() {
      return myStorage.getName();
    }

    public Image getImage() {
      return UIUtil.getContentIcons(getName());
    }

    public String getType() {
      final String name = getName();
      final int dot = name != null ? name.lastIndexOf('.') : -1;
      // The text after the last dot picks the viewer: "A.java" gives "java". A name with no dot,
      // or one ending in a dot, gives TEXT_TYPE.
      return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : ITypedElement.TEXT_TYPE;
    }

    public boolean isEditable() {
      return !myStorage.isReadOnly()
              && (myStorage instanceof IFile || myStorage instanceof AnyStorage || myStorage instanceof IShelvedFile);
    }

    public void setContent(byte[] newContent) {
      myNewContent = newContent;
    }

    public ITypedElement replace(ITypedElement dest, ITypedElement src) {
      // The destination is kept as it is; edits reach this element only through setContent.
      return dest;
    }

    /**
     * Writes what was saved in the editor into the storage.
     */
    void commit(IProgressMonitor monitor) throws CoreException {
      // If nothing was saved for this side, its storage is not touched.
      if (myNewContent == null) return;
      final byte[] content = myNewContent;
      if (myStorage instanceof IFile) {
        final IFile file = (IFile) myStorage;
        if (file.exists()) {
          // FORCE writes even when the file is out of sync; KEEP_HISTORY keeps the old content in
          // local history.
          file.setContents(new ByteArrayInputStream(content), IResource.FORCE | IResource.KEEP_HISTORY, monitor);
        } else {
          // Missing parent folders are made first, starting with the outermost.
          createFolders(file.getParent(), monitor);
          file.create(new ByteArrayInputStream(content), false, monitor);
        }
      } else if (myStorage instanceof AnyStorage) {
        ((AnyStorage) myStorage).setContent(content);
      } else if (myStorage instanceof IShelvedFile) {
        ((IShelvedFile) myStorage).setContent(new ByteArrayInputStream(content));
      }
      // The written content becomes the loaded content, so a later read does not go back to the
      // storage.
      myContent = content;
      myNewContent = null;
    }

    private static void createFolders(IContainer container, IProgressMonitor monitor) throws CoreException {
      // The recursion stops at the project or the workspace root, since neither is an IFolder.
      if (container instanceof IFolder && !container.exists()) {
        createFolders(container.getParent(), monitor);
        ((IFolder) container).create(false, true, monitor);
      }
    }
  }
}
