package jetbrains.teamcity.vcs.ui;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.ViewPart;

/**
 * The "TeamCity Shelf" view: the shelved change sets with their projects, folders and files. Resources dropped on it
 * are shelved; its context menu (registered under the view id) carries the shelve commands.
 */
public class ShelfView extends ViewPart {

    private ShelveTreeViewControl myControl;

    @Override
    public void createPartControl(Composite parent) {
        GridLayout layout = new GridLayout();
        // Zero margins let the tree fill the whole view.
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        parent.setLayout(layout);
        myControl = new ShelveTreeViewControl(getSite(), parent);
        // The site's selection, which the registered context menu commands act on, comes from the
        // shelf tree.
        getSite().setSelectionProvider(myControl);
    }

    @Override
    public void setFocus() {
        // setFocus can come before createPartControl or after the control is disposed.
        if (myControl != null) {
            Control control = myControl.getControl();
            if (!control.isDisposed()) {
                control.setFocus();
            }
        }
    }
}
