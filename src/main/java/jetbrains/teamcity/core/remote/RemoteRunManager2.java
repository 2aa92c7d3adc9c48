/*
 * Keeps per-server records of remote-run sessions and per-change run contexts on disk, and decides
 * whether a finished personal change should be committed. Session records are XStream-serialized
 * and each is stored as the text of a "session" element under a "root" element in an XML file that
 * getFile picks for the server URL; loadData and saveData read and rewrite that whole file.
 * doDelayedCommit goes ahead only when the server's decision is COMMIT, and may first ask the user
 * on the UI thread before scheduling a DelayedCommitJob. Run contexts use plain Java serialization
 * in the plugin state folder, in a file named after the current IDE server's host and port, the
 * type and the change id.
 */
package jetbrains.teamcity.core.remote;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.messages.XStreamHolder;
import jetbrains.buildServer.serverSide.userChanges.PersonalChangeCommitDecision;
import jetbrains.buildServer.serverSide.userChanges.PersonalChangeDescriptor;
import jetbrains.buildServer.serverSide.userChanges.PreTestedCommitType;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.xstream.XStreamWrapper;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.jobs.DelayedCommitJob;
import jetbrains.teamcity.core.util.ChangeStatusHelper;
import jetbrains.teamcity.ui.ScrollableMessageDialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

public class RemoteRunManager2 {
  private static final String ROOT_ELEMENT = "root";
  private static final String SESSION_ELEMENT = "session";

  public static List<RemoteRunSessionData> loadData(final String serverURL) {
    File file = getFile(serverURL);

    List<RemoteRunSessionData> data = new ArrayList<RemoteRunSessionData>();
    SAXBuilder builder = new SAXBuilder();
    // Both external-entity features are turned off before any build call, so the parser does not
    // resolve entities that point outside the session file.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    XStreamHolder holder = new XStreamHolder();
    try {
      // A missing or unreadable file throws IOException and malformed XML throws JDOMException;
      // both paths end with an empty list instead of a failure.
      Document doc = builder.build(file);
      if (doc != null && doc.getRootElement() != null) {
        final List children = doc.getRootElement().getChildren(SESSION_ELEMENT);
        for (Object aChildren : children) {
          Element element = (Element) aChildren;
          // Each element's text holds one whole XStream document, the form saveData writes, so the
          // cast assumes only this class wrote the file.
          RemoteRunSessionData session = (RemoteRunSessionData) XStreamWrapper.deserializeObject(element.getText(), holder);
          data.add(session);
        }
      }
    } catch (JDOMException e1) {
      // Any sessions already added are dropped, so callers get either every record in the file or
      // none.
      data.clear();
    } catch (IOException e1) {
      data.clear();
    }
    return data;
  }

  /**
   * Rewrites the file from scratch: sessions missing from data are lost, and an empty collection
   * leaves a file with only an empty root element.
   */
  public static void saveData(String serverURL, Collection<RemoteRunSessionData> data) {
    XStreamHolder holder = new XStreamHolder();

    Document doc = new Document();
    doc.setRootElement(new Element(ROOT_ELEMENT));
    Element root = doc.getRootElement();

    for (RemoteRunSessionData session : data) {
      String xml = XStreamWrapper.serializeObject(session, holder);
      Element sessionElement = new Element(SESSION_ELEMENT);
      sessionElement.setText(xml);
      root.addContent(sessionElement);
    }

    File file = getFile(serverURL);

    OutputStream os = null;
    XMLOutputter outputter = new XMLOutputter();
    try {
      os = new BufferedOutputStream(new FileOutputStream(file));
      outputter.output(doc, os);
    } catch (IOException e) {
      // A write failure is only logged, so callers can't tell whether the file was saved.
      Debug.getInstance().log("jetbrains.teamcity.core/debug/communications", e);
    }
    finally {
      FileUtil.close(os);
    }
  }

