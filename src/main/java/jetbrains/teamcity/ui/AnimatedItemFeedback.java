package jetbrains.teamcity.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.internal.AnimationEngine;
import org.eclipse.ui.internal.ImageCycleFeedbackBase;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ALL")
public class AnimatedItemFeedback extends ImageCycleFeedbackBase {

  private static final HashMap<String, Image[]> ourImagesMap = new HashMap<String, Image[]>();
  private final ArrayList<AnimationEngine> myEngines = new ArrayList<AnimationEngine>();

  private static synchronized Image[] getImages(String path) {
    if (ourImagesMap.containsKey(path)) return ourImagesMap.get(path);

    try {
      final ImageData[] imageData = loadImageData(path);
      if (imageData != null) {
        if (imageData.length > 0) {
          final Image[] images = new Image[imageData.length];
          final Rectangle bounds = new Rectangle(
                  0,
                  0,
                  imageData[0].width,
                  imageData[0].height);
          final Display device = Display.getDefault();
          for (int i = 0; i < imageData.length; i++) {
            final Image newImage = new Image(device, bounds);
            final GC gc = new GC(newImage);
            final Image dataImage = new Image(device, imageData[i]);
            gc.drawImage(dataImage, imageData[i].x, imageData[i].y);
            gc.dispose();
            images[i] = newImage;
            dataImage.dispose();
          }
          ourImagesMap.put(path, images);
          return images;
        }
      }
    } catch (IOException e) {
      Activator.getDefault().getLog().log(Util.createStatus(e));
    }

    return null;
  }

  private static ImageData[] loadImageData(String path) throws IOException {
    final InputStream stream = FileLocator.openStream(Activator.getDefault().getBundle(), new Path(path), false);

    final ImageLoader imageLoader = new ImageLoader();
    final ImageData[] data = imageLoader.load(stream);
    stream.close();
    return data;
  }

  private TreeItem myItem;

  public void cancelAnimation() {
    for (AnimationEngine engine : myEngines) {
      engine.cancelAnimation();
    }
    myEngines.clear();
  }

  public void animateItem(@NotNull Shell parentShell, @NotNull TreeItem item, @NotNull String imagePath) {
    if (isAnimated(imagePath)) {
      final AnimatedItemFeedback feedback = new AnimatedItemFeedback(parentShell, item, imagePath);
      final AnimationEngine engine = new AnimationEngine(feedback, -1, 100);
      engine.schedule();
      myEngines.add(engine);
    } else {
      item.setImage(SharedImages.getImageByPath(imagePath));
    }
  }

  public AnimatedItemFeedback(@NotNull Shell parentShell) {
    super(parentShell);
  }

  protected AnimatedItemFeedback(@NotNull Shell parentShell, @NotNull TreeItem item, String imagePath) {
    super(parentShell);
    this.images = getImages(imagePath);
    this.myItem = item;
  }

  public void initialize(AnimationEngine engine) {
    this.background = myItem.getParent().getBackground();
    this.display = myItem.getParent().getDisplay();
  }

  public void saveStoppedImage() {
    if (!myItem.isDisposed()) {
      this.stoppedImage = myItem.getImage();
    }
  }

  public void setStoppedImage(Image image) {
    if (!myItem.isDisposed()) {
      myItem.setImage(image);
    }
  }

  public void showImage(Image image) {
    if (!myItem.isDisposed()) {
      myItem.setImage(image);
    }
  }

  private static boolean isAnimated(String path) {
    return "icons/tc/running_green.gif".equals(path) ||
           "icons/tc/running_red.gif".equals(path);
  }

}
