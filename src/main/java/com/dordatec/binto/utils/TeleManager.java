/*
 * Lazily created singleton that reads device and SIM identifiers from TelephonyManager. The
 * context from the first getInstance call is kept for the life of the process, and later contexts
 * are ignored.
 */
package com.dordatec.binto.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class TeleManager 
{
	private static TeleManager mInstance = null;

	private Context context;
	private TelephonyManager m_telephonyManager;

	private TeleManager(Context ctx) 
	{

		context = ctx;
		m_telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static TeleManager getInstance(Context ctx)
	{
		if (mInstance == null)
		{
			mInstance = new TeleManager(ctx);
		}
		return mInstance;
	}

	public String getDeviceIMEI()
	{
		// Falls back to the Settings.Secure ANDROID_ID when the telephony device ID is null.
		return (m_telephonyManager.getDeviceId() != null) ? m_telephonyManager.getDeviceId(): Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public int getDeviceType()
	{
		return m_telephonyManager.getPhoneType();
	}
	
	public String getDeviceMSISDN()
	{
		return m_telephonyManager.getLine1Number();
	}
	
	public String getDeviceSIMSerial()
	{
		return m_telephonyManager.getSimSerialNumber();
	}
	
	public String getDeviceIMSI()
	{
		return m_telephonyManager.getSubscriberId();
	}
	
	public int getDeviceBuildVER(){
		return Build.VERSION.SDK_INT;
	}
}