  public static void doDelayedCommit(final RemoteRunSessionData sessionData, UserChangeInfo changeInfo) {
    final PersonalChangeDescriptor personalChangeDescriptor = changeInfo.getPersonalChangeDescriptor();
    // Only a COMMIT decision goes on; for any other decision the two log branches tell apart a
    // commit that was requested but not approved from one never requested (commit type NONE), and
    // then the method returns.
    if (!PersonalChangeCommitDecision.COMMIT.equals(personalChangeDescriptor.getPersonalChangeStatus())) {
      if (!PreTestedCommitType.NONE.equals(personalChangeDescriptor.getCommitType())) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity",
                String.format("commit job creation avoided: requested commit type is %s but TC decision's %s",
                        personalChangeDescriptor.getCommitType(),
                        personalChangeDescriptor.getPersonalChangeStatus()));
      } else {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", "Delayed commit's not requested: commit job was not created");
      }
      return;
    } else {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity",
              String.format("Create delayed commit job: requested commit type is %s and TC decision's %s",
                      personalChangeDescriptor.getCommitType(),
                      personalChangeDescriptor.getPersonalChangeStatus()));
    }

    if (sessionData.isRequestConfirmation()) {
      // The dialog has to run on the SWT UI thread; asyncExec queues it, so this method returns
      // before the user answers and the job may be scheduled later from that thread.
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          String question = MessageFormat.format(Messages.getString("RemoteRunManager2.commit.confirmation.message"),
                  sessionData.getComment());
          boolean ok = ScrollableMessageDialog.openYesNoQuestion(Display.getDefault().getActiveShell(),
                  Messages.getString("RemoteRunManager2.commit.confirmation.title"),
                  question);
          if (ok) {
            scheduleDelayedCommitJob(sessionData);
          } else {
            // When the user says no, no job is scheduled and the change's commit status becomes
            // WARNING with the canceled message.
            ChangeStatusHelper.setCommitStatus(sessionData.getChangeId(),
                    Status.WARNING,
                    Util.createStatus(IStatus.WARNING,
                            Messages.getString("RemoteRunManager2.commit.confirmation.canceled.message")));
          }
        }
      });
    } else {
      scheduleDelayedCommitJob(sessionData);
    }
  }

  private static void scheduleDelayedCommitJob(final RemoteRunSessionData sessionData) {
    Job job = new DelayedCommitJob(sessionData, sessionData.getComment());
    job.schedule();
    Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("Delayed Commit Job schedulled with status %s", job.getState()));
  }

  @NotNull
  private static File getFile(final String url) {
    File file = PatcherHelper.createRemotePatchFile(url, ".personal");
    // Only checked when assertions are enabled; otherwise a null from the helper is returned
    // despite @NotNull.
    assert file != null;
    return file;
  }

  /**
   * Reads back the object save wrote for this change id. The file name uses the server URL current
   * at call time, so a context saved while another server was configured is not found and
   * FileNotFoundException is thrown.
   */
  public static ITCRemoterunContext load(long changeId) throws IOException, ClassNotFoundException {
    FileInputStream file = new FileInputStream(getStorageFile(changeId, ITCRemoterunContext.class));
    try {
      ObjectInputStream in = new ObjectInputStream(file);
      return (ITCRemoterunContext) in.readObject();
    } finally {
      FileUtil.close(file);
    }
  }

  public static void save(long changeId, @NotNull ITCRemoterunContext context) throws IOException {
    // Checked explicitly because @NotNull alone does not stop a null at run time.
    if (context == null) throw new IllegalArgumentException();

    ObjectOutput out = new ObjectOutputStream(new FileOutputStream(getStorageFile(changeId, ITCRemoterunContext.class)));
    try {
      out.writeObject(context);
    } finally {
      out.close();
    }
  }

  private static File getStorageFile(long changeId, Class<?> type) {
    File storageFolder = Activator.getDefault().getStateLocation().toFile();
    // Example: server URL with host h and port 8111, change 42 gives
    // ".h.8111.ITCRemoterunContext.42"; the leading dot makes it a hidden file on Unix-like
    // systems.
    return new File(storageFolder, String.format(".%s.%s.%s",
            getHostId(Activator.getDefault().getIDE().getServerURL()),
            type.getSimpleName(), changeId));
  }

  private static String getHostId(final String host) {
    try {
      URL url = new URL(host);
      // URL.getPort returns -1 when the URL has no explicit port, so such a host gives "h.-1"
      // rather than the default port.
      return String.format("%s.%s", url.getHost(), url.getPort());
    }
    catch(Throwable t) {
      // Any parse failure, including a null URL, yields an empty id, so every context file for
      // that URL then starts with "..".
      return "";
    }
  }
}
