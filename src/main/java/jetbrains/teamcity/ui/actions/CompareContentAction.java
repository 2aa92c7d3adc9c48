/*
 * Opens compare editors for pairs of storages, one editor per IStorageComparable held by the
 * action. Comparables come from a constructor or from the current selection, where each element is
 * used directly, through its own getAdapter, or through the platform adapter manager. Each
 * selection change replaces the list, and the action is enabled only while the list is not empty.
 */
package jetbrains.teamcity.ui.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.ui.IStorageComparable;
import jetbrains.teamcity.ui.StorageCompareInput;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.jetbrains.annotations.NotNull;

public class CompareContentAction extends Action implements IActionDelegate, ISelectionChangedListener {

    /**
     * Pairs to compare; run opens one editor for each, in list order.
     */
    private final ArrayList<IStorageComparable> myComparables = new ArrayList<IStorageComparable>();

    /**
     * Package-private base constructor that only sets name and icon; the list starts empty.
     */
    CompareContentAction() {
        super(Messages.getString("CompareContentAction.compare_patch_content_with_workspace_resource_action_name"),
                SharedImages.getImageDescriptorByPath("icons/clcl16/twowaycompare_co.gif"));
    }

    public CompareContentAction(@NotNull IStorageComparable... comparables) {
        this();
        myComparables.addAll(Arrays.asList(comparables));
    }

    /**
     * Wraps two storages, their titles and an image in an anonymous IStorageComparable so they go
     * through the same path as the other constructors.
     */
    public CompareContentAction(@NotNull final Image image, @NotNull final String contentId, @NotNull final String leftContentId, @NotNull final String rightContentId, @NotNull final IStorage left, @NotNull final IStorage right) {
        this();
        myComparables.add(new IStorageComparable() {
            public String getTitle() {
                // The contentId is used as the comparison title.
                return contentId;

            }

            public String getRightStorageTitle() {
                return rightContentId;
            }

            public IStorage getRightStorage() {
                return right;
            }

            public String getLeftStorageTitle() {
                return leftContentId;
            }

            public IStorage getLeftStorage() {
                return left;
            }

            public Image getImage() {
                return image;
            }
        });
    }

    public void run() {
        for (Iterator<IStorageComparable> iterator = myComparables.iterator(); iterator.hasNext(); ) {
            IStorageComparable comparable = iterator.next();
            final CompareEditorInput input = StorageCompareInput.createInput(comparable.getImage(), comparable.getTitle(),
                    comparable.getLeftStorageTitle(), comparable.getRightStorageTitle(),
                    comparable.getLeftStorage(), comparable.getRightStorage());
            // Each input opens its own compare editor; the null page argument lets CompareUI pick
            // the workbench page.
            CompareUI.openCompareEditorOnPage(input, null);
        }
    }

    public void run(IAction action) {
        run();
    }

    public void selectionChanged(IAction action, ISelection selection) {
        HashSet<IStorageComparable> comparables = new HashSet<IStorageComparable>();
        // The selection is cast to IStructuredSelection, so other selection types throw a
        // ClassCastException.
        IStructuredSelection structuredSelection = (IStructuredSelection) selection;
        for (Object selected : structuredSelection.toArray()) {
            if(selected instanceof IStorageComparable) {
                comparables.add((IStorageComparable) selected);
            } else if(selected instanceof IAdaptable) {
                IStorageComparable adapter = ((IAdaptable) selected).getAdapter(IStorageComparable.class);
                if(adapter != null) {
                    comparables.add(adapter);
                }
            } else {
                IStorageComparable adapter = Platform.getAdapterManager().getAdapter(selected, IStorageComparable.class);
                if(adapter != null) {
                    comparables.add(adapter);
                }
            }
        }
        // The HashSet drops duplicate comparables; its contents then replace the list, so the list
        // keeps no fixed order.
        myComparables.clear();
        myComparables.addAll(comparables);
        checkEnablement();
    }

    private void checkEnablement() {
        setEnabled(!myComparables.isEmpty());
    }

    public void selectionChanged(SelectionChangedEvent event) {
        // The action itself is passed as the IAction, reusing the delegate path for viewer
        // selection events.
        selectionChanged(CompareContentAction.this, event.getSelection());
    }
}
