package org.briviro.plugin.feature;

import com.cyvatia.NamedComponent;
import com.util.Configuration;

import org.briviro.core.ApplicationManager;

/**
 * A feature of the port, configured by the manifest's meta-data entry of its name: a
 * {@link Configuration} string such as "MSG:text,URL:address".
 */
public abstract class AbstractFeature implements NamedComponent {
	private String name;
	private Configuration configuration;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// setName must come before getValue; configuration is null until then.
		configuration = new Configuration(ApplicationManager.getMetaData().getString(name));
	}

	/**
	 * A value of this feature's configuration, null when it has none.
	 */
	public final String getValue(String key) {
		return configuration.getValue(key);
	}

	public void onDestroy() {
	}
}
