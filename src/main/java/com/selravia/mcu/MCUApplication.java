/*
 * Sets up process-wide state at startup: it initialises every share type, creates the working
 * folders under /sdcard/MobileMonitor, and installs a crash handler that appends stack traces to a
 * log file and kills the process. It then records in the "key_ffmpeg_decode_status" preference
 * whether decoding is usable. If the soft decoder is not chosen and the SDK is Jelly Bean or
 * newer, the status becomes 1 at once. Otherwise, unless Common.isFFMPEGSupported returns
 * non-null, a VideoDecoder is fed a bundled sample, and the status becomes 1 only if that decode
 * completes.
 */
package com.selravia.mcu;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.CRAudioTrack;
import android.widget.RadioButton;

import com.selravia.android.share.ShareType;
import com.selravia.mcu.share.MCUShare;
import com.selravia.mcu.util.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.Assert;

import libs.VideoDecoder;

import util.CommonMethod;

public class MCUApplication extends Application {
    /**
     * Root of all working folders; each constant below is a subfolder that onCreate creates.
     */
    public static final String ROOT_FILE_ROOT = "/sdcard/MobileMonitor/";
    public static final String ROOT_LOG = ROOT_FILE_ROOT + "Log";
    public static final String ROOT_SNAPSHOT = ROOT_FILE_ROOT + "Snapshot";
    public static final String ROOT_STORAGE = ROOT_FILE_ROOT + "Storage";
    public static final String ROOT_SNAPSHOT_CFG = ROOT_FILE_ROOT + "SnapshotConfig";
    public static final String ROOT_STORAGE_CFG = ROOT_FILE_ROOT + "StorageConfig";
    public static final String ROOT_MISC_CFG = ROOT_FILE_ROOT + "Misc";
    
	@Override
	public void onCreate() {
		super.onCreate();
		CRAudioTrack.sUseSimpleEchoCanceller = false;		
		
		// Calls MCUShare.init once for every ShareType value.
		ShareType[] sts = ShareType.values();
		for(ShareType st : sts)
			MCUShare.init(this, st);
			
	    Common.createDirectorys(ROOT_LOG);
        
        Common.createDirectorys(ROOT_SNAPSHOT);
        
        Common.createDirectorys(ROOT_STORAGE);
        
        Common.createDirectorys(ROOT_SNAPSHOT_CFG);
        
        Common.createDirectorys(ROOT_STORAGE_CFG);
        
        Common.createDirectorys(ROOT_MISC_CFG);
	    
	    boolean hWDecode = true;
	    // Installed before the decoder probe, so a crash during the probe is written to the log
	    // file.
	    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);	    

        // Hardware decoding is assumed unless the preference asks for the soft decoder; a missing
        // key counts as false.
        hWDecode = !sp.getBoolean("key_use_soft_decoder", false);
        
		SharedPreferences.Editor editor = sp.edit();
        
		if(hWDecode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			editor.putInt("key_ffmpeg_decode_status", 1).commit();
			return;
		}
		
		// A non-null result ends the method here and leaves the status preference unchanged.
		if(Common.isFFMPEGSupported(this) != null)
		    return;
		
		// probe the software decoder with a bundled sample frame
		VideoDecoder decoder = new VideoDecoder();
		int nRet = decoder.decoder_create(null);
		// Status is reset to 0 before probing, so a failed decoder creation or an IOException
		// leaves it at 0.
		editor.putInt("key_ffmpeg_decode_status", 0).commit();
		
		if(nRet != 0)
		    return;
		
		VideoDecoder.DecodeParam param = decoder.new DecodeParam();
		InputStream is = getResources().openRawResource(R.raw.data);
		byte[] sizeBytes = new byte[4];
		
		try {
            is.read(sizeBytes);
            // The first four bytes give the payload length, read as an int with false passed as
            // bytesToInt's flag.
            int size = CommonMethod.bytesToInt(sizeBytes, 0, false);
            param.buffer = new byte[size];
            
            int count = 0, nCount;
            // read may return fewer bytes than asked, so it loops until size bytes are in or the
            // stream ends.
            while(count != size) {
                nCount = is.read(param.buffer, count, size - count);
                
                if(nCount == -1)
                    break;
                
                count += nCount;
            }
            
            // Raises an assertion error if the stream ended before size bytes were read.
            Assert.assertEquals(size, count);
            is.close();
            // Decoding skips the first 20 bytes of the buffer and treats the rest as one key
            // frame.
            param.offset = 20;
            param.length = size - 20;
            param.keyFrm = 1;            
            
            // Output buffer of 352*288*2 = 202752 bytes.
            param.imgRGB = new byte[352 * 288 * 2];
            decoder.decoder_decode(param);
            editor.putInt("key_ffmpeg_decode_status", 1).commit();
            decoder.decoder_close();
            
        } catch (IOException e) {                       
            e.printStackTrace();
        }
	}
	
	/**
	 * Appends the time and stack trace of any uncaught exception to log.txt under LOG_ROOT, then
	 * ends the process with exit code 10.
	 */
	class CrashHandler implements Thread.UncaughtExceptionHandler {
	    public static final String LOG_ROOT = "/sdcard/MobileMonitor/Log";
	    RadioButton rbButton;
	    
	    /**
	     * Four newlines on each side of the timestamp keep entries visibly apart.
	     */
	    private final CharSequence ERROR_LINE = "\n\n\n\n";
	    
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            e.printStackTrace();
            int nRet = CommonMethod.createDirectorys(LOG_ROOT);
            if(nRet == 0) {
                File file = new File(LOG_ROOT, "log.txt");
            
                if(CommonMethod.createFile(file)) {
                    try {
                        // Time uses a two-digit year and dots between hour, minute and second.
                        SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH.mm.ss");
                        String time = formatter.format(new Date());
                    
                        // Opened in append mode so entries from earlier crashes stay in the file.
                        OutputStream os = new FileOutputStream(file, true);
                        PrintStream err = new PrintStream(os);
                        err.append(ERROR_LINE);
                        err.append(time);
                        err.append(ERROR_LINE);
                    
                        e.printStackTrace(err);
                    
                        os.close();
                        err.close();
                    
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            // Reached whether or not logging succeeded, so the process always ends.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
        
     }
}
