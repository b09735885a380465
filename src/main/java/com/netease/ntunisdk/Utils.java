/*
 * Gives the app a persistent device identifier, the Google advertising ID and its
 * limit-ad-tracking flag, each kept in two stores: SharedPreferencesHelper and a private file of
 * the same purpose. Readers try the preferences first and fall back to the file. getUuid writes
 * whatever it ends up with back into both stores, so either store can restore the other.
 * getGoogleAdId answers at once from the stored value and starts a background thread that queries
 * Play services and refreshes the stored ad ID and tracking flag for later calls.
 * isLimitAdTrackingEnable only reads what that thread stored.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utils
 * 
 * */
public class Utils {

	/**
	 * create uuid from device udid, current time and a random suffix
	 */
	private static String createUuid(Context context ) {
		// The result is the 32-character MD5 hex of the device UDID joined with the current
		// millisecond time, followed by a four-digit suffix, so it is 36 characters long.
		String result = UniSdkUtils.getDeviceUDID(context);
		result = str2MD5(result + System.currentTimeMillis());
		
		// Math.random() is in [0,1), so the value runs from 1000 to 9999; for example, 0.5 gives
		// (4.5+1)*1000 = 5500.
		String random = (int) ((Math.random() * 9 + 1) * 1000) + "";
		result = result + random;
		
		UniSdkUtils.w("UniSdk Bridge", "Utils [createUuid] result =" + result);
		return result;
	}

