/*
 * Abstract contract for a social platform that is a named component, a message listener and a
 * payment. It defines message IDs for launch, update and challenge requests. It also defines
 * launch parameters: none is -1, and four views are numbered 0 to 3.
 */
package org.briviro.plugin.sns;

import com.cyvatia.NamedComponent;

import org.briviro.core.MessageManager;
import org.briviro.plugin.feature.AbstractPaymentManager;

/**
 * 社交网络接口
 */
public abstract class SocialNetworkPlatform implements NamedComponent, MessageManager.Listener,
		AbstractPaymentManager.Payment {
	/**
	 * 启动社交平台
	 */
	public static final int MSG_SOCIAL_PLATFORM_LAUNCH = 1013249;
	/**
	 * Update request, numbered right after the launch message.
	 */
	public static final int MSG_SOCIAL_PLATFORM_UPDATE = 1013250;
	/**
	 * 挑战
	 */
	public static final int MSG_SOCIAL_REQUEST_CHALLENGE = 1013251;
	/**
	 * Marks a launch with no view chosen, below the view numbers 0 to 3.
	 */
	public static final int LAUNCH_PARAM_NONE = -1;
	public static final int DASHBOARD = 0;
	public static final int GAMEDETAIL = 1;
	public static final int LEADERBOARDS = 2;
	public static final int ACHIEVEMENTS = 3;
}
