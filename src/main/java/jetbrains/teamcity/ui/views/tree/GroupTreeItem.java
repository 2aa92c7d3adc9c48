/*
 * Draws one row of a custom tree as an SWT canvas: a background (gradient, selection fill or
 * plain), optional borders and focus rectangle, an image supplied by a subclass, then a title line
 * and a message line with an optional right-aligned error text. The canvas listens to its own
 * paint, mouse and dispose events and passes them to subclass hooks. It redraws when a hook
 * returns true and forwards most mouse events to the event target. computeSize measures and caches
 * the image, text and error sizes that painting reads, so the item must be sized before it is
 * painted.
 */
package jetbrains.teamcity.ui.views.tree;

import jetbrains.teamcity.ui.views.model.ProjectTreeDateNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeEmptyNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeProjectNode;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class GroupTreeItem extends Canvas implements Listener,
		IAdaptable {
	protected static final int TOP_MARGIN = 4;
	protected static final int BOTTOM_MARGIN = 4;

	private static final int GAP = 3;
	private static final int INDENT = 5;
	private static final int LINE_SPACING = 3;

	/**
	 * Row content read through getInfo by every measuring and painting step, which is why setData
	 * triggers a redraw.
	 */
	private GroupTreeItemInfo myData;;
	/**
	 * Receiver of forwarded mouse events; while null, events stop here.
	 */
	private Listener myEventTarget;
	private boolean myIsFocused;
	private boolean myIsSelected;
	private Point mySize;
	/**
	 * Text block size from the last computeSize, possibly narrowed to the width hint; paintText
	 * uses its width as the shortening limit.
	 */
	private Point myTextSize;
	protected Point myImageSize;
	private final Color myTextSelectionColor;
	private boolean myIsShortened;
	/**
	 * Error text width plus one gap, reserved at the right of the message line; null when there is
	 * no error message.
	 */
	private Point myErrorSize;
	/**
	 * Where the error text was last painted, null until a paint draws it; mouse handling hit-tests
	 * against it.
	 */
	protected Rectangle myErrorMessageArea;
	/**
	 * Hand cursor for clickable areas and arrow elsewhere, created per item and released on
	 * Dispose.
	 */
	protected final Cursor myLinkCursor;
	protected final Cursor myNormalCursor;

	public GroupTreeItem(Composite parent, int style, GroupTreeItemInfo data) {
		super(parent, style);
		myData = data;
		myTextSelectionColor = getDisplay()
				.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
		myNormalCursor = new Cursor(parent.getDisplay(), SWT.CURSOR_ARROW);
		myLinkCursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
		// The item is its own listener, and handleEvent routes each of these event types.
		addListener(SWT.Paint, this);
		addListener(SWT.MouseDown, this);
		addListener(SWT.MouseWheel, this);
		addListener(SWT.MouseExit, this);
		addListener(SWT.MouseEnter, this);
		addListener(SWT.MouseDoubleClick, this);
		addListener(SWT.MouseMove, this);
		addListener(SWT.MouseHover, this);
		addListener(SWT.Dispose, this);
	}

	protected int getIndent() {
		return INDENT;
	}

	protected int getGap() {
		return GAP;
	}

	protected int getTopMargin() {
		return TOP_MARGIN;
	}

	protected int getBottomMargin() {
		return BOTTOM_MARGIN;
	}

	public void setData(GroupTreeItemInfo data) {
		myData = data;
		redraw();
	}

	public void setEventTarget(Listener control) {
		myEventTarget = control;
	}

	/**
	 * Redraws only when the state actually changes; the result is always true.
	 */
	public boolean setSelected(boolean selected) {
		boolean redraw = myIsSelected != selected;
		myIsSelected = selected;
		if (redraw) {
			redraw();
		}
		return true;
	}

	public boolean isFocused() {
		return myIsFocused;
	}

	public void setFocus(boolean focus) {
		myIsFocused = focus;
		redraw();
	}

	/**
	 * Starts false, so a selected item uses the inactive selection colour until setEnabled(true)
	 * is called.
	 */
	private boolean isEnabled;

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
		redraw();
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * SWT throws when redraw is called on a disposed widget, and the setters may still run after
	 * disposal, so the call is skipped then.
	 */
	public void redraw() {
		if (!isDisposed()) {
			super.redraw();
		}
	}

	public boolean isSelected() {
		return myIsSelected;
	}

	public void handleEvent(Event event) {
		switch (event.type) {
		case SWT.Paint:
			handlePaint(event.gc);
			break;
		case SWT.MouseDown: {
			// A hook returning true asks for a repaint; the event is forwarded either way.
			if (handleMouseDown(event)) {
				redraw();
			}
			dispatchEvent(event);
			break;
		}
		case SWT.MouseMove:
		case SWT.MouseHover:
			handleMouseMove(event);
			// fall through: moves and hovers are forwarded as well
		case SWT.MouseWheel:
			dispatchEvent(event);
			break;
		// Enter and exit only reach the subclass hooks and are not forwarded.
		case SWT.MouseEnter: {
			if (handleMouseEnter(event)) {
				redraw();
			}

			break;
		}
		case SWT.MouseExit: {
			if (handleMouseExit(event)) {
				redraw();
			}
			break;
		}
		case SWT.MouseDoubleClick: {
			if (handleMouseDoubleClick(event)) {
				redraw();
			}
			dispatchEvent(event);
			break;
		}
		case SWT.Dispose:
			myNormalCursor.dispose();
			myLinkCursor.dispose();
			break;
		}
	}

	/**
	 * The hand cursor appears only while the pointer is inside the last painted error area of an
	 * item that has an error message.
	 */
	protected void handleMouseMove(Event event) {
		if (getInfo().errorMessage == null || myErrorMessageArea == null
				|| !myErrorMessageArea.contains(event.x, event.y)) {
			setCursor(myNormalCursor);
		} else {
			setCursor(myLinkCursor);
		}
	}

	/**
	 * Narrows the text to what the width hint leaves after indent, image and gap, then caches all
	 * sizes. With indent 5, gap 3, a 16x16 image, 200x30 text and wHint 150: text width min(max(0,
	 * 150-5-3-16), 200) = 126, total width 5+16+3+126 = 150, height max(16, 30)+4+4 = 38. The
	 * height hint is ignored.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point imageSize = computeImageSize();
		Point textSize = computeTextSize();

		if (wHint > 0) {
			textSize.x = Math.min(Math.max(0, wHint - getIndent() - getGap()
					- imageSize.x), textSize.x);
		}

		mySize = new Point(getIndent() + imageSize.x + getGap() + textSize.x,
				Math.max(imageSize.y, textSize.y) + getTopMargin()
						+ getBottomMargin());
		myImageSize = imageSize;
		myTextSize = textSize;
		myErrorSize = computeErrorSize();

		return mySize;
	}

	protected Point getImageLocation(Point size) {
		return new Point(getIndent(), getTopMargin());
	}

	/**
	 * Reads myImageSize and myTextSize cached by computeSize.
	 */
	protected void handlePaint(GC gc) {
		Point size = getSize();

		paintBackground(gc, size.x, size.y);

		Point imageLocation = getImageLocation(size);
		int x = imageLocation.x;
		int y = imageLocation.y;

		paintImage(gc, x, y);

		x += getGap() + myImageSize.x;
		// Centres the text block between the margins: height 38, margins 4 and text height 30 give
		// y = 4 + (38-4-4-30)/2 = 4.
		y = getTopMargin()
				+ (size.y - getTopMargin() - getBottomMargin() - myTextSize.y)
				/ 2;

		paintText(gc, x, y);
	}

	/**
	 * Width is the wider of the title and the message line, the latter including the error text
	 * and a gap; height is title plus message, with LINE_SPACING only when both lines have height.
	 * Missing lines measure 0x0, and the error uses the message font.
	 */
	protected Point computeTextSize() {
		GC gc = new GC(getDisplay());
		Font font = getInfo().titleFont != null ? getInfo().titleFont
				: getFont();
		Point title = computeLineSize(getInfo().title, font, gc);

		font = getInfo().messageFont != null ? getInfo().messageFont : getFont();
		Point message = computeLineSize(getInfo().message, font, gc);
		Point error = getInfo().errorMessage != null ? computeLineSize(
				getInfo().errorMessage, font, gc) : null;

		gc.dispose();
		if (error != null) {
			message.x += error.x + getGap();
		}

		title.x = Math.max(title.x, message.x);

		if (message.y > 0 && title.y > 0) {
			title.y += LINE_SPACING;
		}

		title.y += message.y;

		return title;
	}

	/**
	 * Measures the error like computeTextSize does, plus one gap that keeps it apart from the
	 * message.
	 */
	protected Point computeErrorSize() {
		if (getInfo().errorMessage == null) {
			return null;
		}
		GC gc = new GC(getDisplay());
		Font font = getInfo().messageFont != null ? getInfo().messageFont
				: getFont();
		Point error = computeLineSize(getInfo().errorMessage, font, gc);
		gc.dispose();

		error.x += getGap();

		return error;
	}

	/**
	 * A null line measures 0x0 without touching the GC.
	 */
	private static Point computeLineSize(String line, Font font, GC gc) {
		if (line == null) {
			return new Point(0, 0);
		}

		gc.setFont(font);
		return gc.textExtent(line);

	}

	public boolean isShortened() {
		return myIsShortened;
	}

	/**
	 * Draws the title at (x, y), the message one font height plus LINE_SPACING lower, and the
	 * error on that same line against the right edge. myIsShortened is reset first, so isShortened
	 * reflects only the last paint.
	 */
	protected void paintText(GC gc, int x, int y) {
		myIsShortened = false;
		if (getInfo().title != null) {
			Color color = getInfo().titleColor != null ? getInfo().titleColor
					: getForeground();
			if (isSelected(this)) {
				color = getTextSelectionColor(isFocused(this));
			}
			Font font = getInfo().titleFont != null ? getInfo().titleFont
					: getFont();

			gc.setFont(font);
			String text = shortenText(getInfo().title, gc, myTextSize.x);
			myIsShortened |= !text.equals(getInfo().title);

			paintLine(text, gc, color, font, x, y);

			y += LINE_SPACING;
			y += gc.getFontMetrics().getHeight();
		}

		if (getInfo().message != null) {
			Color color = getInfo().messageColor != null ? getInfo().messageColor
					: getForeground();
			if (isSelected(this)) {
				color = getTextSelectionColor(isFocused(this));
			}
			Font font = getInfo().messageFont != null ? getInfo().messageFont
					: getFont();

			gc.setFont(font);
			String originalText = getInfo().message;
			// The message gets the text width minus the error's reserved width; if no more than a
			// gap is left, it is not drawn but still counts as shortened.
			int availableLength = myTextSize.x
					- (myErrorSize != null ? myErrorSize.x : 0);
			if (availableLength > getGap()) {
				String text = shortenText(originalText, gc, availableLength);
				paintLine(text, gc, color, font, x, y);
				myIsShortened |= !text.equals(originalText);
			} else {
				myIsShortened = true;
			}

			if (myErrorSize != null) {
				color = getInfo().errorColor != null ? getInfo().errorColor
						: getForeground();
				if (isSelected(this)) {
					color = getTextSelectionColor(isFocused(this));
				}

				font = getInfo().messageFont != null ? getInfo().messageFont
						: getFont();
				gc.setFont(font);
				// The error is limited to the narrower of its reserved width and the whole text
				// width, and starts that far from the right edge.
				String message = shortenText(getInfo().errorMessage, gc, Math
						.min(myErrorSize.x, myTextSize.x));
				paintLine(message, gc, color, font, getBounds().width
						- Math.min(myErrorSize.x, myTextSize.x), y);
				int dashY = y + myErrorSize.y;
				// underline the error text when it is clickable
				if (getInfo().errorAction != null) {
					gc.drawLine(getBounds().width
							- Math.min(myErrorSize.x, myTextSize.x), dashY,
							getBounds().width - getGap(), dashY);
				}
				myErrorMessageArea = new Rectangle(getBounds().width
						- Math.min(myErrorSize.x, myTextSize.x), y,
						myErrorSize.x, myErrorSize.y);
			}
		}
	}

	/**
	 * Checks the widget's own data slot from Widget.getData, not the info given to
	 * setData(GroupTreeItemInfo), which only overloads it; date, project and empty nodes never
	 * show as selected.
	 */
	private boolean isSelected(GroupTreeItem item) {
		if ((item.getData() instanceof ProjectTreeDateNode)
				|| (item.getData() instanceof ProjectTreeProjectNode)
				|| (item.getData() instanceof ProjectTreeEmptyNode)) {
			return false;
		}
		return isSelected();
	}

	/**
	 * For LeafItem and ChangeItem, focus means the great-grandparent or grandparent composite has
	 * keyboard focus; for other items only the grandparent counts.
	 */
	private boolean isFocused(GroupTreeItem item) {
		if (item instanceof LeafItem || item instanceof ChangeItem) {
			return item.getParent().getParent().getParent().isFocusControl()
					|| item.getParent().getParent().isFocusControl();
		} else
			return item.getParent().getParent().isFocusControl();
	}

	private static void paintLine(String line, GC gc, Color color, Font font,
			int x, int y) {
		gc.setFont(font);
		gc.setForeground(color);
		gc.drawString(line, x, y, true);
	}

	/**
	 * Priority: a gradient when both gradient colours exist, else the selection fill for a
	 * selected item of a selectable kind, else the plain background.
	 */
	protected void paintBackground(GC gc, int width, int height) {
		if (getFirstGradientColor() != null
				&& getSecondGradientColor() != null) {
			gc.setForeground(getFirstGradientColor());
			gc.setBackground(getSecondGradientColor());
			gc.fillGradientRectangle(0, 0, width, height, true);
		} else if (isSelected() && isSelected(this)) {
			gc.setBackground(isEnabled() ? getActiveSelectionColor()
					: getSelectionColor());
			gc.fillRectangle(0, 0, width, height);
		} else {
			gc.setBackground(getBackground());
			gc.fillRectangle(0, 0, width, height);
		}

		// The corner triangles are filled with the GC's current background, then three lines trace
		// the left diagonal, top edge and right diagonal, and 2-pixel gradients run down both
		// sides for the text height plus 5.
		if (getTopBorderColor() != null) {
			int marginWidth = 0;
			int marginHeight = 0;
			Rectangle bounds = getBounds();

			gc.fillPolygon(new int[] {
					0 + marginWidth,
					0 + marginHeight,
					0 + marginWidth,
					0 + marginHeight + 2,
					0 + marginWidth + 2,
					0 + marginHeight });
			gc.fillPolygon(new int[] {
					bounds.width - marginWidth - 3, 0 + marginHeight,
					bounds.width - marginWidth - 1, 0 + marginHeight,
					bounds.width - marginWidth - 1, 0 + marginHeight + 2 });

			gc.setForeground(getTopBorderColor());
			gc.drawLine(0 + marginWidth, 0 + marginHeight + 2, 0 + marginWidth
					+ 2, 0 + marginHeight);
			gc.drawLine(0 + marginWidth + 2, 0 + marginHeight, bounds.width
					- marginWidth - 3, 0 + marginHeight);
			gc.drawLine(bounds.width - marginWidth - 3, marginHeight,
					bounds.width - marginWidth - 1, 0 + marginHeight + 2);

			gc.fillGradientRectangle(0, 2, 2, myTextSize.y + 5, true);

			gc.fillGradientRectangle(bounds.width - 1, 2, 2, myTextSize.y + 5,
					true);
		}

		if (getBottomBorderColor() != null) {
			gc.setForeground(getBottomBorderColor());
			gc.drawLine(3, height - 1, width - 4, height - 1);
		}

		// The focus rectangle needs both item focus and a selectable kind.
		if (isFocused() && isSelected(this)) {

			gc.setForeground(getForeground());
			gc.drawFocus(1, 1, width - 2, height - 3);
		}
	}

	/**
	 * Unfocused selections fall back to the normal list foreground colour.
	 */
	protected Color getTextSelectionColor(boolean focused) {
		if (focused) {
			return myTextSelectionColor;
		}
		return getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND);

	}

	protected abstract Color getTopBorderColor();

	protected abstract Color getBottomBorderColor();

	protected abstract Color getSelectionColor();

	protected abstract Color getActiveSelectionColor();

	protected abstract Color getFirstGradientColor();

	protected abstract Color getSecondGradientColor();

	protected abstract Point computeImageSize();

	protected abstract void paintImage(GC gc, int x, int y);

	protected abstract boolean handleMouseEnter(Event event);

	protected abstract boolean handleMouseExit(Event event);

	protected abstract boolean handleMouseDown(Event event);

	protected abstract boolean handleMouseDoubleClick(Event event);

	public GroupTreeItemInfo getInfo() {
		return myData;
	}

	private void dispatchEvent(Event event) {
		if (myEventTarget != null) {
			myEventTarget.handleEvent(event);
		}
	}

	// shortens the text by replacing its middle part with "..."
	private static String shortenText(String textValue, GC gc, int width) {
		// A null text stays null.
		if (textValue == null) {
			return null;
		}
		// Adds 5 pixels of tolerance, so text up to 4 pixels wider than the limit is kept whole.
		width += 5;
		if (gc.textExtent(textValue).x < width) {
			return textValue;
		}
		int length = textValue.length();
		// Drops one more character on each side of the middle per pass until the text with "..."
		// fits: "abcdef" tries "abc...ef", then "ab...f", then stops as end reaches the length and
		// returns the full text.
		int pivot = (length / 2);
		int end = pivot + 1;
		int start = pivot;
		while (start >= 0 && end < length) {
			String s1 = textValue.substring(0, start);
			String s2 = textValue.substring(end, length);
			String s = s1 + "..." + s2;
			int l = gc.textExtent(s).x;
			if (l < width)
				return s;
			start--;
			end++;
		}
		return textValue;
	}

	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

}
