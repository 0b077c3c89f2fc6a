/*
 * Holds process-wide static state that is assigned from outside and read directly: preferences,
 * resources, context, image caches, load and zoom workers, display sizes and animation durations.
 * Loading the class also loads the native library. Helper methods read the payment preference,
 * classify the running process by its name suffix, and create notification builders, registering a
 * channel first on newer platforms.
 */
package com.galronor.android.library.photostudio;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.LoadQueue;
import com.galronor.android.library.photostudio.io.ZoomWorker;

public class Globals
{
    public static SharedPreferences prefs;
    public static Resources res;
    public static Context ctx;
    
    public static ZoomWorker mZoomWorker;
    public static LoadQueue loadQueue;
    public static ImageCache imageCache;
    public static ImageCache thumbCache;
    public static ImageCache bigThumbCache;
    
    public static long maxMemory;
    public static int sizeThumb;
    public static int sizeGalleryW;
    public static int sizeGalleryH;
    public static int sizeInitialW;
    public static int sizeInitialH;
    
    public static int mediumAnimDuration;
    public static int shortAnimDuration;
    public static String playAppKey;

   public static int PROCESS_MAIN = 0;
   public static int PROCESS_SYNC = 1;
   public static int PROCESS_ALRM = 2;
   public static int PROCESS_AUTH = 3;

   /**
    * Runs once on first use of the class; if the library cannot be loaded, that first use fails
    * with an error.
    */
   static
   {
       System.loadLibrary("zppjni");
   }

	/**
	 * Requires prefs to be assigned first; the preference is stored as a string and converted by
	 * the overload below.
	 */
	public static int getPaymentMethod()
	{
		return getPaymentMethod(prefs.getString("prefPaymentMethod", null));
	}

	// -1 when the preference is missing or not a number
	private static int getPaymentMethod(String prefValue)
	{
		try
		{
			return prefValue != null ? Integer.parseInt(prefValue) : -1;
		}
		catch (Exception ex)
		{
			return -1;
		}
	}

	/**
	 * Finds this process's entry by pid and maps its name suffix, e.g. a name ending in ":sync"
	 * gives PROCESS_SYNC; with no matching entry it falls back to PROCESS_MAIN.
	 */
	public static int getProcessType()
   {
      int myPid = android.os.Process.myPid();

      ActivityManager am = (ActivityManager)Globals.ctx.getSystemService(Context.ACTIVITY_SERVICE);
      for (ActivityManager.RunningAppProcessInfo app : am.getRunningAppProcesses())
         if (app.pid == myPid)
            if(app.processName.endsWith(":sync"))
               return PROCESS_SYNC;
            else if(app.processName.endsWith(":alarm"))
               return PROCESS_ALRM;
            else if(app.processName.endsWith(":auth"))
               return PROCESS_AUTH;
            else
               return PROCESS_MAIN;

      return PROCESS_MAIN;
   }

	/**
	 * Below API 26 a plain builder is returned and channel, nameRes and descRes are unused;
	 * otherwise the channel is created with default importance before a builder bound to it is
	 * returned.
	 */
	public static android.app.Notification.Builder getNotificationBuilder(String channel, int nameRes, int descRes)
	{
		if(Build.VERSION.SDK_INT < 26)
			return new android.app.Notification.Builder(ctx);

		NotificationChannel chan = new NotificationChannel(channel, ctx.getString(nameRes), NotificationManager.IMPORTANCE_DEFAULT);
		chan.setDescription(ctx.getString(descRes));
		((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);
		return new android.app.Notification.Builder(ctx, channel);
	}
}
