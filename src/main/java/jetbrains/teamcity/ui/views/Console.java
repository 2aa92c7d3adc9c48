/*
 * Provides a message console whose page colors lines that start with a bracketed name and turns
 * text that starts with a configured target path into links that open the matching workspace file.
 * Callers set the build type, target path and text color on the console, and the viewer created
 * for its page reads them. The viewer computes style ranges per line in lineGetStyle and caches
 * them in a TreeMap keyed by line start offset, which findRange searches for mouse handling.
 * mouseMove registers the viewer as a mouse listener only while the pointer is over a link, so
 * mouseDown only runs then. Typed input is steered to the end of the document, and each document
 * change scrolls to the end.
 */
package jetbrains.teamcity.ui.views;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeMap;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.buildServer.util.filters.Filter;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.console.TextConsolePage;
import org.eclipse.ui.console.TextConsoleViewer;
import org.eclipse.ui.console.actions.CloseConsoleAction;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.jetbrains.annotations.NotNull;

public class Console extends MessageConsole {
  private String myBuildType;
  private String myTargetPath;
  /**
   * Set when a page is created; getProgressService returns null until then.
   */
  private IViewSite myViewSite;

  public Console(final String name, final ImageDescriptor imageDescriptor, final boolean auto, final String id) {
    super(name, imageDescriptor, auto);
    setType(id);
  }

  public IWorkbenchSiteProgressService getProgressService() {
    if (myViewSite != null) {
      return myViewSite.getAdapter(IWorkbenchSiteProgressService.class);
    }

    return null;
  }

  public void clearConsole() {
  }

  @Override
  public void setName(String name) {
    super.setName(name);
  }

  public void setRemoteBuildType(final String buildType) {
    // Wrapped in brackets so it can be compared directly with the prefix getTargetName returns;
    // "Build" is stored as "[Build]".
    myBuildType = "[" + buildType + "]";
  }

  public void setTarget(final String firstLine) {
    // Prefix searched for in every line to make links; while it is null no links are made and
    // clicks do nothing.
    myTargetPath = firstLine;
  }

  public boolean hasTarget() {
    return myTargetPath != null;
  }

  /**
   * Read when a viewer is created, so changing it later leaves existing viewers as they are.
   */
  private Color myTextColor;
  public void setTextColor(final Color color) {
    myTextColor = color;
  }

  public IPageBookViewPage createPage(final IConsoleView view) {
    myViewSite = view.getViewSite();
    return new ConsolePage(this, view);
  }

  private class ConsolePage extends TextConsolePage {
    public ConsolePage(final TextConsole console, final IConsoleView view) {
      super(console, view);
    }

    protected TextConsoleViewer createViewer(final Composite parent) {

      final ConsoleViewer consoleViewer = new ConsoleViewer(parent, (TextConsole) getConsole());
      if (myTextColor != null) {
        consoleViewer.setTextColor(myTextColor);
      }
      return consoleViewer;
    }

    public void init(final IPageSite pageSite) throws PartInitException {
      super.init(pageSite);

      final IActionBars actionBars = pageSite.getActionBars();
      // Both actions are prepended to the same group, so the single-close action ends up ahead of
      // the close-all action.
      actionBars.getToolBarManager().prependToGroup("launchGroup", new CloseAllConsolesAction());
      actionBars.getToolBarManager().prependToGroup("launchGroup", new CloseConsoleAction(getConsole()));
      actionBars.updateActionBars();
      actionBars.getToolBarManager().update(true);
    }
  }

  private class CloseAllConsolesAction extends Action {
    public CloseAllConsolesAction() {
      super(Messages.getString("Console.closeall.action.name"), SharedImages.getImageDescriptorByPath("icons/common/removeAll_co.png"));
    }

    public void run() {
      final IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
      final Collection<IConsole> toRemove = CollectionsUtil.filterCollection(Arrays.asList(consoles), new Filter<IConsole>() {
        public boolean accept(@NotNull final IConsole data) {
          // Matches on the type prefix, so it closes every console whose type starts with it, not
          // only this one.
          return data.getType() != null && data.getType().startsWith("jetbrains.teamcity.ui.Console.");
        }
      });
      if (!toRemove.isEmpty()) {
        ConsolePlugin.getDefault().getConsoleManager().removeConsoles(toRemove.toArray(new IConsole[toRemove.size()]));
      }
    }
  }

  private class ConsoleViewer extends TextConsoleViewer {

    private final Color myLinkColor;
    private final Color myTaskColor;
    private final Color myBuildTypeColor;
    /**
     * Keyed by the absolute offset where a line starts; the value holds every color and link range
     * made for that line.
     */
    private TreeMap<Integer, Collection<StyleRange>> myLinkRanges;
    private IDocumentListener myDocumentListener;

