/*
 * Maps icon file paths, and a few symbolic keys, to SWT images and JFace descriptors held in one
 * shared, lazily built image registry. Callers pass one of the string constants to getImageByPath
 * or getImageDescriptorByPath. A path not yet in the registry is resolved through
 * Activator.getImageDescriptor and registered under that same string, so each icon file is loaded
 * once and then reused. On first use the registry is also seeded with composite icons that stack
 * an outgoing-change or personal overlay on a folder, file or patch icon. Both public lookups
 * synchronize on the class, so all access to the shared registry field runs one call at a time.
 */
package jetbrains.teamcity;

import jetbrains.teamcity.core.Debug;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import jetbrains.teamcity.ui.OverlayIcon;
import org.jetbrains.annotations.NotNull;

/**
 * Shared images to be used in the plug-in.
 * Use proper method with the key to get an access to the image. 
 * 
 * Please use constants for any image operations, please do not use real paths!
 */
public class SharedImages {

  /**
   * Each path constant is also its own registry key, and it is handed to
   * Activator.getImageDescriptor only the first time it is requested.
   */
  public static final String TEAMCITY_16x16_IMG = "icons/tc_icon.png"; //$NON-NLS-1$
  public static final String LOGIN_DIALOG_IMG = "icons/dialogs/login_title.png"; //$NON-NLS-1$

  public static final String LOGIN_IMG = "icons/tc2/connected.png";
  public static final String LOGOUT_IMG = "icons/tc2/notConnected.png";

  public static final String BUILD_CANCELLED_IMG = "icons/tc/Build_cancelled.png";
  public static final String BUILD_FAILED_IMG = "icons/tc/Build_failed.png";
  public static final String BUILD_SUCCEED_IMG = "icons/tc/Build_succeed.png";
  public static final String BUILD_PENDING_IMG = "icons/tc/Build_pending.png";

  public static final String PERSONAL_BUILD_CANCELLED_IMG = "icons/tc/Personal_Build_cancelled.png";
  public static final String PERSONAL_BUILD_FAILED_IMG = "icons/tc/Personal_Build_failed.png";
  public static final String PERSONAL_BUILD_FAILED_WARNING_IMG = "icons/tc/Personal_Build_failed_warning.png";
  public static final String PERSONAL_BUILD_SUCCEED_IMG = "icons/tc/Personal_Build_succeed.png";
  public static final String PERSONAL_BUILD_SUCCEED_WARNING_IMG = "icons/tc/Personal_Build_succeed_warning.png";
  public static final String PERSONAL_BUILD_RUNNING_1_IMG = "icons/tc/Personal_Build_running1.png";
  public static final String PERSONAL_BUILD_RUNNING_2_IMG = "icons/tc/Personal_Build_running2.png";
  public static final String PERSONAL_BUILD_PENDING_IMG = "icons/tc/Personal_Build_pending.png";

  public static final String BUILD_CONFIGURATION_FAILED_IMG = "icons/tc/Build_Configuration_failed.png";
  public static final String BUILD_CONFIGURATION_FIXED_IMG = "icons/tc/Build_Configuration_failed_fixed.png";
  public static final String BUILD_CONFIGURATION_PAUSED_IMG = "icons/tc/Build_Configuration_paused.png";
  public static final String BUILD_CONFIGURATION_PENDING_IMG = "icons/tc/Build_Configuration_pending.png";
  public static final String BUILD_CONFIGURATION_SUCCEED_IMG = "icons/tc/Build_Configuration_succeed.png";

  public static final String BUILD_RESPONSIBILITY_MINE = "icons/tc/resp_mine.png";
  public static final String BUILD_RESPONSIBILITY_OTHERS = "icons/tc/resp_others.png";
  
  public static final String UNKNOWN_IMG = "icons/tc/unknown.png";
  public static final String DISCONNECTED_IMG = "icons/tc/disconnected.png";
  
  public static final String RUNNING_OK_IMG = "icons/tc/running_green.gif";
  public static final String RUNNING_FAILED_IMG = "icons/tc/running_red.gif";

  public static final String REMOTE_RUN_ACTION_IMG = "icons/tc/RemoteRun_action.png"; //$NON-NLS-1$


