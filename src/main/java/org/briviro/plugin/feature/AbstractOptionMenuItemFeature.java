package org.briviro.plugin.feature;

/**
 * A feature shown as an item of the activity's options menu.
 */
public abstract class AbstractOptionMenuItemFeature extends AbstractFeature {
	/**
	 * Null until setLabel; the activity shows it as the menu item's text.
	 */
	private String label;

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The item was selected in the options menu.
	 */
	public abstract void onOptionSelected();
}
