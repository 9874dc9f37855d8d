/*
 * Supplies the expansion-file DownloaderService with settings for the current build. The public
 * key is chosen by comparing the running package name against four fixed package names. The salt
 * and the alarm receiver class are fixed values. appActivity must be set before getPublicKey runs,
 * because every package check reads it.
 */
package org.raltalix.dorian2;

import android.app.Activity;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloadExpantionFileService extends DownloaderService 
{
	private static final String BASE64_PUBLIC_KEY_FREEMIUM = "YOUR_BASE64_PUBLIC_KEY_FREEMIUM";
	
	private static final String BASE64_PUBLIC_KEY_FULL = "YOUR_BASE64_PUBLIC_KEY_FULL";
	private static final String GOOG_FREE = "com.telvator.boctlhmgoogfree";
    private static final String GOOG_FULL = "com.telvator.boctlhmgoogfull";
    private static final String AMZ_FREE = "com.telvator.boctlhmamznfree";
    private static final String AMZ_FULL = "com.telvator.boctlhmamznfull";
	
    private static DownloadExpantionFileService instance = null;
	
    public static Activity appActivity = null;
    
    // You should also modify this salt
    final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };
    
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static DownloadExpantionFileService getInstance()
    {
    	if(instance == null)
    		instance = new DownloadExpantionFileService();
    	return instance;
    }

    /**
     * Returns true only for GOOG_FREE or AMZ_FREE. It throws NullPointerException if appActivity
     * is still null.
     */
    boolean IsFreemium()
	{
		String pack_name = appActivity.getPackageName();
		if(pack_name.equals(GOOG_FREE) || pack_name.equals(AMZ_FREE))
			return true;	
		return false;		
	}
	
	boolean IsFull()
	{
		String pack_name = appActivity.getPackageName();
		if(pack_name.equals(GOOG_FULL) || pack_name.equals(AMZ_FULL))
			return true;	
		return false;		
	}
	
	boolean IsGoogle()
	{
		String pack_name = appActivity.getPackageName();
		if(pack_name.equals(GOOG_FREE) || pack_name.equals(GOOG_FULL))
			return true;
		return false;	 
	}    
    
	@Override
    public String getPublicKey() 
	{
		// Only the two GOOG_ package names yield a key. For GOOG_FULL, IsFreemium is false while
		// IsFull and IsGoogle are true, so the full key is returned. The AMZ_ names and any other
		// package reach null.
		if(IsFreemium() && IsGoogle())
			return BASE64_PUBLIC_KEY_FREEMIUM;
		else if(IsFull() && IsGoogle())
			return BASE64_PUBLIC_KEY_FULL;
		
		return null;
	}

	@Override
	public byte[] getSALT() 
	{		
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		    return SampleAlarmReceiver.class.getName();
	}


}
