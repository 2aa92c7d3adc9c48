package jetbrains.teamcity.ui;

import org.eclipse.core.resources.IStorage;
import org.eclipse.swt.graphics.Image;

/**
 * Two contents to be shown side by side in a compare editor (see
 * {@link jetbrains.teamcity.ui.actions.CompareContentAction} and {@link StorageCompareInput}): the left one is
 * usually the local file, the right one the content kept on the server, in a patch or in a shelf.
 * Views hand it out as an adapter of their elements.
 */
public interface IStorageComparable {

  /**
   * @return the title of the compare editor
   */
  String getTitle();

  /**
   * @return the image of the compare editor
   */
  Image getImage();

  /**
   * This is the left side of the compare editor. It can be edited there when its storage can be
   * written.
   */
  IStorage getLeftStorage();

  /**
   * @return the label of the left side
   */
  String getLeftStorageTitle();

  /**
   * This is the right side, which is editable under the same rule as the left.
   */
  IStorage getRightStorage();

  /**
   * @return the label of the right side
   */
  String getRightStorageTitle();
}
