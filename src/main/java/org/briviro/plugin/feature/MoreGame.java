/*
 * Option-menu feature that opens a configured URL when selected. setName reads the URL value and
 * labels the item from a string resource.
 */
package org.briviro.plugin.feature;

import com.dorderio.ccsyzycmztjcscnadmmy.R;

import org.briviro.core.AppManager;

public class MoreGame extends AbstractOptionMenuItemFeature {

	private String url;

	@Override
	public final void onDestroy() {
		
	}

	@Override
	public final void onOptionSelected() {
		if (url != null)
			AppManager.openUrl(url);
	}
	
	@Override
	public final void setName(String name) {
		super.setName(name);
		final String value = getValue("URL");
		// A missing URL value keeps any earlier url, and onOptionSelected does nothing while url
		// is null.
		if (value != null) url = value;
		setLabel(AppManager.getString(R.string.more_game));
	}

}
