/*
 * Application entry point that routes creation and context attachment through GameSdk and GameUtil
 * before the normal Application steps. Both attachBaseContext and onProxyCreate call
 * GlobalSettings.refreshState first. When USE_LEBIAN is set, execOldOnCreate decides for each
 * process whether the app's own steps run. Those steps are reached by reflection through
 * onCreateInner and attachBaseContextInner, falling back to the superclass methods if reflection
 * throws.
 */
package com.bf.prettysdk;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.GameUtil;
import com.galtenor.open.GlobalSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LBApplication extends Application implements ApplicationListener {
	
	@Override
	public void onCreate() {
		onProxyCreate();
	}

	@Override
	public void onProxyCreate() {
		GlobalSettings.refreshState();
		String pName = GameUtil.getIntance().getCurProcessName(this);
		if (GlobalSettings.USE_LEBIAN) {
			boolean exec = GameUtil.getIntance().execOldOnCreate(getApplicationContext(), pName);
			GameSdk.appOnCreate(this,exec,pName);
			if (exec) {
		        try {
		            // getDeclaredMethod looks only in the runtime class, so a subclass that does
		            // not declare onCreateInner throws here, and the catch calls super.onCreate
		            // directly.
		            Method onCreate = getClass().getDeclaredMethod("onCreateInner");
		            onCreate.invoke(this); 
		        } catch (Exception e) {
		            super.onCreate();
		        }
			} else {
				super.onCreate();
			}
		}else{
			GameSdk.appOnCreate(this,pName);
			
	        try {
	            Method onCreate = getClass().getDeclaredMethod("onCreateInner");
	            onCreate.invoke(this); 
	        } catch (Exception e) {
	            super.onCreate();
	        }
	        
		}
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// Temporarily store the base context in mBase so it is usable below
		try {//跨包的赋值方法
			Field baseField = ContextWrapper.class.getDeclaredField("mBase");
			baseField.setAccessible(true);
			baseField.set(this, base);
		} catch (Exception e) {}
		
		GlobalSettings.refreshState();
		if (GlobalSettings.USE_LEBIAN) {
			String pName = GameUtil.getIntance().getCurProcessName(this);
			boolean exec = GameUtil.getIntance().execOldOnCreate(base, pName);
			// When exec is false, no attach method runs and mBase keeps the value set above.
			if (exec) {
				// Clear mBase again so the real attach can set it
				try {
					Field baseField = ContextWrapper.class.getDeclaredField("mBase");
					baseField.setAccessible(true);
					baseField.set(this, null);
					Method attachMethod = this.getClass().getDeclaredMethod("attachBaseContextInner", Context.class );
					attachMethod.invoke(this, base);
				} catch (Exception e) {
					super.attachBaseContext(base);//发生异常后调用父类中的同类方法
				}
				
			}
		}else{
			try {
				Field baseField = ContextWrapper.class.getDeclaredField("mBase");
				baseField.setAccessible(true);
				// ContextWrapper.attachBaseContext throws IllegalStateException when mBase is
				// already set, so it has to be null before the real attach.
				baseField.set(this, null);
				Method attachMethod = this.getClass().getDeclaredMethod("attachBaseContextInner", Context.class );
				attachMethod.invoke(this, base);
			} catch (Exception e) {
				super.attachBaseContext(base);//发生异常后调用父类中的同类方法
			}
		}
	}
	
	public void onCreateInner() {
		super.onCreate();
	}
	protected void attachBaseContextInner(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onProxyAttachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onProxyConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	
}
