/*
 * Abstract timer task that is also a named component and message listener. It declares two message
 * IDs, one for showing and one for clicking. It also sets defaults: disabled, not shown, duration
 * 20, interval 60 seconds, not clickable, unpaused, 1000 ms delay and repeating.
 */
package org.briviro.plugin.feature;

import com.cyvatia.NamedComponent;

import java.util.TimerTask;

import org.briviro.core.MessageManager;

/**
 * 广告
 */
public abstract class Advertisement extends TimerTask implements
		NamedComponent, MessageManager.Listener {
	public static final int ALWAYS_SHOW_THE_ADVERTISMENT = 0;
	public static final int MSG_ADVERTISEMENT_SHOW = -2128412416;
	public static final int MSG_ADVERTISEMENT_CLICK = -2128412415;
	private boolean enabled = false;
	private boolean shown = false;
	private int duration = 20;
	private int intervalSeconds = 60;
	private boolean clickable = false;
	private boolean paused = false;
	private int delayMillis = 1000;
	private boolean repeat = true;
}
