/*
 * Resolves a shared identifier for a host: sync first reads it from shared preferences and, when
 * absent, binds one at a time to every service answering the GETFZUDID action. Each connection
 * sends a nonce-tagged transaction, tallies the returned identifier, unbinds and starts the next
 * service; once the list is exhausted the most frequently reported value is chosen and saved.
 * FzUDID and mInitialized are static, shared by all instances and guarded by mutex; waitForData
 * blocks until some path sets mInitialized, and getFzUDID and setNewFzUDID throw before that.
 */
package com.elravo.fzmobile.fzudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elravo.fzmobile.exceptions.FzNotReadyException;

import java.net.URI;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FzUDID_manager implements ServiceConnection{
    public final static String PREFS_NAME = "funzay_prefs";
    public final static String PREF_KEY = "fzudid";
    private final static Object mutex = new Object();
    /**
     * Cleared when the app does not declare the permission; sync then marks initialization done
     * without any identifier.
     */
    public static boolean sharingEnabled = true;
    /**
     * Static so the result found by an instance is read through the static getters; it holds the
     * value for whichever host synced last.
     */
    private static volatile String FzUDID = null;
    private static volatile boolean mInitialized = false;
    private final Logger logger = Logger.getLogger("FzUDID Manager");
    private final Random mRandom;
    private final Context mContext;
    /**
     * Count per reported identifier, e.g. two services returning "a" and one returning "b" gives
     * {a=2, b=1}.
     */
    Map<String, Integer> mReceivedFzUDIDs;
    /**
     * Services still to try; startService removes one from the front on each call.
     */
    private List<ResolveInfo> mMatchingIntents;
    /**
     * Becomes true once a service from this app's own package is tried; if the list runs out
     * without that, onServiceNotRegistered throws.
     */
    private boolean serviceChecked;
    private String mHost;
    
    private FzUDID_manager(Context context, String Host) {
        mContext = context;
        mRandom = new Random();
        
        mReceivedFzUDIDs = new HashMap<String, Integer>();
        
        mHost = Host;
		// Resetting the flag makes waitForData block while this lookup runs.
		synchronized(mutex) {
			mInitialized = false;
		}
    }
    /**
     * May return null after initialization when nothing was found or sharing was disabled.
     */
    public static String getFzUDID() throws FzNotReadyException{
        if (!mInitialized)
            throw new FzNotReadyException("FzUDID didn't initialized");
    	
        return FzUDID;
    }
	public static String getKeyForHost(String host) {
		return "fzudid:" + host;
	}
	/**
	 * Leaves FzUDID unchanged when no service replied, which on the lookup path means it stays
	 * null.
	 */
	private void getMostFrequentFzUDID() {
		if (mReceivedFzUDIDs.isEmpty()) return;
		
		// Orders received ids by how often they were reported, most frequent first
		TreeMap<String, Integer> sorted_map = new TreeMap<String, Integer>(new Comparator() {
			public int compare(Object o1,Object o2) {
	
			    if (mReceivedFzUDIDs.get(o1) < mReceivedFzUDIDs.get(o2)) {
			        return 1;
			    }
			    else if (mReceivedFzUDIDs.get(o1) == mReceivedFzUDIDs.get(o2)) {
			        return 0;
			    }
			    else {
			        return -1;
			    }
			}
		});
		
		sorted_map.putAll(mReceivedFzUDIDs);
		// With {a=2, b=1} the comparator puts "a" before "b", so firstKey yields the most reported
		// value "a".
		FzUDID = sorted_map.firstKey();
	}
	public static String hostForURI(URI uri) {
		// sync(URI) and setNewFzUDID(URI) both derive the preference key here, so the same URI
		// maps to the same key.
		return Integer.toString(uri.toString().hashCode());
	}
    public static boolean isInitialized() {
        return mInitialized;
    }
	public static void onServiceNotRegistered() {
		throw new IllegalStateException("Service com.elravo.fzmobile.fzudid.FzUDID_service not registered in manifest");
	}
    public static void setNewFzUDID(Context context, String newFzUDID, URI uri) throws FzNotReadyException{
    	if (!isInitialized())
    		throw new FzNotReadyException("You can store new fzUDID only after trying to find it in local storage");
    	
    	FzUDID = newFzUDID;
		// Persists the new static value under the key for this URI's host.
		storeFzUDID(context, hostForURI(uri));
    }
	/**
	 * Binding is asynchronous: this returns at once, and onServiceConnected calls it again,
	 * chaining through the list until it is empty.
	 */
	private void startService() {
		if (!mMatchingIntents.isEmpty())
		{
			final ResolveInfo TempInfo = mMatchingIntents.get(0);
			mMatchingIntents.remove(TempInfo);
			logger.log(Level.FINE, "Trying service "+TempInfo.loadLabel(mContext.getPackageManager()));
			if (mContext.getPackageName().equals(TempInfo.serviceInfo.packageName))
				serviceChecked = true;
			
	
	        final ServiceInfo SI = TempInfo.serviceInfo;
	        final Intent BindIntent = new Intent();
	        BindIntent.setComponent( new ComponentName(SI.applicationInfo.packageName, SI.name));
	        BindIntent.setAction( "com.elravo.fzmobile.GETFZUDID");
	        // The host travels as an extra so the service can answer for that host.
	        BindIntent.putExtra("fzudid_host", mHost);
			mContext.bindService(BindIntent, this, Context.BIND_AUTO_CREATE );
		}else{
			if (!serviceChecked) 
				FzUDID_manager.onServiceNotRegistered();

			
			// Reached only after every matched service has been tried.
			getMostFrequentFzUDID();
			if (FzUDID == null) {
				logger.log(Level.FINE, "FzUDID not found locally");
			}else{
				storeFzUDID(mContext, mHost);
			}
			synchronized(mutex) {
				mInitialized = true;
				// Wakes any thread blocked in waitForData.
				mutex.notifyAll();
			}
		}
	}
	/**
	 * Writes the current static FzUDID, so the caller must set it first; commit writes
	 * synchronously.
	 */
	private static void storeFzUDID(Context context, String host) {
		final Logger logger = Logger.getLogger("FzUDID Manager");
		logger.log(Level.INFO, "Loading fzudid saving to store");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME,0).edit();
        editor.putString(getKeyForHost(host), FzUDID);
		editor.commit();
	}
	public static void sync(Context context, String Host)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			// Only checks that the permission is defined; a missing one disables sharing and ends
			// initialization at once.
			pm.getPermissionInfo("com.elravo.fzmobile.permission.GETFZUDID", PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e)
		{
			final Logger logger = Logger.getLogger("FzUDID Manager");
			logger.log(Level.SEVERE, "Application does not define permission com.elravo.fzmobile.permission.GETFZUDID" );
			sharingEnabled = false;
			synchronized(mutex) {
				mInitialized = true;
				mutex.notifyAll();
			}
			return;
		}
		
		final FzUDID_manager sync = new FzUDID_manager(context, Host);
		
		SharedPreferences sp = context.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0);

		sync.FzUDID = sp.getString(getKeyForHost(Host), null);
		if (sync.FzUDID == null)
		{
			PackageManager pm = context.getPackageManager();
			// The order of this result decides the order in which services are bound.
			sync.mMatchingIntents = pm.queryIntentServices(new Intent("com.elravo.fzmobile.GETFZUDID"), 0);
			
			sync.logger.log(Level.FINE, sync.mMatchingIntents.size() + " services matches FzUDID" );
			if (sync.mMatchingIntents != null)
			{
				sync.serviceChecked = false;
				sync.startService();
			}else{
				onServiceNotRegistered();
			}
		} else {
			sync.logger.log(Level.FINE, "FzUDID found in local storage: "+sync.FzUDID);
			// A stored value ends the lookup without binding to any service.
			synchronized(mutex) {
				mInitialized = true;
				mutex.notifyAll();
			}
		}
	}
    
    public static void sync(Context context, URI uri) {
		sync(context, hostForURI(uri));
	}
    public static void waitForData() {
        while (!isInitialized()) {
            synchronized(mutex) {
                // Rechecked under the lock so a notifyAll sent between the loop test and wait is
                // not missed; interrupts are swallowed and waiting continues.
                if (!isInitialized()) {
                    try {
                        mutex.wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }
    }
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	try {
		final Parcel request = Parcel.obtain();
		// A reply counts only if its first int echoes this nonce; any other reply is ignored, but
		// the chain still moves on.
		final int nonce = mRandom.nextInt();
		request.writeInt(nonce);
		Parcel reply = Parcel.obtain();
		service.transact(1, request, reply, 0);
		if (nonce == reply.readInt())
		{
			final String result = reply.readString();
			if (result != null) {
				logger.log(Level.FINE, "Received fzudid: "+result);
				if (mReceivedFzUDIDs.containsKey(result))
					mReceivedFzUDIDs.put(result, mReceivedFzUDIDs.get(result)+1);
				else
					mReceivedFzUDIDs.put(result, 1);
			}
		}
		request.recycle();
		reply.recycle();
		} 
		catch (RemoteException e) {
			logger.log(Level.FINE, "Error occured on getting fzudid from service", e);
		}
		// Runs even after a RemoteException, keeping at most one binding open and always advancing
		// to the next service.
		mContext.unbindService(this);
		startService();
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
