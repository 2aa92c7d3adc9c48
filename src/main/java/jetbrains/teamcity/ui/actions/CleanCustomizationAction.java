/*
 * Removes saved per-build-configuration customizations, either for the build types selected in a
 * viewer or all of them. The shared map is keyed by build type id; each removal is followed by a
 * property-change broadcast and a save to the preferences store, in that order. The selection
 * listener keeps the action enabled only while at least one selected build type actually has an
 * entry in the map.
 */
package jetbrains.teamcity.ui.actions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.RemoteRunCustomData;
import jetbrains.teamcity.core.remote.RemoteRunPreferencesHelper;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import jetbrains.teamcity.ui.OverlayIcon;

/**
 * Action to clear customizations
 */
public class CleanCustomizationAction extends Action implements ISelectionChangedListener {

    /**
     * Map shared with the caller from build type id to its customization; this action edits it in
     * place.
     */
    private final Map<String, RemoteRunCustomData> myHolder;
    /**
     * Selected build types that have a customization; refilled on each selection change.
     */
    private final HashSet<BuildType> myElements = new HashSet<BuildType>();

    public CleanCustomizationAction(Shell parentShell, Map<String, RemoteRunCustomData> holder) {
        // The icon overlays an error marker on the configurations image, in the second row of the
        // overlay, at 16 by 16 pixels.
        super(Messages.getString("CleanCustomizationAction.name"),
                new OverlayIcon(SharedImages.getImageDescriptorByPath("icons/common/configs.gif"),
                        new ImageDescriptor[][] {
                            new ImageDescriptor[] {},
                            new ImageDescriptor[] { SharedImages.getImageDescriptorByPath("icons/common/error_co.gif") }
                        }, new Point(16, 16)
                )
        );
        // A null holder fails here, so later methods can use the map without checks.
        Assert.isNotNull(holder);
        myHolder = holder;
        // Starts disabled until a selection holding customized build types arrives.
        setEnabled(false);
    }

    @Override
    public void run() {
        for (BuildType element : elements()) {
            myHolder.remove(element.getBuildTypeId());
        }
        // Listeners are told of the change first, then the map is persisted.
        notifyChanged();
        save();
    }

    public void cleanAll(){
        myHolder.clear();
        notifyChanged();
        save();        
    }

    private void save() {
        try {
            // Any Throwable from saving is logged and swallowed, so the in-memory removal stands
            // even if persisting fails.
            new RemoteRunPreferencesHelper(Platform.getPreferencesService()).save(myHolder);
        } catch (Throwable e) {
            Activator.getDefault().getLog().log(Util.createStatus(e));
        }
    }

    private void notifyChanged() {
        // The event carries the whole map as its new value and null as the old one.
        Activator.broadcastPropertyChange(new PropertyChangeEvent(this, "jetbrains.teamcity.core.remote_run_custom_data_changed", null, myHolder));
        notifyResult(true);
    }

    /**
     * Returns the live set field, which the next selection change clears and refills.
     */
    public Collection<BuildType> elements() {
        return myElements;
    }

    public void selectionChanged(SelectionChangedEvent event) {
        setEnabled(false);
        myElements.clear();
        // The event's selection is cast to IStructuredSelection, so other selection types throw a
        // ClassCastException.
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        final HashSet<BuildType> buffer = new HashSet<BuildType>();
        for (Object selected : selection.toList()) {
            // Keeps only BuildType elements whose id has an entry in the map; for example
            // selecting three types with one customized enables the action for just that one.
            if (selected instanceof BuildType && myHolder.containsKey(((BuildType) selected).getBuildTypeId())) {
                buffer.add((BuildType) selected);
            }
        }
        myElements.addAll(buffer);
        setEnabled(!myElements.isEmpty());
    }
}