    public ConsoleViewer(final Composite parent, final TextConsole console) {
      super(parent, console);
      getTextWidget().setEditable(false);
      myLinkColor = JFaceColors.getHyperlinkText(parent.getDisplay());
      myTaskColor = parent.getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW);
      myBuildTypeColor = parent.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
      getTextWidget().setForeground(myTextColor);
    }

    private TreeMap<Integer, Collection<StyleRange>> getLinkRanges() {
      if (myLinkRanges == null) {
        myLinkRanges = new TreeMap<Integer, Collection<StyleRange>>();
      }
      return myLinkRanges;
    }

    public void lineGetStyle(final LineStyleEvent event) {
      // Blank lines get no styles and no cache entry.
      if (event.lineText == null || event.lineText.trim().equals("")) {
        return;
      }

      // A cached line reuses its earlier ranges, so each line is scanned only once for a given
      // offset.
      if (getLinkRanges().containsKey(event.lineOffset)) {
        final Collection<StyleRange> ranges = getLinkRanges().get(event.lineOffset);
        event.styles = ranges.toArray(new StyleRange[ranges.size()]);
        return;
      }

      final String target = getTargetName(event.lineText);

      final Collection<StyleRange> ranges = new ArrayList<StyleRange>();
      if (target != null) {
        // A prefix equal to the build type colors the whole line green; any other prefix colors
        // only the bracketed part. With build type "[Build]", the line "[Build] done" at offset 40
        // gets one range starting at 40 of length 12.
        if (target.equals(myBuildType)) {
          ranges.add(new StyleRange(event.lineOffset, event.lineText.length(), myBuildTypeColor, null));
        } else {
          ranges.add(new StyleRange(event.lineOffset, target.length(), myTaskColor, null));
        }
      }

      // Lines that carry the build type prefix get no links.
      if (myBuildType == null || !myBuildType.equals(target)) {
        generateLinks(ranges, event.lineText, event.lineOffset);
      }

      event.styles = ranges.toArray(new StyleRange[ranges.size()]);
      getLinkRanges().put(event.lineOffset, ranges);
    }

    private String getTargetName(final String line) {
      // Needs a leading '[' and a ']' at index 2 or later; "[javac] x" gives "[javac]", while
      // "[]x" gives null.
      if (line.length() > 2 && line.charAt(0) == '[') {
        final int index = line.indexOf(']');
        if (index > 1) {
          return line.substring(0, index + 1);
        }
      }

      return null;
    }

    /**
     * Walks the keys in ascending order to find the cached line with the greatest start offset not
     * past the given offset, then the range containing that offset. With keys 0, 40 and 80, offset
     * 55 picks the line at 40.
     */
    private StyleRange findRange(final int offset) {
      Collection<StyleRange> previous = null;
      Collection<StyleRange> line = null;
      for (Integer index : getLinkRanges().keySet()) {
        if (index == offset) {
          line = getLinkRanges().get(index);
          break;
        } else if (index > offset) {
          line = previous;
          break;
        }
        previous = getLinkRanges().get(index);
      }
      if (line == null) {
        line = previous;
      }
      if (line != null) {
        for (StyleRange range : line) {
          if (offset >= range.start && offset < (range.start + range.length)) {
            return range;
          }
        }
      }
      return null;
    }

    /**
     * Each occurrence of the target path starts a link that runs until one of the delimiter
     * characters after the path. With target "C:\p\" and line "C:\p\A.java:12: err", the scan
     * starts after the target, stops at the ':' after "A.java", and links "C:\p\A.java". Ranges
     * use absolute offsets because the line offset is added.
     */
    private void generateLinks(final Collection<StyleRange> ranges, final String line, final int offset) {
      int index = 0;
      if (myTargetPath == null) { return; }
      while (index >= 0 && index < line.length()) {
        final int next = line.indexOf(myTargetPath, index);
        if (next < 0) {
          break;
        }

        int end = next;
        int i = next + myTargetPath.length(); 
        for (; i < line.length(); i++) {
          final char ch = line.charAt(i);
          if (  ch == ' ' || ch == ':' ||
                ch == '>' || ch == '<' ||
                ch == ']' || ch == '[' ||
                ch == '$' || ch == '\t'||
                ch == '\n'|| ch == '\r'|| ch == '\'') {
            end = i;
            break;
          }
        }
        // No delimiter before the end of the line, so the link runs to the end of the line.
        if (i == line.length()) {
          end = i;
        }

        if (end > next) {
          final StyleRange r = new StyleRange(offset + next, end - next, myLinkColor, null);
          r.underline = true;
          ranges.add(r);
        }
        // Resumes past the delimiter so the next occurrence is found and the loop ends.
        index = end + 1;
      }
    }

