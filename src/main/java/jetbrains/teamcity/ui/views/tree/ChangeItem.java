/*
 * Draws a change that has files as an expandable row. The image area holds the inherited expand
 * toggle followed by the change's status image, both centered vertically. Hovering repaints only
 * the toggle strip, and a double-click opens or closes the item. The row uses the display's
 * list-selection and widget colors, with a light border line below it.
 */
package jetbrains.teamcity.ui.views.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.FormColors;

/**
 * The item of a change that opens into its files. It is drawn as a selectable row, like a {@link LeafItem}, with its
 * status image after a small expand toggle; a double-click (or a click on the toggle) opens or closes it.
 */
public class ChangeItem extends NodeItem {

	/**
	 * These are system colors that belong to the display, so this item keeps them without
	 * disposing them.
	 */
	private final Color mySelectionColor;
	private final Color myActiveSelectionColor;
	private final Color myRowBorderColor;

	public ChangeItem(Composite parent, int style, FormColors colors, GroupTreeItemInfo data) {
		super(parent, style, colors, data);
		myActiveSelectionColor = getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
		mySelectionColor = getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		myRowBorderColor = getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
	}

	@Override
	protected Point computeImageSize() {
		if (getInfo().image == null) {
			return TOGGLE_SIZE;
		}
		Rectangle bounds = getInfo().image.getBounds();
		return new Point(TOGGLE_WIDTH + getGap() + bounds.width + 5, Math.max(TOGGLE_HEIGHT, bounds.height));
	}

	@Override
	protected void paintImage(GC gc, int x, int y) {
		// The toggle is shifted down by half the spare height of the image area; the image is
		// placed after the toggle and gap and centered the same way.
		super.paintImage(gc, x, y + (myImageSize.y - TOGGLE_HEIGHT) / 2);
		if (getInfo().image != null) {
			Rectangle bounds = getInfo().image.getBounds();
			gc.drawImage(getInfo().image, x + TOGGLE_WIDTH + getGap(), y + (myImageSize.y - bounds.height) / 2);
		}
	}

	@Override
	protected boolean handleMouseEnter(Event event) {
		// Only the strip from the left edge to the end of the toggle is repainted, over the full
		// height, since only the toggle reacts to hover.
		myIsHover = true;
		redraw(0, 0, getIndent() + TOGGLE_WIDTH, getSize().y, false);
		return false;
	}

	@Override
	protected boolean handleMouseExit(Event event) {
		myIsHover = false;
		redraw(0, 0, getIndent() + TOGGLE_WIDTH, getSize().y, false);
		return false;
	}

	@Override
	public boolean isDobleClickExpantion() {
		return true;
	}

	@Override
	protected Color getFirstGradientColor() {
		return null;
	}

	@Override
	protected Color getSecondGradientColor() {
		return null;
	}

	@Override
	protected Color getTopBorderColor() {
		return null;
	}

	@Override
	protected Color getBottomBorderColor() {
		return myRowBorderColor;
	}

	@Override
	protected Color getSelectionColor() {
		return mySelectionColor;
	}

	@Override
	protected Color getActiveSelectionColor() {
		return myActiveSelectionColor;
	}
}
