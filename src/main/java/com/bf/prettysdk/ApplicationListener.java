/*
 * Declares three callbacks receiving no argument, the base Context, or a Configuration, for
 * proxied application events.
 */
package com.bf.prettysdk;

import android.content.Context;
import android.content.res.Configuration;

public interface ApplicationListener {

	public abstract void onProxyCreate();

	public abstract void onProxyAttachBaseContext(Context base);

	public abstract void onProxyConfigurationChanged(Configuration config);
}