	/**
	 * set to file
	 */
	private static void setToFiles(Context context , String info, String fileName) {
		UniSdkUtils.i("UniSdk Bridge", "Utils [setToFiles]");
		UniSdkUtils.i("UniSdk Bridge", "Utils [setToFiles] info=" + info);
		// Empty info is never written, so an existing file keeps its old contents.
		if (context == null || TextUtils.isEmpty(info) || TextUtils.isEmpty(fileName)) {
			UniSdkUtils.w("UniSdk Bridge", "Utils [setToFiles] param error");
			return;
		}
		BufferedWriter writer = null;
		try {
			// MODE_PRIVATE replaces any earlier contents of the file in the app's internal storage
			// rather than appending to them.
			writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
			writer.write(info);
		} catch (FileNotFoundException e) {
			UniSdkUtils.w("UniSdk Bridge", "Utils [setToFiles] FileNotFoundException =" + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			UniSdkUtils.w("UniSdk Bridge", "Utils [setToFiles] IOException1 =" + e.toString());
			e.printStackTrace();
		} finally {
			// Closing flushes the BufferedWriter; without it the written text could stay in the
			// buffer and never reach the file.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					UniSdkUtils.w("UniSdk Bridge", "Utils [setToFiles] IOException2 =" + e.toString());
				}
			}
		}
	}

	/**
	 * get from file
	 */
	private static String getFromFiles(Context context , String fileName) {
		UniSdkUtils.i("UniSdk Bridge", "Utils [getFromFiles]");
		String result = null;
		if (context == null || TextUtils.isEmpty(fileName)) {
			UniSdkUtils.w("UniSdk Bridge", "Utils [getFromFiles] param error");
			return result;
		}

		// Only the first line is read, which matches the single line setToFiles writes; an empty
		// file yields null. On a missing file or read error the method also returns null.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName)))) {
			result = reader.readLine();
		} catch (FileNotFoundException e) {
			UniSdkUtils.w("UniSdk Bridge", "Utils [getFromFiles] FileNotFoundException =" + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			UniSdkUtils.w("UniSdk Bridge", "Utils [getFromFiles] IOException =" + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * get uuid
	 */
	public static String getUuid(Context context , boolean forceCreateNewUuid) {
		UniSdkUtils.i("UniSdk Bridge", "Utils [getUuid]");
		String result = null;

		if (context == null) {
			UniSdkUtils.w("UniSdk Bridge", "Utils [getUuid] context is null");
			return result;
		}

		// When forceCreateNewUuid is true, both stores are skipped and a new value is always
		// created, replacing the stored one.
		if (!forceCreateNewUuid) {
			result = (String) SharedPreferencesHelper.getInstance(context).getSharedPreference(SharedPreferencesHelper.UUID_KEY, null);
			UniSdkUtils.i("UniSdk Bridge", "Utils [getUuid] getSharedPreference result =" + result);
			if (TextUtils.isEmpty(result)) {
				result = getFromFiles(context, "bridge_uuid.txt");
				UniSdkUtils.i("UniSdk Bridge", "Utils [getUuid] getFromFiles result =" + result);
			}
		}

		if (TextUtils.isEmpty(result)) {
			result = createUuid(context);
			UniSdkUtils.i("UniSdk Bridge", "Utils [getUuid] createUuid result =" + result);
		}

		// Writing back even a value that was just read restores a store that had lost it, for
		// example preferences cleared while the file survived.
		if (!TextUtils.isEmpty(result)) {
			UniSdkUtils.i("UniSdk Bridge", "Utils [getUuid] storage result to SharedPreferences & files");
			SharedPreferencesHelper.getInstance(context).put(SharedPreferencesHelper.UUID_KEY, result);
			setToFiles(context, result, "bridge_uuid.txt");
		}

		String tResult = (String) SharedPreferencesHelper.getInstance(context).getSharedPreference(SharedPreferencesHelper.UUID_KEY, null);
		UniSdkUtils.i("UniSdk Bridge", "Utils [getUuid] tResult =" + tResult);

		UniSdkUtils.i("UniSdk Bridge", "Utils [getUuid] final result =" + result);
		return result;
	}

	/**
	 * get googleAdId; returns the stored value and refreshes it in the background
	 */
	public static String getGoogleAdId(final Context context )
	{
		String adId = null;
		if (context == null)
		{
			UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] context is null");
			return adId;
		}

		// The value returned is the one from an earlier background fetch; the fetch started below
		// cannot affect this call's result.
		adId = (String) SharedPreferencesHelper.getInstance(context).getSharedPreference(SharedPreferencesHelper.GOOGLE_AD_ID_KEY, null);
		UniSdkUtils.i("UniSdk Bridge", "Utils [getGoogleAdId] getSharedPreference adId =" + adId);
		if (TextUtils.isEmpty(adId))
		{
			adId = getFromFiles(context, "google_ad_id.txt");
			UniSdkUtils.i("UniSdk Bridge", "Utils [getGoogleAdId] getFromFiles adId =" + adId);
		}

		// The thread captures context and outlives this call. Concurrent calls each start their
		// own query.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				String adId = null;
				try
				{
					// This Play services call blocks on a service connection, which is why it runs
					// on a separate thread instead of the caller's.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					boolean isLimitAdTrackingEnable = adInfo.isLimitAdTrackingEnabled();
					UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] isLimitAdTrackingEnable =" + isLimitAdTrackingEnable);
					// stored tag is "1" when ad tracking is not limited
					String isLimitAdTrackingEnableTag = "0";
					if (!isLimitAdTrackingEnable)
					{
						isLimitAdTrackingEnableTag = "1";
					}
					UniSdkUtils.i("UniSdk Bridge", "Utils [getGoogleAdId] storage isLimitAdTrackingEnable to SharedPreferences & files isLimitAdTrackingEnableTag=" + isLimitAdTrackingEnableTag);
					// The tag is stored before the ID is checked, so it is updated even when
					// tracking is limited.
					SharedPreferencesHelper.getInstance(context).put(SharedPreferencesHelper.IS_LIMIT_AD_TRACKING_ENABLE_TAG, isLimitAdTrackingEnableTag);
					setToFiles(context, isLimitAdTrackingEnableTag, "google_ad_id_isLimitAdTrackingEnable.txt");
					// When tracking is limited, adId stays null and the stored ad ID is left as it
					// was, not cleared.
					if (adInfo != null && !isLimitAdTrackingEnable)
					{
						adId = adInfo.getId();
						UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] create adId =" + adId);
					} else
					{
						UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] adInfo==null or isLimitAdTrackingEnable==true");
					}
				} catch (IllegalStateException e)
				{
					e.printStackTrace();
					UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] IllegalStateException =" + e.toString());
				} catch (GooglePlayServicesRepairableException e)
				{
					e.printStackTrace();
					UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] GooglePlayServicesRepairableException =" + e.toString());
				} catch (IOException e)
				{
					e.printStackTrace();
					UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] IOException =" + e.toString());
				} catch (GooglePlayServicesNotAvailableException e)
				{
					e.printStackTrace();
					UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] GooglePlayServicesNotAvailableException =" + e.toString());
				} catch (Exception e)
				{
					e.printStackTrace();
					UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] Exception =" + e.toString());
				}

				UniSdkUtils.i("UniSdk Bridge", "Utils [getUuid] create AdId =" + adId);

				// Failures and limited tracking leave adId empty, so only a fetched ID overwrites
				// the stored one.
				if (!TextUtils.isEmpty(adId))
				{
					UniSdkUtils.i("UniSdk Bridge", "Utils [getGoogleAdId] storage result to SharedPreferences & files");
					SharedPreferencesHelper.getInstance(context).put(SharedPreferencesHelper.GOOGLE_AD_ID_KEY, adId);
					setToFiles(context, adId, "google_ad_id.txt");
				}
			}
		}).start();
		
		// Callers always receive a non-empty string; before the first successful background fetch
		// it is this fixed placeholder.
		if(TextUtils.isEmpty(adId)) {
			adId = "00000000-0000-0000-0000-000000000000";
		}
		UniSdkUtils.w("UniSdk Bridge", "Utils [getGoogleAdId] final adId =" + adId);
		return adId;
	}

	/**
	 * isLimitAdTrackingEnable
	 */
	public static String isLimitAdTrackingEnable(final Context context )
	{
		String isLimitAdTrackingEnable= null;
		if (context == null)
		{
			UniSdkUtils.w("UniSdk Bridge", "Utils [isLimitAdTrackingEnable] context is null");
			return isLimitAdTrackingEnable;
		}

		// This reads the tag written by the background thread in getGoogleAdId. If that thread has
		// never stored it, the method returns "0", the same tag used for limited tracking.
		isLimitAdTrackingEnable = (String) SharedPreferencesHelper.getInstance(context).getSharedPreference(SharedPreferencesHelper.IS_LIMIT_AD_TRACKING_ENABLE_TAG, null);
		UniSdkUtils.i("UniSdk Bridge", "Utils [isLimitAdTrackingEnable] getSharedPreference adId =" + isLimitAdTrackingEnable);
		if (TextUtils.isEmpty(isLimitAdTrackingEnable))
		{
			isLimitAdTrackingEnable = getFromFiles(context, "google_ad_id_isLimitAdTrackingEnable.txt");
			UniSdkUtils.i("UniSdk Bridge", "Utils [isLimitAdTrackingEnable] getFromFiles adId =" + isLimitAdTrackingEnable);
		}

		if(TextUtils.isEmpty(isLimitAdTrackingEnable)) {
			isLimitAdTrackingEnable = "0";
		}
		return isLimitAdTrackingEnable;
	}

	/**
	 * str2md5
	 */
	private static String str2MD5(String str) {
		String md5 = "";
		try {
			// str.getBytes() uses the platform default charset, so the hash depends on that
			// charset for non-ASCII input.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(str.getBytes());
			byte[] md5Byte = md.digest();

			// Signum 1 keeps the number positive. toString(16) drops leading zeros, so the loop
			// pads back to 32 digits; for example, a digest starting with byte 0x0f gives 31 hex
			// digits and one "0" is prepended.
			BigInteger bi = new BigInteger(1, md5Byte);
			md5 = bi.toString(16);
			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
		} catch (NoSuchAlgorithmException e) {
			// When MD5 is unavailable, a 13-digit millisecond time plus "000" gives 16 digits, and
			// doubling it gives 32, the same length as a hex digest.
			md5 = System.currentTimeMillis() + "000";
			md5 = md5 + md5;
		}
		return md5;
	}
}
