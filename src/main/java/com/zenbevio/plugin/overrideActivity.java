/*
 * Hosts the Unity player and lets other code hook its lifecycle, key and result callbacks through
 * static register methods that append listeners to lists on the single live instance held in inst.
 * inst is set in onCreate and cleared in onDestroy, so registrations and getters only reach an
 * activity between those two calls. Each dispatch loop calls its listeners in registration order
 * and ignores their boolean results. onResume also forwards a "token" string extra to Unity and
 * removes it from the intent.
 */
package com.zenbevio.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.appsflyer.AppsFlyerLib;
import com.parse.ParseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class overrideActivity extends UnityPlayerActivity
{
	protected List<cbEvent> onActivityResultListeners;
	protected List<cbSaveInstState> onSaveInstStateListeners;
	protected List<cbDestroyEvent> onDestoryListeners;
	protected List<cbKeyDownEvent> onKeyDownListeners;
	protected List<onResumeEvent> onResumeListeners;
	
	static final String TAG = "Unity::overrideActivity";
	static final boolean DEBUG = true;
	
	static final boolean IsLive = false;
	
	static final boolean IsAmazon = false;
	
	final static boolean IsASB = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// The lists are built and inst is set before super.onCreate, so registration calls made
    	// while the Unity player starts up already land on this instance.
    	onActivityResultListeners = new ArrayList<cbEvent>();
    	onSaveInstStateListeners = new ArrayList<cbSaveInstState>();
    	onDestoryListeners = new ArrayList<cbDestroyEvent>();
    	onKeyDownListeners = new ArrayList<cbKeyDownEvent>();
    	onResumeListeners = new ArrayList<overrideActivity.onResumeEvent>();
    	
        Log.d(TAG, "Apps Flyer takes off here");
	    AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
		ParseAnalytics.trackAppOpenedInBackground(getIntent());
		
		inst = this;
		// Kept so getSavedInstanceState can return it; it is null on a first launch.
		mSavedInstState = savedInstanceState;
    	if(savedInstanceState != null)
    		Log.d(TAG, "onCreate called! " + savedInstanceState.toString());
    	else
    		Log.d(TAG, "on created saved instance state is null");
    	
		if(overrideActivity.DEBUG) {
			Log.d(TAG, "Activity started");
		}
  
		super.onCreate(savedInstanceState);
    	}
    
	@Override
	protected void onStart() {
		super.onStart();
		AppsFlyerLib.sendTracking(this);
	}    

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume()
	{	
		super.onResume();
		// Listeners run after the superclass has resumed and before the token is handled.
		for(onResumeEvent cb : onResumeListeners)
			cb.onResume();
		
		String token = getIntent().getStringExtra("token");

		Log.v(TAG, getIntent().toString());
		// Only null is skipped, so an empty-string token is still sent to Unity.
		if (token != null)
		{
			// Consume the redeem token so it is only delivered to Unity once
			getIntent().removeExtra("token");
			UnityPlayer.UnitySendMessage("UtilServiceListener", "openFromUrlWithRedeemToken", token);
		}
	}
	
    @Override
    protected void onPause() {
		super.onPause();
	}
    
    @Override public void onDestroy() {
		// Destroy listeners run while the activity is still intact, before super.onDestroy.
		for(cbDestroyEvent cb : onDestoryListeners)
			cb.cbDestory();
		
		super.onDestroy();
		
		onDestoryListeners.clear();
		onSaveInstStateListeners.clear();
		onResumeListeners.clear();
		onKeyDownListeners.clear();
		onActivityResultListeners.clear();
		// After this the register methods drop callbacks and the static getters return null until
		// the next onCreate.
		inst = null;
    	Log.d(TAG, "onDestroy called!");
    }
    
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult called!");
    	// Listeners see the result before the superclass does, whatever they return.
    	for(cbEvent cb : onActivityResultListeners)
    		cb.cb(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.d(TAG, "onKeyDown called! key code is " + keyCode);
    	// Listener results are ignored, so the key always reaches the superclass too.
    	for(cbKeyDownEvent cb : onKeyDownListeners)
    		cb.cbKeyDown(keyCode, event);
    	
    	return super.onKeyDown(keyCode, event);    	
    }
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	Log.d(TAG, "onKeyUp called! key code is " + keyCode);
		return super.onKeyUp(keyCode, event);
	}
    @Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return super.onGenericMotionEvent(event);
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	Log.d(TAG, "onSaveInstanceState called!");
		// Listeners may write into outState before the superclass saves it.
		for(cbSaveInstState cb : onSaveInstStateListeners)
			cb.cbSaveInst(outState);
		
		super.onSaveInstanceState(outState);
	}
    
	/**
	 * With no live instance the callback is silently dropped; registering the same callback twice
	 * makes it run twice.
	 */
	public static void registerOnActivityResultCBFunc(cbEvent pcbfunc) {
		if (inst != null)
			inst.onActivityResultListeners.add(pcbfunc);
	}
	
	public static void registerOnSaveInstanceSataeCBFunc(cbSaveInstState pcbfunc) {
		if (inst != null)
			inst.onSaveInstStateListeners.add(pcbfunc);
	}
	
	public static void registerOnDestroyEventCBFunc(cbDestroyEvent pcbfunc) {
		if (inst != null)
			inst.onDestoryListeners.add(pcbfunc);
	}
	
	public static void registerOnKeyDownEventCBFunc(cbKeyDownEvent pcbfunc) {
		if (inst != null)
			inst.onKeyDownListeners.add(pcbfunc);
	}
	
	public static void registerOnResumeEvent(onResumeEvent func) {
		if (inst != null)
			inst.onResumeListeners.add(func);		
	}

	public static Bundle getSavedInstanceState() {
		if (inst != null)
			return inst.mSavedInstState;
		
		return null;
	}
	
	/**
	 * Returns null when no activity is live, which callers can use to tell whether the player is
	 * already running.
	 */
	public static Intent getStaredIntent() {
		if (inst != null)
			return inst.getIntent();
		
		return null;
	}

	/**
	 * The one live activity that the static methods act on.
	 */
	protected static overrideActivity inst=null;
	protected Bundle mSavedInstState;
 
	public interface cbDestroyEvent {
		boolean cbDestory();
	}
	
	public interface onCreateEvent {
		boolean onCreate(Bundle savedInstanceState);
	}

	public interface cbSaveInstState {
		boolean cbSaveInst(Bundle savedInstanceState);
	}
	
	public interface cbEvent {
		boolean cb(int requestCode,int resultCode, Intent data);
	}
	
	public interface cbKeyDownEvent {
		boolean cbKeyDown(int keycode, KeyEvent event);
	}

	public interface onResumeEvent {
		boolean onResume();
	}
}
