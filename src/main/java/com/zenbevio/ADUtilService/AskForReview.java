/*
 * Shows a three-button "rate this app" dialog and stores whether the user rated or declined in the
 * private preferences file ASK_FOR_REVIEW. needToShowReview reads that flag back, so the prompt
 * stays due until the Yes or No button stores it. Each button click posts OnRateInAppClickedButton
 * to Unity's ADUtilServiceManager object. All methods use m_Activity, so instances need the
 * Activity constructor.
 */
package com.zenbevio.ADUtilService;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class AskForReview {
	private static final String TAG = "Unity::AskForReview";
	private static final int BTTN_ID_YES = 0;
	private static final int BTTN_ID_NO = 1;
	private static final int BTTN_ID_LATER = 2;
	//local storage fields
	private static final String ASK_FOR_REVIEW = "ASK_FOR_REVIEW";
	private static final String RATED_PREF_KEY = "APP_RATED";
	
	private Activity m_Activity;

	public AskForReview() {}
	
	public AskForReview(Activity activity) {
		m_Activity = activity;
	}

	/**
	 * Unity receives an empty payload, so it learns that a button was pressed but not which one.
	 * Yes and No both mark the app as rated, while Later stores nothing, so needToShowReview stays
	 * true.
	 */
	private void nativeRateThisAppPopupCallback(int bttnPressed) {
		Log.d(TAG,"native rate this app pop up call back, button " + bttnPressed + " pressed");
		UnityPlayer.UnitySendMessage("ADUtilServiceManager",
						"OnRateInAppClickedButton", "");
		switch (bttnPressed) {
		case BTTN_ID_YES:
			storeAppRated(true);
			break;
		case BTTN_ID_NO:
			storeAppRated(true);
			break;
		case BTTN_ID_LATER:
			break;
		}
	}

	/**
	 * commit writes the flag synchronously on the calling thread, which here is the UI thread
	 * running the click handler.
	 */
	private void storeAppRated(boolean rated) {
		SharedPreferences sharedPref = m_Activity.getSharedPreferences(
				ASK_FOR_REVIEW, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(RATED_PREF_KEY, rated);
		editor.commit();
	}

	/**
	 * The stored flag defaults to false, so a fresh install reports true.
	 */
	public boolean needToShowReview() {
		boolean needToRate = false;
		SharedPreferences sharedPref = m_Activity.getSharedPreferences(
				ASK_FOR_REVIEW, Context.MODE_PRIVATE);
		boolean appRated = sharedPref.getBoolean(RATED_PREF_KEY, false);
		if (!appRated) {
			needToRate = true;
		}
		Log.d(TAG, "need to show review is " + needToRate);
		return needToRate;
	}

	public void showRateThisAppPopup(final String p_Url,
			final String title, final String body, final String btn1Text,
			final String btn2Text, final String btn3Text) {
		// The dialog is built inside runOnUiThread, so callers such as Unity can invoke this
		// method from another thread.
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						m_Activity);
				// A custom TextView title is used to get centered, white, size-20 title text.
				TextView tv = new TextView(m_Activity);
				tv.setPadding(10, 10, 10, 10);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(20);
				builder.setCustomTitle(tv);

				builder.setMessage(body);

				tv.setText(title);

				builder.setPositiveButton(btn1Text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The URL is opened before the callback; when no app can open it,
								// Unity still hears of the click and the rated flag is not stored.
								try {
									m_Activity.startActivity(new Intent(
											Intent.ACTION_VIEW, Uri.parse(p_Url)));
									Log.d(TAG,"on rate button clicked, url is " + p_Url);
									nativeRateThisAppPopupCallback(BTTN_ID_YES);
								} catch (ActivityNotFoundException e) {
									Log.e(TAG, "no app can open " + p_Url, e);
									nativeRateThisAppPopupCallback(BTTN_ID_LATER);
								}
								
							}
						});
				builder.setNegativeButton(btn2Text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								nativeRateThisAppPopupCallback(BTTN_ID_NO);
							}
						});
				builder.setNeutralButton(btn3Text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								nativeRateThisAppPopupCallback(BTTN_ID_LATER);
							}
						});
				AlertDialog dialog = builder.create();

				dialog.show();

				// The message view exists only after show(), so this lookup follows it; if the
				// view is absent, the exception is caught and the dialog stays open with default
				// alignment.
				try {
					TextView textView = dialog
							.findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
