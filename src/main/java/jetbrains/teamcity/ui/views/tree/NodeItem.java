/*
 * Group header row that, in place of an image, draws a 9x9 toggle triangle pointing down when
 * expanded and right when collapsed, highlighted while the mouse is over the item. Its background
 * is a gradient from the FormColors background to the widget background whenever FormColors
 * supplies that colour, topped by a border with cut corners. Expansion is only stored and drawn
 * here; onToggle gives the owner a hit test for the toggle.
 */
package jetbrains.teamcity.ui.views.tree;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.FormColors;

public class NodeItem extends GroupTreeItem {
	protected static final int TOGGLE_WIDTH = 9;
	protected static final int TOGGLE_HEIGHT = 9;
	protected static final Point TOGGLE_SIZE = new Point(TOGGLE_WIDTH,
			TOGGLE_HEIGHT);

	/**
	 * Triangle vertices as x,y pairs relative to the toggle's top left: onPoints points down,
	 * offPoints points right.
	 */
	protected static final int[] onPoints = new int[] { 0, 2, 8, 2, 4, 6 };
	protected static final int[] offPoints = new int[] { 2, -1, 2, 8, 6, 4 };

	protected final Color myToggleColor;
	protected final Color myHoverColor;
	protected final Color myBackgroundColor;
	protected final Color myBorderColor;
	protected boolean myIsExpanded;
	protected boolean myIsHover;

	public NodeItem(Composite parent, int style, FormColors colors,
			GroupTreeItemInfo data) {
		super(parent, style, data);
		myToggleColor = colors.getColor(FormColors.TB_TOGGLE);
		myHoverColor = colors.getColor(FormColors.TB_TOGGLE_HOVER);
		myBackgroundColor = colors.getColor(FormColors.TB_BG);
		myBorderColor = colors.getColor(FormColors.TB_BORDER);

	}

	public boolean isExpanded() {
		return myIsExpanded;
	}

	public void setExpanded(boolean expanded) {
		if (expanded != myIsExpanded) {
			myIsExpanded = expanded;
			// Repaints only the toggle strip and the bottom pixel row instead of the whole item.
			redraw(0, 0, getIndent() + TOGGLE_WIDTH, getSize().y, false);
			redraw(0, getSize().y - 1, getSize().x, getSize().y, false);
		}
	}

	/**
	 * Shifts even entries by x and odd entries by y: translate({0,2,8,2,4,6}, 5, 11) gives
	 * {5,13,13,13,9,17}.
	 */
	protected int[] translate(int[] data, int x, int y) {
		int[] target = new int[data.length];
		for (int i = 0; i < data.length; i += 2) {
			target[i] = data[i] + x;
		}
		for (int i = 1; i < data.length; i += 2) {
			target[i] = data[i] + y;
		}
		return target;
	}

	public void dispose() {
		myNormalCursor.dispose();
		myLinkCursor.dispose();
		super.dispose();
	}

	protected Point computeImageSize() {
		return TOGGLE_SIZE;
	}

	protected boolean handleMouseDoubleClick(Event event) {
		return false;
	}

	/**
	 * Returns true after starting the error action, so the base class repaints.
	 */
	protected boolean handleMouseDown(Event event) {
		if (getInfo().errorMessage != null && myErrorMessageArea != null
				&& myErrorMessageArea.contains(event.x, event.y)
				&& getInfo().errorAction != null) {
			getShell().getDisplay().asyncExec(getInfo().errorAction);
			return true;
		}
		return false;
	}

	protected boolean handleMouseEnter(Event event) {
		// The hand cursor set here lasts until the next mouse move, when the base handleMouseMove
		// picks the cursor again.
		myIsHover = true;
		redraw(0, 0, getIndent() + TOGGLE_WIDTH, getSize().y, false);
		setCursor(myLinkCursor);
		return false;
	}

	protected boolean handleMouseExit(Event event) {
		myIsHover = false;
		redraw(0, 0, getIndent() + TOGGLE_WIDTH, getSize().y, false);
		setCursor(myNormalCursor);
		return false;
	}

	protected Point getImageLocation(Point size) {
		// Centres the toggle vertically: a 30-pixel row gives y = 15 - 4 = 11.
		return new Point(getIndent(), size.y / 2 - myImageSize.y / 2);
	}

	protected void paintImage(GC gc, int x, int y) {
		gc.setBackground(myIsHover ? myHoverColor : myToggleColor);
		int[] data;
		if (isExpanded()) {
			data = translate(onPoints, x, y);
		} else {
			data = translate(offPoints, x, y);
		}
		gc.fillPolygon(data);
	}

	protected Color getTextSelectionColor() {
		return getForeground();
	};

	protected Color getFirstGradientColor() {
		return myBackgroundColor;
	}

	protected Color getSecondGradientColor() {
		return getBackground();
	}

	protected Color getTopBorderColor() {
		return myBorderColor;
	}

	protected Color getBottomBorderColor() {
		return null;
	}

	protected Color getSelectionColor() {
		return null;
	}

	protected Color getActiveSelectionColor() {
		return null;
	}

	public boolean isDobleClickExpantion() {
		return false;
	}

	/**
	 * x must lie within the 9 pixels after the indent and y within 4 pixels of the vertical
	 * centre, since 9/2 is 4 in integer division.
	 */
	public boolean onToggle(Point point) {
		return point.x >= getIndent()
				&& point.x <= getIndent() + TOGGLE_WIDTH
				&& point.y >= getBounds().height / 2 - TOGGLE_HEIGHT / 2
				&& point.y <= getBounds().height / 2 + TOGGLE_HEIGHT / 2;
	}
}