    public void mouseDown(final MouseEvent e) {
      try {
        if (myTargetPath == null) { return; } 

        int offset = -1;
        try {
          offset = getTextWidget().getOffsetAtLocation(new Point(e.x, e.y));
        } catch (IllegalArgumentException error) {
          return;
        }

        // Offset 0, the very first character, is never treated as a link.
        if (offset > 0) {
          final StyleRange r = findRange(offset);
          if (r != null) {
            // StyledText.getText takes an inclusive end offset, hence the minus one.
            String path = getTextWidget().getText(r.start, r.length + r.start - 1);
            int openingLine = 0;
            try {
              String wholeLine = getTextWidget().getLine(getTextWidget().getLineAtOffset(r.start));
              String restLine = wholeLine.substring(wholeLine.lastIndexOf(path) + path.length() + 1, wholeLine.length());
              String errorLineNumber = restLine.substring(0, restLine.indexOf(":"));
              openingLine = Integer.parseInt(errorLineNumber);
            } catch (Exception ignore) { }
            // Removes the target prefix to get a relative path, uses forward slashes, then looks
            // it up in the workspace.
            path = path.substring(myTargetPath.length());
            path = path.replace('\\', '/');
            final IFile[] files = Util.findFiles(new String[]{path}, new NullProgressMonitor());
            if (files.length > 0) {
              UIUtil.openFiles(files, openingLine, new NullProgressMonitor());
            }
            return;
          }
        }
      } catch (CoreException ex) {
        Activator.getDefault().getLog().log(ex.getStatus());
      }
      // Reached when the click hits no link or finding or opening the file throws, and resets the
      // pointer to the text cursor.
      getTextWidget().setCursor(getTextCursor());
    }

    /**
     * Tracks whether this viewer is registered as a mouse listener on the widget, so it is added
     * and removed only once per hover.
     */
    private boolean myIsListening;
    public void mouseMove(final MouseEvent e) {
      int offset = -1;
      try {
        offset = getTextWidget().getOffsetAtLocation(new Point(e.x, e.y));
      } catch (IllegalArgumentException error) {
        // The pointer is outside the text, so the hand cursor and the click listener are dropped.
        getTextWidget().setCursor(getTextCursor());
        if (myIsListening) {
          getTextWidget().removeMouseListener(this);
          myIsListening = false;
        }
        return;
      }

      if (offset > 0) {
        StyleRange r = findRange(offset);
        // Only underlined ranges count, so colored prefixes do not show the hand cursor.
        if (r != null && r.underline) {
          if (!myIsListening) {
            getTextWidget().setCursor(getHandCursor());
            getTextWidget().addMouseListener(this);
            myIsListening = true;
          }
          return;
        }
      }

      if (myIsListening) {
        getTextWidget().setCursor(getTextCursor());
        getTextWidget().removeMouseListener(this);
        myIsListening = false;
      }
    }

    protected void handleVerifyEvent(final VerifyEvent e) {
      IDocument doc = getDocument();
      final String[] legalLineDelimiters = doc.getLegalLineDelimiters();
      final String eventString = e.text;

      try {
        final IConsoleDocumentPartitioner partitioner = (IConsoleDocumentPartitioner) doc.getDocumentPartitioner();
        // In an editable region, any input other than a line delimiter goes through the default
        // handling unchanged.
        if (!partitioner.isReadOnly(e.start)) {
          boolean isCarriageReturn = false;
          for (final String legalLineDelimiter : legalLineDelimiters) {
            if (e.text.equals(legalLineDelimiter)) {
              isCarriageReturn = true;
              break;
            }
          }

          if (!isCarriageReturn) {
            super.handleVerifyEvent(e);
            return;
          }
        }

        // input outside the end of the document is appended to its end
        final int length = doc.getLength();
        // Input already at the end is handled normally; anywhere else it is appended to the end
        // and the original edit is cancelled.
        if (e.start == length) {
          super.handleVerifyEvent(e);
        } else {
          try {
            doc.replace(length, 0, eventString);
          } catch (final BadLocationException ignored) {
          }

          e.doit = false;
        }
      } finally {
        // Runs after every verify, whatever branch was taken, so the caret always ends at the last
        // character.
        final StyledText text = (StyledText) e.widget;
        text.setCaretOffset(text.getCharCount());
      }
    }

    /**
     * The one document listener is moved from the old document to the new one, so only the shown
     * document scrolls the view.
     */
    public void setDocument(final IDocument document) {
      IDocument oldDocument = getDocument();
      super.setDocument(document);

      if (oldDocument != null) {
        oldDocument.removeDocumentListener(getDocumentListener());
      }

      if (document != null) {
        document.addDocumentListener(getDocumentListener());
      }
    }

    private IDocumentListener getDocumentListener() {
      // Created once and reused, so the same instance that was added can later be removed.
      if (myDocumentListener == null) {
        myDocumentListener = new IDocumentListener() {
          public void documentAboutToBeChanged(final DocumentEvent event) {
          }

          public void documentChanged(final DocumentEvent event) {
            // Each change scrolls the viewer so the newest output stays visible.
            revealEndOfDocument();
          }
        };
      }

      return myDocumentListener;
    }
  }
}
