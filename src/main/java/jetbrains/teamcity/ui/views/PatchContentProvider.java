/*
 * Feeds a tree viewer with three levels: the PatchParserFactory input, the patches it returns, and
 * for each patch one PatchEntry per path. inputChanged records the factory so that getParent can
 * map a patch back to it, and dispose drops it. Paths whose entry cannot be read are logged and
 * left out of the tree.
 */
package jetbrains.teamcity.ui.views;

import java.io.IOException;
import java.util.ArrayList;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.ui.views.PatchesView.PatchParser;
import jetbrains.teamcity.ui.views.PatchesView.PatchParserFactory;
import jetbrains.teamcity.ui.views.PatchesView.PatchParser.PatchEntry;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The tree of the patches view: the input is the {@link PatchParserFactory} of a server, its children are the
 * patches received from that server, and a patch's children are its files.
 */
public class PatchContentProvider implements ITreeContentProvider {
    private static final Object[] NO_CHILDREN = new Object[0];

    private PatchParserFactory myFactory;

    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof PatchParserFactory) {
            return ((PatchParserFactory) inputElement).getPatches();
        }
        return NO_CHILDREN;
    }

    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof PatchParserFactory) {
            // A factory asked for its children answers the same way the root does.
            return getElements(parentElement);
        } else if (parentElement instanceof PatchParser) {
            final PatchParser patch = (PatchParser) parentElement;
            final String[] paths = patch.getPaths();
            // A patch with no path list has no children, which matches hasChildren.
            if (paths == null) return NO_CHILDREN;

            final ArrayList<PatchEntry> entries = new ArrayList<PatchEntry>(paths.length);
            for (String path : paths) {
                try {
                    entries.add(patch.getEntry(path));
                } catch (IOException e) {
                    // An entry that fails to read is logged and left out, so the returned array
                    // can be shorter than paths.
                    Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
                }
            }
            return entries.toArray();
        }
        return NO_CHILDREN;
    }

    public Object getParent(Object element) {
        if (element instanceof PatchEntry) {
            return ((PatchEntry) element).getPatch();
        } else if (element instanceof PatchParser) {
            // Patches do not hold their factory; the parent comes from the current input, and is
            // null when that input is not a factory.
            return myFactory;
        }
        return null;
    }

    public boolean hasChildren(Object element) {
        if (element instanceof PatchParserFactory) {
            // Answers true without asking for the patches, so an expanded factory may turn out
            // empty.
            return true;
        } else if (element instanceof PatchParser) {
            final String[] paths = ((PatchParser) element).getPaths();
            // Checks only the number of paths, so a patch whose entries all fail to read still
            // shows an expander.
            return paths != null && paths.length > 0;
        }
        return false;
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        myFactory = newInput instanceof PatchParserFactory ? (PatchParserFactory) newInput : null;
    }

    public void dispose() {
        myFactory = null;
    }
}
