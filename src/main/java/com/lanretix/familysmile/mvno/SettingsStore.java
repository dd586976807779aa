/*
 * Holds the license key, affiliate key, server URL and subscriber strings plus a use_templic flag,
 * all in the default SharedPreferences. Each getter loads its value lazily and caches it in a
 * field. An empty field counts as not loaded, so an empty setting is re-read on every call.
 * Setters go through writeSecure, which stores plain text with a "<key>key_state" marker of "raw".
 * readSecure returns raw values as they are and Base64-decodes and AES-decrypts any other stored
 * value. getInstance must run with a Context before requireInstance, which otherwise throws
 * IllegalStateException.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import util.DeviceUtils;

public final
class SettingsStore
{
	/**
	 * AES key derived on the first decrypt call and reused afterwards.
	 */
	private static byte[] cachedKey = null;
	private static SettingsStore instance = null;
	private final Context context;
	private String licenseKey = "";
	private String affiliateKey = "";
	private String serverUrl = "";
	private String subscriber = "";
	private Boolean useTemplic = Boolean.FALSE;

	/**
	 * The key is the SHA-256 digest of the swapped bytes, giving 32 bytes; if SHA-256 is
	 * unavailable, the swapped bytes are used directly. The "AES" transformation leaves mode and
	 * padding to the provider's defaults. Plaintext bytes become a String in the platform default
	 * charset.
	 */
	private
	String decrypt(byte[] cipherData)
	throws
		InvalidKeyException,
		NoSuchAlgorithmException,
		BadPaddingException,
		IllegalBlockSizeException,
		NoSuchPaddingException
	{
		byte[] keyIn;
		synchronized( this )
		{
			if( null==(keyIn=cachedKey) )
			{
				keyIn = "sitju$bw ica%vpnumm.=-bcxpv @uzi".getBytes();
				// swap each pair of adjacent bytes
				for(int i=1;i<keyIn.length;i+=2)
				{
					byte swap = keyIn[i];
					keyIn[i] = keyIn[i-1];
					keyIn[i-1] = swap;
				}
				String keyStr = new String(keyIn);
				keyIn = keyStr.getBytes();
				MessageDigest sha2;
				try
				{
					sha2 = MessageDigest.getInstance("SHA-256");
					sha2.update(keyIn);
					cachedKey = sha2.digest();
				}
				catch( NoSuchAlgorithmException ex )
				{
					cachedKey = keyIn;
					Log.w("NS_FamilySmile",ex.toString());
				}
				keyIn = cachedKey;
			}
		}
		SecretKeySpec keyra = new SecretKeySpec(keyIn,"AES");
		Cipher cryptor = Cipher.getInstance("AES");
		cryptor.init(Cipher.DECRYPT_MODE,keyra);
		byte[] plaintext = cryptor.doFinal(cipherData);
		return new String(plaintext);
	}

	private
	SettingsStore(Context context)
	{
		super();
		this.context = context;
	}

	/**
	 * Keeps the application context, so an activity passed in is not retained; calls after the
	 * first ignore their context argument.
	 */
	public static
	SettingsStore getInstance(Context context)
	{
		if( null==instance )
			synchronized( SettingsStore.class )
			{
				if( null==instance )
					instance = new SettingsStore(context.getApplicationContext());
			}
		return instance;
	}

	public static synchronized
	SettingsStore requireInstance()
	{
		if( null==SettingsStore.instance )
			throw new IllegalStateException();
		return SettingsStore.instance;
	}

	/**
	 * A missing key gives an empty string. Any marker other than "raw", including none, means the
	 * value is read as Base64 of AES ciphertext. Decoding or decryption errors are logged and also
	 * give an empty string.
	 */
	private
	String readSecure(String key)
	{
		byte[] cipherData;
		SharedPreferences pref = DeviceUtils.getDefaultPreferences(this.context);
		String output = "";
		String keyCandidate = pref.getString(key,output);
		String keyState = pref.getString(key+"key_state",output);
		try
		{
			if( keyState.equalsIgnoreCase("raw") )
				output = keyCandidate;
			else
				if( !"".equals(keyCandidate) )
				{
					cipherData = Base64.decode(keyCandidate,Base64.DEFAULT);
					output = this.decrypt(cipherData);
				}
		}
		catch( Exception ex )
		{
			Log.w("NS_FamilySmile",ex.toString());
		}
		return output;
	}

	/**
	 * An empty value is not written and returns "". Otherwise the value is stored unencrypted with
	 * the "raw" marker and returned, or "" if the write throws. Since setters assign this result,
	 * setting "" leaves the old stored value in preferences while the field becomes empty, and the
	 * next getter reads the old value back.
	 */
	private
	String writeSecure(String key,String value)
	{
		if( "".equals(value) )
			return "";
		SharedPreferences.Editor pref = DeviceUtils.getDefaultPreferences(this.context).edit();
		try
		{
			pref.putString(key+"key_state","raw");
			pref.putString(key,value);
			pref.commit();
		}
		catch( Exception ex )
		{
			Log.w("NS_FamilySmile",ex.toString());
			value = "";
		}
		return value;
	}

	/**
	 * Empties the four strings and their key_state markers in one commit. disableTemplic commits
	 * its own editor before that commit.
	 */
	final synchronized
	void clearAll()
	{
		SharedPreferences.Editor pref = DeviceUtils.getDefaultPreferences(this.context).edit();
		pref.putString("license_key","");
		pref.putString("affiliate_key","");
		pref.putString("server_url","");
		pref.putString("subscriber","");
		pref.putString("license_keykey_state","");
		pref.putString("affiliate_keykey_state","");
		pref.putString("server_urlkey_state","");
		pref.putString("subscriberkey_state","");
		this.disableTemplic();
		pref.commit();
		this.licenseKey = "";
		this.affiliateKey = "";
		this.serverUrl = "";
		this.subscriber = "";
	}

	final synchronized
	void disableTemplic()
	{
		this.setUseTemplic(Boolean.FALSE);
	}

	public final synchronized
	String getAffiliateKey()
	{
		if( "".equals(this.affiliateKey) )
			this.affiliateKey = this.readSecure("affiliate_key");
		return this.affiliateKey;
	}

	public final synchronized
	String getLicenseKey()
	{
		if( "".equals(this.licenseKey) )
			this.licenseKey = this.readSecure("license_key");
		return this.licenseKey;
	}

	public final synchronized
	String getServerUrl()
	{
		if( "".equals(this.serverUrl) )
			this.serverUrl = this.readSecure("server_url");
		return this.serverUrl;
	}

	public final synchronized
	String getSubscriber()
	{
		if( "".equals(this.subscriber) )
			this.subscriber = this.readSecure("subscriber");
		return this.subscriber;
	}

	/**
	 * Loads the affiliate key and server URL as their getters do, and reports true if either is
	 * still empty; the license key and subscriber are not checked.
	 */
	public final synchronized
	boolean isKeyMissing()
	{
		if( "".equals(this.affiliateKey) )
			this.affiliateKey = this.readSecure("affiliate_key");
		if( "".equals(this.serverUrl) )
			this.serverUrl = this.readSecure("server_url");
		return "".equals(this.affiliateKey) || "".equals(this.serverUrl);
	}

	public final synchronized
	Boolean getUseTemplic()
	{
		// Only a cached false is re-read from preferences; once true, the value stays cached until
		// setUseTemplic changes it.
		if( !this.useTemplic )
			this.useTemplic = DeviceUtils.getDefaultPreferences(this.context).getBoolean("use_templic",false);
		return this.useTemplic;
	}

	/**
	 * Each setter compares with the in-memory field only, so the write is skipped when the field
	 * already holds the value, whether or not it was loaded from preferences.
	 */
	final synchronized
	void setAffiliateKey(String value)
	{
		if( this.affiliateKey.equals(value) )
			return;
		this.affiliateKey = this.writeSecure("affiliate_key",value);
	}

	final synchronized
	void setLicenseKey(String value)
	{
		if( this.licenseKey.equals(value) )
			return;
		this.licenseKey = this.writeSecure("license_key",value);
	}

	final synchronized
	void setServerUrl(String value)
	{
		if( this.serverUrl.equals(value) )
			return;
		this.serverUrl = this.writeSecure("server_url",value);
	}

	final synchronized
	void setSubscriber(String value)
	{
		if( this.subscriber.equals(value) )
			return;
		this.subscriber = this.writeSecure("subscriber",value);
	}

	/**
	 * Commits synchronously before updating the cache; a null Boolean throws at booleanValue.
	 */
	final synchronized
	void setUseTemplic(Boolean value)
	{
		SharedPreferences.Editor pref = DeviceUtils.getDefaultPreferences(this.context).edit();
		pref.putBoolean("use_templic",value.booleanValue());
		pref.commit();
		this.useTemplic = value;
	}
}
