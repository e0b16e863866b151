/*
 * Bridges a Unity game to Android services; each public method is called with the Unity activity
 * captured at construction, so the object must be built after UnityPlayer.currentActivity is set.
 * The constructor wires LocalNotificationManager into Notifications and builds AskForReview, and
 * the methods delegate to them for local notifications and the review prompt. Other methods read
 * device state (memory use, locale, time-zone offset, screen orientation, an identifier), zip log
 * files, or write to the gallery and Parse. Results that arrive later go back to Unity as
 * UnitySendMessage calls rather than return values.
 */
package com.zenbevio.ADUtilService;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import com.parse.ParseInstallation;
import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ADUtilService
{
	static final String TAG = "Unity::ADUtilService" ;
	static final String TIME_ZONE_PATTERN ="([\\+\\-])(\\d\\d)(:\\d\\d)" ; 

	private Activity m_Activity;
	private LocalNotificationManager m_NotificationManager;
    private Notifications m_Notifications;
    private AskForReview m_AskForReview;
    
	public ADUtilService()
	{
		Log.d("Unity::overrideActivity", "ADUtilService onCreate called! v10");
		m_Activity = UnityPlayer.currentActivity;
		m_NotificationManager = new LocalNotificationManager(m_Activity);
		m_Notifications = new Notifications(m_NotificationManager);
		m_AskForReview = new AskForReview(m_Activity);
	}
	
	/**
	 * Writes two separate archives in the app's external files Log folder: Purchase.txt goes into
	 * Purchase.zip and Log.txt into Log.zip, each in its own Compress pass.
	 */
	public void zipLogFile()
	{
		String path = m_Activity.getExternalFilesDir(null).getAbsolutePath();
		Log.d(TAG, "++application data path is " + path);
		String [] files1 = {path + "/Log/Purchase.txt"};
		String [] files2 = {path + "/Log/Log.txt"};
		Compress c1 = new Compress(files1, path + "/Log/Purchase.zip");
		Compress c2 = new Compress(files2, path + "/Log/Log.zip");		
		c1.zip();
		c2.zip();
	}
	
	public void trackPurchase(String productId, String currency, double price)
	{
		Log.d(TAG, "track purchase" +  productId + " " + currency + " " + price);
	}
	
	/**
	 * Scheduling and clearing are both left to Notifications, which holds the
	 * LocalNotificationManager passed in by the constructor.
	 */
	public void registerForLocalNotifications(String content, int afterseconds)
	{
		Log.d(TAG, "register local push notification");
		m_Notifications.Add(content, afterseconds);
	}
	
	public void unregisterForLocalNotifications()
	{
		m_Notifications.Clear();
	}
	
    /**
     * Returns the used share of total RAM rather than a byte count; for example totalMem 4000 and
     * availMem 1000 give (4000 - 1000) / 4000 = 0.75.
     */
    @SuppressLint("NewApi")
    public float getCurrentMemory()
	{
		MemoryInfo mi = new MemoryInfo();
		
		ActivityManager activityManager = (ActivityManager) m_Activity.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		return (float)(mi.totalMem - mi.availMem)/mi.totalMem;
	}

	public void askForReview(String p_Url, String p_Title, String p_Body, String p_Btn1, String p_Btn2, String p_Btn3){
		Log.d(TAG, "++++ask for review ++++");
		m_AskForReview.showRateThisAppPopup( p_Url,  p_Title,  p_Body,  p_Btn1,  p_Btn2,  p_Btn3);
	}

	public boolean needToShowReview(){
		return m_AskForReview.needToShowReview();
	}

	/**
	 * Returns the country part of the configuration locale, so en_US gives "US";
	 * getCurrentDeviceLanguge returns the "en" part.
	 */
	public String getCurrentLocale(){
		Locale currLocale = m_Activity.getResources().getConfiguration().locale;
		Log.d(TAG, "++++current locale is " + currLocale.getCountry());
		return currLocale.getCountry();
	}

	public String getCurrentDeviceLanguge(){
		Locale currLocale = m_Activity.getResources().getConfiguration().locale;
		Log.d(TAG, "++++current language is " + currLocale.getLanguage());
		return currLocale.getLanguage();
	}

	/**
	 * Returns the whole-hour UTC offset of the default time zone, taken from its short display
	 * name; a name without a "+hh:mm" or "-hh:mm" offset leaves code at 0.
	 */
	public int getCurrentTimeZone(){
		Calendar cal = Calendar.getInstance();
	    TimeZone tz = cal.getTimeZone();
	    // The pattern captures sign, two hour digits and ":mm"; the sign and hour digits (groups 1
	    // and 2) are used and the minutes dropped, e.g. "GMT-05:30" yields -5.
	    Pattern pattern = Pattern.compile(TIME_ZONE_PATTERN);
	    String source = tz.getDisplayName(false, TimeZone.SHORT);
	    Matcher matcher = pattern.matcher(source);
	    List<String> listMatches = new ArrayList<String>();
	    // collect the signed hour part of every offset found in the display name
	    while (matcher.find()) {
	        listMatches.add(matcher.group(1) + matcher.group(2));
	    }
	    int code = 0;

	    if (listMatches.size() > 0) {
	    	// Only the first offset found is used, even when the display name contains several.
	    	String  tmp = listMatches.get(0);
	        Log.d(TAG, "current time zone string is " + tmp);

	        code = Integer.parseInt(tmp);
	        Log.d(TAG, "current time zone is " + code);
	    }
	    return code;
	}

	// returns 1 = portrait, 2 = reverse portrait, 3 = right landscape, 4 = left landscape, -1 = unknown
	public int getStatusBarOrientation() {
	    int orientation = m_Activity.getResources().getConfiguration().orientation;
	    int rotation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
	    // Landscape with rotation 0 or 270 maps to 3 and rotation 90 or 180 maps to 4; portrait
	    // with 0 or 270 maps to 1 and 90 or 180 maps to 2. Any other orientation value falls
	    // through to -1.
	    if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
	        if( rotation == Surface.ROTATION_0 ){
	            Log.d(TAG,"right landscape");
	            return 3;
	        }
	        else if( rotation == Surface.ROTATION_180 ){
	            Log.d(TAG,"left landscape");
	            return 4;
	        }
	        else if( rotation == Surface.ROTATION_90){
	        	Log.d(TAG,"left landscape");
	            return 4;
	        }
	        else if( rotation == Surface.ROTATION_270){
	        	Log.d(TAG,"right landscape");
	            return 3;
	        }
	    }
	    else if(orientation == Configuration.ORIENTATION_PORTRAIT ) {
	        if( rotation == Surface.ROTATION_0 ){
	        	Log.d(TAG,"portrait");
	            return 1;
	        }
	        else if( rotation == Surface.ROTATION_90 ){
	        	Log.d(TAG,"reverse portrait");
	            return 2;
	        }
	        else if( rotation == Surface.ROTATION_180 ){
	        	Log.d(TAG,"reverse portrait");
	            return 2;
	        }
	        else if( rotation == Surface.ROTATION_270 ){
	        	Log.d(TAG,"portrait");
	            return 1;
	        }
	    }
	    return -1;
	}

	/**
	 * Builds a name-based identifier from hash codes, so the same device ID, SIM serial and
	 * ANDROID_ID always give the same UUID string.
	 */
	public String getUUID() {
        final TelephonyManager tm = (TelephonyManager) m_Activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null value into the text "null", so hashCode never runs on
        // null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The ANDROID_ID hash fills the high 64 bits; the device ID hash, shifted up 32 bits and
        // ORed with the serial hash, fills the low 64 bits.
        UUID deviceUUID = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

        return deviceUUID.toString();
	}

	public void showPlayPhoneDashboard(){
	}

	public void reportScoreToPlayPhone(long score){
	}

	/**
	 * Decodes a base64 image and saves it as a JPEG gallery entry with a 50x50 micro thumbnail.
	 * The outcome reaches Unity's UtilServiceListener object as didSaveImage or didnotSaveImage.
	 */
	public void saveImageToGallary(String base64Image) {
		byte[] imageAsBytes = Base64.decode(base64Image.getBytes(), Base64.DEFAULT);
		// decodeByteArray returns null for bytes that are not a decodable image, which sends
		// control to the else branch below.
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, System.currentTimeMillis());
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Selfie from Let's Cam Paint@South West");
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

		// The gallery row is inserted before the image is decoded-checked so that every failure
		// path below, until the image is written, must delete it.
		Uri url = m_Activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Uri saved = null;
		try {
			if (bitmap != null)
			{
				// First, write the actual file, then get its id to construct the thumbnail using MediaStore apis
				OutputStream imageOut = m_Activity.getContentResolver().openOutputStream(url);
				try {
				    // The full image is written at JPEG quality 50.
				    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, imageOut);
				} finally {
				    imageOut.close();
				}
				
				// Unity is told the save succeeded as soon as the full image is written, before
				// the thumbnail work; a later thumbnail failure keeps the image.
				UnityPlayer.UnitySendMessage("UtilServiceListener", "didSaveImage", "");
				saved = url;
				
				long id = ContentUris.parseId(url);
				// Wait until MINI_KIND thumbnail is generated.
				Bitmap miniThumb = MediaStore.Images.Thumbnails.getThumbnail(m_Activity.getContentResolver(), id, Images.Thumbnails.MINI_KIND, null);
				// Scale the thumbnail down to 50x50
				Matrix matrix = new Matrix();
				// The scale factors stretch the mini thumbnail to exactly 50x50 whatever its
				// aspect; for example 512x384 gives 50/512 ≈ 0.098 and 50/384 ≈ 0.130.
				float scaleX = 50.0F / miniThumb.getWidth();
				float scaleY = 50.0F / miniThumb.getHeight();
				matrix.setScale(scaleX, scaleY);
				Bitmap thumb = Bitmap.createBitmap(miniThumb, 0, 0, miniThumb.getWidth(), miniThumb.getHeight(), matrix, true);

			    ContentValues values1 = new ContentValues(4);
				values1.put(Images.Thumbnails.KIND,Images.Thumbnails.MICRO_KIND);
				values1.put(Images.Thumbnails.IMAGE_ID,(int)id);
				values1.put(Images.Thumbnails.HEIGHT, thumb.getHeight());
				values1.put(Images.Thumbnails.WIDTH, thumb.getWidth());
				// Reassigning url to the thumbnail row lets the catch block tell that row apart
				// from the saved image kept in saved.
				url = m_Activity.getContentResolver().insert(Images.Thumbnails.EXTERNAL_CONTENT_URI, values1);
				OutputStream thumbOut = m_Activity.getContentResolver().openOutputStream(url);
				thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
				thumbOut.close();
			} else{
				Log.e(TAG, "Failed to create thumbnail, removing original");
				m_Activity.getContentResolver().delete(url, null, null);
				UnityPlayer.UnitySendMessage("UtilServiceListener", "didnotSaveImage", "");
			}

		} catch (Exception e) {
			Log.e(TAG, "Failed to insert image", e);
			// insert can return null, in which case nothing is deleted; once the image is saved
			// only a thumbnail row is deleted and Unity hears no failure.
			if (url != null && !url.equals(saved)) {
				m_Activity.getContentResolver().delete(url, null, null);
			}
			if (saved == null) {
				UnityPlayer.UnitySendMessage("UtilServiceListener", "didnotSaveImage", "");
			}
		}

	}
	
	/**
	 * Stores the user id under "UserId" on the current Parse installation and saves it in the
	 * background, so the method returns before the save finishes.
	 */
	public void saveParseInstallation(String userId)
	{
		  ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		  installation.put("UserId", userId);
		  installation.saveInBackground();
	}
	
}
