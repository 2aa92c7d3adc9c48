/*
 * Renders build projects and build types in an Eclipse viewer with their status image and name.
 * When a preference switch is on, build types that have non-empty remote-run data also get a theme
 * font and color. The outer provider wraps the inner one with the workbench label decorator. The
 * inner provider reads the theme font, the color and the switch once, when it is built. Its
 * styling methods then ask getDecoration, which looks up each build type's id in the shared map
 * passed in.
 */
package jetbrains.teamcity.vcs.ui;

import java.util.Map;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.remote.RemoteRunCustomData;
import jetbrains.teamcity.ui.StatusUtil;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;

class AgentStyledLabelProvider extends DecoratingStyledCellLabelProvider {

	public AgentStyledLabelProvider(Map<String, RemoteRunCustomData> holder) {
		// The workbench's label decorator is layered over the inner provider, using the default
		// decoration context.
		super(new AgentStyledLabelProviderImpl(holder),
				PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator(), DecorationContext.DEFAULT_CONTEXT);
	}

	static class AgentStyledLabelProviderImpl extends LabelProvider implements
			DelegatingStyledCellLabelProvider.IStyledLabelProvider {

		public AgentStyledLabelProviderImpl() {
			loadPreferences();
		}

		public AgentStyledLabelProviderImpl(
				Map<String, RemoteRunCustomData> myCustomizationHolder) {
			// Calling this() runs loadPreferences first, so the font, color, switch and styler are
			// set before the map is stored.
			this();
			myCustomDataHolder = myCustomizationHolder;
		}

		private void loadPreferences() {

			// These values are cached in fields, so later changes to the theme or preference take
			// effect only in a new provider.
			ITheme current = Activator.getDefault().getWorkbench().getThemeManager().getCurrentTheme();
			myAgenFont = current.getFontRegistry().get(
					"jetbrains.teamcity.ui.fontsandcolors.font.agent");
			myAgenColor = current.getColorRegistry().get(
					"jetbrains.teamcity.ui.fontsandcolors.color.agent");

			IPreferenceStore preferenceStore = Activator.getDefault()
					.getPreferenceStore();
			isColorAndFontEnabled = preferenceStore
					.getBoolean("remote_run_agent_decoration_color_and_font");

			// ColoredStyler asserts that both values are non-null, so a null from either registry
			// fails construction here.
			myStyler = new ColoredStyler(myAgenFont, myAgenColor);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see ILabelProvider
		 */
		@Override
		public Image getImage(Object element) {
			if (element instanceof BuildProject) {
				return StatusUtil
						.getImage(((BuildProject) element).getStatus());
			} else if (element instanceof BuildType) {
				return StatusUtil.getImage((BuildType) element);

			} else {
				return super.getImage(element);
			}
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see ILabelProvider
		 */
		@Override
		public String getText(Object element) {
			if (element instanceof BuildProject) {
				return ((BuildProject) element).getName();
			} else if (element instanceof BuildType) {
				BuildType buildType = (BuildType) element;

				return buildType.getName();

			} else {
				return super.getText(element);
			}
		}

		private ColoredStyler myStyler;
		private Map<String, RemoteRunCustomData> myCustomDataHolder;
		private Font myAgenFont;
		private Color myAgenColor;
		private boolean isColorAndFontEnabled;

		/**
		 * {@inheritDoc}
		 */
		public StyledString getStyledText(Object element) {
			// With the switch off, the text is returned without any styler.
			if (isColorAndFontEnabled) {
				// getDecoration returns null unless the element is a build type with non-empty
				// data, and a StyledString built with a null styler stays unstyled.
				return new StyledString(getText(element),
						getDecoration(element, myStyler));
			} else {
				return new StyledString(getText(element));
			}
		}

		public Color getBackground(Object element, int columnIndex) {
			// Null leaves the viewer's default background.
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public Color getForeground(Object element, int columnIndex) {
			return getDecoration(element, myAgenColor);
		}

		/**
		 * {@inheritDoc}
		 */
		public Font getFont(Object element, int columnIndex) {
			return getDecoration(element, myAgenFont);
		}

		/**
		 * Returns the given decoration or null. For example, an id "bt1" mapped to non-empty data
		 * yields the decoration, while a missing or empty entry yields null.
		 */
		private <T> T getDecoration(Object element, T decoration) {
			if (isColorAndFontEnabled) {
				if (element instanceof BuildType) {

					RemoteRunCustomData customData = myCustomDataHolder
							.get(((BuildType) element).getBuildTypeId());
					if (customData != null && !customData.isEmpty()) {
						return decoration;
					}
				}
			}
			return null;
		}

		private static class ColoredStyler extends StyledString.Styler {
			private final Font myFont;
			private final Color myColor;

			ColoredStyler(Font font, Color color) {
				Assert.isNotNull(color);
				Assert.isNotNull(font);
				myFont = font;
				myColor = color;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void applyStyles(TextStyle textStyle) {

				// Both font and foreground are applied to the styled range, matching what getFont
				// and getForeground return.
				textStyle.font = myFont;
				textStyle.foreground = myColor;
			}
		}

	}

}
