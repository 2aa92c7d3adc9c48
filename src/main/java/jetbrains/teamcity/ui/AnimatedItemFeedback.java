/*
 * Shows an animated GIF on a tree item by cycling its frames, and otherwise sets a static image.
 * An instance made with the shell-only constructor acts as a holder. For each animated request,
 * animateItem creates a second instance bound to the item, plus an AnimationEngine that drives it
 * on the UI thread, and keeps the engine so cancelAnimation can stop them all. The engine calls
 * initialize and saveStoppedImage once, then showImage for each frame, then setStoppedImage with
 * the saved image when it stops. Decoded frames are cached per path in a static map shared by all
 * instances.
 */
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ALL")
public class AnimatedItemFeedback {

  // what org.eclipse.ui.internal.ImageCycleFeedbackBase (gone from Eclipse 4) kept for its subclasses
  protected Image[] images;
  protected Color background;
  /**
   * Taken from the item's tree in initialize and stays null until the engine's first run; the
   * engine uses it to reschedule frames and to check the UI thread on cancel.
   */
  protected Display display;
  /**
   * The item's image as it was before the first frame, put back when the engine stops.
   */
  protected Image stoppedImage;

  /**
   * Keyed by resource path and guarded by the synchronized getImages; only successful loads are
   * stored, so a path that failed is loaded again on the next call.
   */
  private static final HashMap<String, Image[]> ourImagesMap = new HashMap<String, Image[]>();
  /**
   * Engines started by animateItem on this holder instance, emptied by cancelAnimation.
   */
  private final ArrayList<AnimationEngine> myEngines = new ArrayList<AnimationEngine>();

  private static synchronized Image[] getImages(String path) {
    if (ourImagesMap.containsKey(path)) return ourImagesMap.get(path);

    try {
      final ImageData[] imageData = loadImageData(path);
      if (imageData != null) {
        if (imageData.length > 0) {
          final Image[] images = new Image[imageData.length];
          // Every frame gets its own image the size of the first frame, with the frame drawn at
          // its own x, y offset; e.g. a 16x16 GIF whose second frame is 6x6 at (5, 5) yields two
          // 16x16 images.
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
      // On a read failure the error is logged and null returned; the engine then stops on its
      // first run and leaves the item's image as it was.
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

  /**
   * Engines stop at once only when this runs on the UI thread; from another thread each engine
   * sees its cancel flag at its next frame. The list is cleared either way.
   */
  public void cancelAnimation() {
    for (AnimationEngine engine : myEngines) {
      engine.cancelAnimation();
    }
    myEngines.clear();
  }

  public void animateItem(@NotNull Shell parentShell, @NotNull TreeItem item, @NotNull String imagePath) {
    if (isAnimated(imagePath)) {
      final AnimatedItemFeedback feedback = new AnimatedItemFeedback(parentShell, item, imagePath);
      // Duration -1 means no end, so the item animates until cancelAnimation; each frame lasts 100
      // ms.
      final AnimationEngine engine = new AnimationEngine(feedback, -1, 100);
      engine.schedule();
      myEngines.add(engine);
    } else {
      // Paths other than the two running GIFs get the shared static image.
      item.setImage(SharedImages.getImageByPath(imagePath));
    }
  }

  public AnimatedItemFeedback(@NotNull Shell parentShell) {
  }

  protected AnimatedItemFeedback(@NotNull Shell parentShell, @NotNull TreeItem item, String imagePath) {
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

  /**
   * Cycles the images of a feedback on its item every frame until cancelled or, for a duration that is not -1,
   * until the duration is over; then puts back the item's image. Stands in for org.eclipse.ui.internal.AnimationEngine,
   * gone from Eclipse 4. Runs on the UI thread.
   */
  private static class AnimationEngine implements Runnable {
    private final AnimatedItemFeedback myFeedback;
    private final int myDuration;
    private final int myFrameTime;
    private long myEnd;
    private int myFrame;
    private boolean myStarted;
    private boolean myStopped;
    private volatile boolean myCancelled;

    AnimationEngine(AnimatedItemFeedback feedback, int duration, int frameTime) {
      myFeedback = feedback;
      myDuration = duration;
      myFrameTime = frameTime;
    }

    void schedule() {
      myFeedback.myItem.getDisplay().asyncExec(this);
    }

    void cancelAnimation() {
      myCancelled = true;
      final Display display = myFeedback.display;
      // Removing the pending frame with timerExec(-1, ...) and restoring the image are done only
      // on the UI thread; from elsewhere the volatile flag makes the next run stop.
      if (display != null && !display.isDisposed() && display.getThread() == Thread.currentThread()) {
        display.timerExec(-1, this);
        stop();
      }
    }

    public void run() {
      if (myStopped) return;
      if (!myStarted) {
        if (myFeedback.myItem.isDisposed()) return;
        myStarted = true;
        // A negative duration gives Long.MAX_VALUE, so the time test never ends it; e.g. duration
        // 500 started at time t ends at t + 500.
        myEnd = myDuration < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + myDuration;
        myFeedback.initialize(this);
        // Saved on the first run, so the image put back is the one shown when animating began.
        myFeedback.saveStoppedImage();
      }
      final Image[] images = myFeedback.images;
      if (myCancelled || myFeedback.myItem.isDisposed() || images == null || images.length == 0
              || System.currentTimeMillis() >= myEnd) {
        stop();
        return;
      }
      // Frames wrap round: with 8 images, the tenth run (myFrame 9) shows image 1.
      myFeedback.showImage(images[myFrame++ % images.length]);
      myFeedback.display.timerExec(myFrameTime, this);
    }

    private void stop() {
      // Restores at most once, and not at all before the first run, as no image has been saved
      // yet.
      if (myStopped || !myStarted) return;
      myStopped = true;
      myFeedback.setStoppedImage(myFeedback.stoppedImage);
    }
  }

}
