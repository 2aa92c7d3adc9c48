/*
 * Builds the shelf's tree labels by letting the decorating provider combine an inner styled
 * provider with the workbench's label decorator in the default decoration context. The inner
 * provider adds styled suffixes after the base label text and lays the conflict overlay over the
 * base image. Overlay images are allocated through a resource manager that the inner provider
 * owns, so they live until that provider is disposed.
 */
package jetbrains.teamcity.vcs.ui;

import java.text.DateFormat;
import java.util.Date;

import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.shelve.IShelvedChangeSet;
import jetbrains.teamcity.core.shelve.IShelvedResource;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Styled labels of the shelf: a change set shows its description and the number of its files, a file the time it was
 * shelved; change sets and resources whose workspace copy changed since shelving get the conflict overlay.
 */
class ShelveStyledLabelProvider extends DecoratingStyledCellLabelProvider {

    /**
     * Must be built while the workbench is running, because the label decorator is taken from its
     * decorator manager.
     */
    public ShelveStyledLabelProvider() {
        super(new ShelveStyledLabelProviderImpl(),
                PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator(), DecorationContext.DEFAULT_CONTEXT);
    }

    static class ShelveStyledLabelProviderImpl extends ShelveTreeViewControl.BaseLabelProvider implements
            DelegatingStyledCellLabelProvider.IStyledLabelProvider {

        /**
         * Allocates the overlay images made in getImage; they stay valid until dispose, which
         * releases them together.
         */
        private final LocalResourceManager myResources = new LocalResourceManager(JFaceResources.getResources());

        public StyledString getStyledText(Object element) {
            StyledString text = new StyledString(getText(element));
            if (element instanceof IShelvedChangeSet) {
                IShelvedChangeSet changeSet = (IShelvedChangeSet) element;
                // The description is trimmed and each run of whitespace becomes one space, so
                // "Fix\n  login" shows as " - Fix login"; the default change set never shows a
                // description.
                String description = changeSet.getDescription().trim();
                if (description.length() > 0 && !changeSet.isDefault()) {
                    text.append(" - " + description.replaceAll("\\s+", " "), StyledString.QUALIFIER_STYLER);
                }
                // The counter switches between singular and plural: 1 gives " (1 file)", 3 gives "
                // (3 files)".
                int count = changeSet.members().size();
                text.append(String.format(" (%d %s)", count, count == 1 ? "file" : "files"), StyledString.COUNTER_STYLER);
            } else if (element instanceof IShelvedResource && IShelvedResource.Type.FILE == ((IShelvedResource) element).getType()) {
                long time = ((IShelvedResource) element).getTime();
                // A time of zero or less counts as unknown and adds no date; otherwise the date
                // and time are shown in the default locale's short format.
                if (time > 0) {
                    text.append(" " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time)),
                            StyledString.DECORATIONS_STYLER);
                }
            }
            return text;
        }

        @Override
        public Image getImage(Object element) {
            Image image = super.getImage(element);
            // The overlay is added only when there is a base image and the element reports a merge
            // conflict; if the overlay descriptor cannot be found, the plain image is shown.
            if (image != null && hasMergeConflict(element)) {
                ImageDescriptor overlay = SharedImages.getImageDescriptorByPath(SharedImages.SHELVE_CONFLICT_OVR);
                if (overlay != null) {
                    // The composite image comes from the resource manager, so the manager frees it
                    // on dispose and callers must not dispose it themselves.
                    return myResources.createImage(new DecorationOverlayIcon(image, overlay, IDecoration.BOTTOM_RIGHT));
                }
            }
            return image;
        }

        /**
         * Only change sets and shelved resources can carry a conflict; any other element never
         * gets the overlay.
         */
        private boolean hasMergeConflict(Object element) {
            if (element instanceof IShelvedChangeSet) {
                return ((IShelvedChangeSet) element).hasMergeConflict();
            } else if (element instanceof IShelvedResource) {
                return ((IShelvedResource) element).hasMergeConflict();
            }
            return false;
        }

        @Override
        public void dispose() {
            // Releases the overlay images before the base provider's own cleanup; any images
            // handed out earlier are invalid after this call.
            myResources.dispose();
            super.dispose();
        }
    }
}