  public static final String BUILD_ERR_IMG = "icons/tc/Error_view_action.png"; //$NON-NLS-1$
  public static final String BUILD_LOG_IMG = "icons/tc/Log_view_action.png"; //$NON-NLS-1$
  public static final String BUILD_TESTS_IMG = "icons/tc/Tests_view_action.png"; //$NON-NLS-1$

  public static final String RESPONSIBILITY_IMG = "icons/tc/resp.png"; //$NON-NLS-1$

  public static final String STACKTRACE_IMG = "icons/tests/stackframe.png"; //$NON-NLS-1$
  public static final String STACKTRACE_FILTER_IMG = "icons/tests/cfilter.png";//$NON-NLS-1$

  public static final String TEST_EXCEPTION_IMG = "icons/tests/jexcept_obj.png"; //$NON-NLS-1$

  public static final String TEST_OK_IMG = "icons/tests/testok.png"; //$NON-NLS-1$
  public static final String TEST_UNKNOWN_IMG = "icons/tests/test.png"; //$NON-NLS-1$
  public static final String TEST_ERR_IMG = "icons/tests/testerr.png"; //$NON-NLS-1$
  public static final String TEST_STDOUT_IMG = "icons/tests/open_log.gif"; //$NON-NLS-1$
  public static final String TEST_STDERR_IMG = "icons/tests/error_log.gif"; //$NON-NLS-1$

  public static final String TESTS_IMG = "icons/tests/failures.gif"; //$NON-NLS-1$

  public static final String REMOTE_RUN_ACTION_CUSTOMIZE = "icons/common/configs.gif"; //$NON-NLS-1$
  public static final String REMOTE_RUN_ACTION_CUSTOMIZE_CLEAN_OVERLAY = "icons/common/error_co.gif"; //$NON-NLS-1$
  public static final String REMOTE_RUN_CONT_ASSIST_OVR = "icons/common/contassist_ovr.gif"; //$NON-NLS-1$
  public static final String TOOLTIP_CLOSE_BUTTON = "icons/common/Tooltip-CloseButton.png"; //$NON-NLS-1$
  public static final String ERROR = "icons/common/error.gif"; //$NON-NLS-1$
  public static final String EXPAND_ALL_IMG = "icons/common/expand.gif";//$NON-NLS-1$
  public static final String COLLAPSE_ALL_IMG = "icons/common/collapse.gif";//$NON-NLS-1$

  public static final String WEB_BROWSER_IMG = "icons/common/internal_browser.gif"; //$NON-NLS-1$
  public static final String REMOVE_ALL_IMG = "icons/common/removeAll_co.png"; //$NON-NLS-1$
  public static final String REMOVE_IMG = "icons/common/remove_co.png"; //$NON-NLS-1$
  public static final String REFRESH_IMG = "icons/common/refresh.gif"; //$NON-NLS-1$

  public static final String SYNC_IMG = "icons/common/synch_participants.gif";

  public static final String CHECKIN_ACTION = "icons/common/checkin_action.gif";
  public static final String CHECKOUT_ACTION = "icons/common/checkout_action.gif";

  public static final String RUN_BUILD_ACTION = "icons/common/run_build_action.png";
  public static final String STOP_BUILD_ACTION = "icons/common/stop_build_action.png";

  public static final String TAKE_RESPONSIBILITY_ACTION = "icons/common/take_responsibility_action.png";
  public static final String GIVEUP_RESPONSIBILITY_ACTION = "icons/common/leave_responcibility_action.png";
  public static final String FIX_RESPONSIBILITY_ACTION = "icons/common/fix_responsibility_action.png";

  public static final String VIEW_CHANGES = "icons/eview16/changes_view.png";
  public static final String VIEW_SHELF = "icons/eview16/shelf_view.gif";
  public static final String VIEW_PATCHES = "icons/eview16/patches_view.gif";
  
  public static final String DECORATION_C_OVR = "icons/ovr16/c_ovr.gif";
  public static final String DECORATION_QUESTION_OVR = "icons/ovr16/question.gif";
  public static final String DECORATION_WARNING_OVR = "icons/ovr16/warning_co.gif";

  public static final String VCS_ROOT = "icons/objects/vcsroot.gif";
  public static final String CHANGESET = "icons/objects/changeset_obj.gif";

