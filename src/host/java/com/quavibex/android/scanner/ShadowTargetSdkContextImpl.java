package com.quavibex.android.scanner;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part: Robolectric refuses every service intent that names no component or package, where
 * Android refuses one only for apps that target Lollipop (21) or later. The app targets 10 and
 * starts its service by action, so this shadow applies Android's rule (robolectric.properties
 * registers it).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowTargetSdkContextImpl extends ShadowContextImpl
{
	@Override
	protected void validateServiceIntent(Intent service)
	{
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
