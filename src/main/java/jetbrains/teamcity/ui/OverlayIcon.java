/*
 * Draws a base image at the origin, then lines up each corner's overlays along the top or bottom
 * edge, moving inward from that corner, inside an image of the fixed size given. Equality and
 * hashing compare the base and the overlay arrays by content.
 */
package jetbrains.teamcity.ui;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * A base image with overlays in its corners (in place of org.eclipse.ui.internal.ide.misc.OverlayIcon, gone from
 * Eclipse 4): overlays[0] top left, [1] top right, [2] bottom left, [3] bottom right.
 */
public class OverlayIcon extends CompositeImageDescriptor {
	private final ImageDescriptor myBase;
	private final ImageDescriptor[][] myOverlays;
	private final Point mySize;

	public OverlayIcon(ImageDescriptor base, ImageDescriptor[][] overlays, Point size) {
		myBase = base;
		myOverlays = overlays;
		mySize = size;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		drawImage(createCachedImageDataProvider(myBase), 0, 0);
		// Only the first four rows are used, and a shorter array leaves the remaining corners
		// empty. Even corners (0, 2) start at the left edge and odd corners at the right edge.
		for (int corner = 0; corner < myOverlays.length && corner < 4; corner++) {
			int x = corner % 2 == 0 ? 0 : width;
			int y = corner < 2 ? 0 : height;
			for (ImageDescriptor overlay : myOverlays[corner]) {
				ImageData data = overlay.getImageData(100);
				// Right-hand corners step left by each overlay's width before drawing. For
				// example, with width 16 and overlays 7 and 5 wide, they are drawn at x 9 and then
				// at x 4.
				x = corner % 2 == 0 ? x : x - data.width;
				drawImage(createCachedImageDataProvider(overlay), x, corner < 2 ? y : y - data.height);
				x = corner % 2 == 0 ? x + data.width : x;
			}
		}
	}

	@Override
	protected Point getSize() {
		return mySize;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OverlayIcon && myBase.equals(((OverlayIcon) o).myBase)
				&& java.util.Arrays.deepEquals(myOverlays, ((OverlayIcon) o).myOverlays);
	}

	@Override
	public int hashCode() {
		return myBase.hashCode() ^ java.util.Arrays.deepHashCode(myOverlays);
	}
}