  public static final String TESTS_TRACKED_TEST = "icons/obj16/trackTests.png";
  public static final String TESTS_FIXED_TEST = "icons/obj16/fixedTestResp.gif";

  public static final String FOLDER_OBJ = "icons/obj16/fldr_obj.gif";
  public static final String FILE_OBJ = "icons/obj16/file_obj.gif";

  public static final String DIFF_OUT_ADD = "icons/ovr16/r_outadd_ov.gif";
  public static final String DIFF_OUT_CHANGE = "icons/ovr16/r_outchg_ov.gif";
  public static final String DIFF_OUT_DEL = "icons/ovr16/r_outdel_ov.gif";
  public static final String FILTER = "icons/clcl16/filter_ps.gif";
  public static final String WORKSPACE_FILTERS = "icons/clcl16/workspace_filters.png";

  public static final String SHELVED_CHANGE = "icons/obj16/schange_obj.gif";
  public static final String PATCH20_OBJ = "icons/obj16/patch20_obj.gif";
  public static final String PATCH_OBJ = "icons/obj16/patch_obj.gif";
  /**
   * Not a file path but a key for a composite built in getImageRegistry from PATCH_OBJ with
   * PATCH_PERS_OVR on top; lookups find it already registered, so Activator is never asked for it.
   */
  public static final String PATCH_PERS_OBJ = "patch.pers.obj";
  public static final String PATCH_PERS_OVR = "icons/ovr16/personal_ovr.gif";

  
  public static final String RESPONSIBILITY_TRAY_ICON = "icons/obj16/task_choice.gif";
  public static final String TRANSPARENT_16x16 = "icons/obj16/task_choice_grayed.gif";
  public static final String RESPONSIBILITY_TRAY_ICON_PNG = "icons/obj16/responsibility.png";
  public static final String TEST_SUITE_ERROR = "icons/obj16/tsuiteerror.png";
  
  public static final String COMPARE = "icons/clcl16/twowaycompare_co.gif";
  public static final String OPEN_LOG = "icons/clcl16/open_log.gif";
  public static final String DOWNLOAD = "icons/clcl16/download.gif";
  
  public static final String CONFLICT = "icons/elc16/conflict_synch.gif";
  public static final String CONFLICT_OVR = "icons/ovr16/conflict_ovr.gif";
  public static final String SHELVE_CONFLICT_OVR = "icons/ovr16/shelve_conflict_ovr.gif";
  
  /**
   * Symbolic keys, like PATCH_PERS_OBJ: each names a composite of FOLDER_OBJ and one DIFF_OUT_*
   * overlay that is registered when the registry is first created.
   */
  public static final String FOLDER_OUT_ADD = "folder.out.add"; //$NON-NLS-1$ 
  public static final String FOLDER_OUT_CHANGE = "folder.out.change"; //$NON-NLS-1$
  public static final String FOLDER_OUT_DEL = "folder.out.del"; //$NON-NLS-1$

  /**
   * Same scheme as the folder keys above, with FILE_OBJ as the base icon.
   */
  public static final String FILE_OUT_ADD = "file.out.add"; //$NON-NLS-1$ 
  public static final String FILE_OUT_CHANGE = "file.out.change"; //$NON-NLS-1$
  public static final String FILE_OUT_DEL = "file.out.del"; //$NON-NLS-1$


  /**
   * Created on first access by getImageRegistry and never reset here; the registry owns the images
   * it creates, so callers should not dispose what getImageByPath returns.
   */
  private static ImageRegistry ourRegistry;

