/*
 * Plain tree row that draws the item's image, if any, and uses system colours for the selection
 * fill and a bottom separator line, with no gradient or top border. A mouse down inside the
 * painted error area schedules the item's error action on the display thread.
 */
package jetbrains.teamcity.ui.views.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class LeafItem extends GroupTreeItem {

	private final Color mySelectionColor;
	private final Color myActiveSelectionColor;
	private final Color myBorderColor;

	public LeafItem(Composite parent, int style, GroupTreeItemInfo data) {
		super(parent, style, data);
		myActiveSelectionColor = getDisplay()
				.getSystemColor(SWT.COLOR_LIST_SELECTION);
		mySelectionColor = getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		myBorderColor = getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
	}

	/**
	 * Adds 5 pixels after the image as spacing before the text; with no image, no space is taken.
	 */
	protected Point computeImageSize() {
		if (getInfo().image == null) {
			return new Point(0, 0);
		}

		Rectangle bounds = getInfo().image.getBounds();

		return new Point(bounds.width + 5, bounds.height);
	}

	protected void paintImage(GC gc, int x, int y) {
		if (getInfo().image == null) {
			return;
		}
		gc.drawImage(getInfo().image, x, y);
	}

	protected Color getActiveSelectionColor() {
		return myActiveSelectionColor;
	}

	protected Color getSelectionColor() {
		return mySelectionColor;
	}

	protected Color getBottomBorderColor() {
		return myBorderColor;
	}

	protected Color getTopBorderColor() {
		return null;
	}

	protected Color getFirstGradientColor() {
		return null;
	}

	protected Color getSecondGradientColor() {
		return null;
	}

	protected boolean handleMouseDoubleClick(Event event) {
		return false;
	}

	protected boolean handleMouseDown(Event event) {
		// Runs the action asynchronously, after the current mouse event; returning false means no
		// redraw, and the base class forwards the event anyway.
		if (getInfo().errorAction != null && myErrorMessageArea != null
				&& myErrorMessageArea.contains(event.x, event.y)) {
			getShell().getDisplay().asyncExec(getInfo().errorAction);
		}
		return false;
	}

	protected boolean handleMouseEnter(Event event) {
		return false;
	}

	protected boolean handleMouseExit(Event event) {
		return false;
	}

}
