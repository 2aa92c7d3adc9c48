/*
 * Lets a preference page hand its widgets, store, name, OK and defaults handling to one control.
 */
package jetbrains.teamcity.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

public interface IPreferenceControl {

	String getName();

	Composite getControl();

	IPreferenceStore getPreferenceStore();

	void performOk();

	void performDefaults();

}