  /**
   * Reached only from the two synchronized lookups, so lazy creation happens under the class lock.
   * Building the composites calls getImageDescriptorByPath, which calls back into this method; the
   * reentrant lock and the early assignment below keep that recursion from building a second
   * registry.
   */
  private static ImageRegistry getImageRegistry() {

    if (ourRegistry == null) {
      // The no-argument constructor binds to the current thread's Display, so the first lookup has
      // to run on a UI thread. ourRegistry is assigned before the puts because each
      // getImageDescriptorByPath call below re-enters this method; a registry held in a local
      // until the end would make that recursion endless.
      ourRegistry = new ImageRegistry();

      // Folder and file images with outgoing change overlays, and the personal patch image
      ourRegistry.put(FOLDER_OUT_ADD, new OverlayIcon(getImageDescriptorByPath(FOLDER_OBJ), new ImageDescriptor[][]{
          {},
          {getImageDescriptorByPath(DIFF_OUT_ADD)}
      }, new Point(20, 16)));
      // Each composite gets the base descriptor, an overlay table whose first row is empty and
      // whose second row holds the single overlay, and a 20 by 16 size for folders and files. Base
      // and overlay descriptors are also registered under their own paths as a side effect of
      // getImageDescriptorByPath.
      ourRegistry.put(FOLDER_OUT_CHANGE, new OverlayIcon(getImageDescriptorByPath(FOLDER_OBJ), new ImageDescriptor[][]{
          {},
          {getImageDescriptorByPath(DIFF_OUT_CHANGE)}
      }, new Point(20, 16)));
      ourRegistry.put(FOLDER_OUT_DEL, new OverlayIcon(getImageDescriptorByPath(FOLDER_OBJ), new ImageDescriptor[][]{
              {},
              {getImageDescriptorByPath(DIFF_OUT_DEL)}
          }, new Point(20, 16)));

      ourRegistry.put(FILE_OUT_ADD, new OverlayIcon(getImageDescriptorByPath(FILE_OBJ), new ImageDescriptor[][]{
          {},
          {getImageDescriptorByPath(DIFF_OUT_ADD)}
      }, new Point(20, 16)));
      ourRegistry.put(FILE_OUT_CHANGE, new OverlayIcon(getImageDescriptorByPath(FILE_OBJ), new ImageDescriptor[][]{
          {},
          {getImageDescriptorByPath(DIFF_OUT_CHANGE)}
      }, new Point(20, 16)));
      ourRegistry.put(FILE_OUT_DEL, new OverlayIcon(getImageDescriptorByPath(FILE_OBJ), new ImageDescriptor[][]{
              {},
              {getImageDescriptorByPath(DIFF_OUT_DEL)}
          }, new Point(20, 16)));
      // The personal patch composite uses a 16 by 16 size, unlike the 20 by 16 folder and file
      // composites above.
      ourRegistry.put(PATCH_PERS_OBJ, new OverlayIcon(getImageDescriptorByPath(PATCH_OBJ), new ImageDescriptor[][]{
              {},
              {getImageDescriptorByPath(PATCH_PERS_OVR)}
          }, new Point(16, 16)));
    }

    return ourRegistry;
  }

  /**
   * Returns the registry's image for a path or symbolic key, registering a descriptor from
   * Activator on the first request; ImageRegistry.get then creates the Image from that descriptor
   * once and hands back the same instance on later calls.
   */
  @NotNull
  public static synchronized Image getImageByPath(@NotNull String path) {
    // The presence check comes first because ImageRegistry.put rejects a key that is already
    // registered. Composite keys, and paths already fetched through getImageDescriptorByPath, are
    // found here and skip Activator.
    if (getImageRegistry().get(path) == null) {
      ImageDescriptor ds = Activator.getImageDescriptor(path);
      if (ds != null) {
        getImageRegistry().put(path, ds);
      } else {
        // A missing file is not recorded, so each later request for the same path asks Activator
        // again and logs again.
        Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", "Image file not found \"" + path + "\"");
      }
    }

    return getImageRegistry().get(path);
  }
  
  /**
   * Same lookup as getImageByPath but yields the descriptor without creating an Image. Both
   * methods share one registry entry per key, so a path loaded by either is found by the other.
   */
  @NotNull
  public static synchronized ImageDescriptor getImageDescriptorByPath(@NotNull String path) {
    // Testing getDescriptor rather than get checks presence without forcing the registry to build
    // an Image.
    if (getImageRegistry().getDescriptor(path) == null) {
      ImageDescriptor ds = Activator.getImageDescriptor(path);
      if (ds != null) {
        getImageRegistry().put(path, ds);
      } else {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", "Image file not found \"" + path + "\"");
      }
    }
    
    // For composite keys this is the descriptor put in getImageRegistry; for plain paths it is the
    // one Activator supplied.
    return getImageRegistry().getDescriptor(path);
  }  
  
}
