/*
 * Gathers device diagnostics as text: build fields, CPU details, RAM, heap and storage sizes.
 * Files under /proc are read by running /system/bin/cat and scanning its output, either against a
 * regex or in raw chunks. getMemoryInfo combines the size getters into a three-line report in
 * megabytes. formatSize turns a byte count into a string with a unit suffix.
 */
package ua.taltetec.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.MatchResult;

import ua.taltetec.common.ExHelper;

public class SystemUtils {
	/**
	 * Captures the kB count on the MemTotal line; the line must end with "kB" and a newline to
	 * match.
	 */
	final private static String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
	
	/**
	 * Returns total RAM in kB from /proc/meminfo. It throws when the line is not in the first 1000
	 * characters or the number overflows an int.
	 */
	public static int getMemoryTotal() throws Exception
	{
		MatchResult match = matchSystemFile("/proc/meminfo", MEMTOTAL_PATTERN, 1000);	
		if (match.groupCount() <= 0)
			throw new Exception();
		try
		{
		   	return Integer.parseInt(match.group(1)); 
		}
		catch (NumberFormatException ex)
		{
			throw new Exception(ex);
		}		   	
	}

    /**
     * Runs cat on the file and searches at most pHorizon characters of its output, returning the
     * match so callers can read its groups. The scanner is closed in finally on success and
     * failure alike.
     */
    private static MatchResult matchSystemFile(String pSystemFile, String pPattern, int pHorizon) throws Exception
    {
    	Scanner scan = null;
    	try
    	{
			Process process = new ProcessBuilder("/system/bin/cat", pSystemFile).start();
			InputStream stream = process.getInputStream();	
			scan = new Scanner(stream);
			// A missing pattern surfaces as a plain Exception, the same type callers get for
			// wrapped I/O failures.
			if (scan.findWithinHorizon(pPattern, pHorizon) == null)
				throw new Exception();
			
			return scan.match();
   	
		} 
    	catch (IOException e) 
    	{
     		throw new Exception(e);
		}	
    	finally
    	{
    		if (scan != null)
    			scan.close();
    	}
    }
    
	/**
	 * Returns the whole text of /proc/cpuinfo, read in 1024-byte chunks that are also echoed to
	 * standard output. On an I/O error the exception goes to ExHelper and whatever was read so far
	 * is returned, possibly empty.
	 */
	public static String getCpuInfo() 
	{
        String result = "";

        try 
        {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            int count;
            while ((count = in.read(re)) != -1) {
                System.out.println(new String(re, 0, count));
                result = result + new String(re, 0, count);
            }
            in.close();
        } catch (IOException ex)
        {
        	ExHelper.processException(ex);
        }
        

        return result;
    }

	public static String getSystemInfo() 
	{
		String result = "";
		
		result += "Codename: " + android.os.Build.VERSION.CODENAME + "\n";
		result += "Incremental: " + android.os.Build.VERSION.INCREMENTAL + "\n";
		result += "Release: " + android.os.Build.VERSION.RELEASE + "\n";
		result += "SDK: " + android.os.Build.VERSION.SDK_INT + "\n";
		result += "Board: " + android.os.Build.BOARD + "\n";
		result += "Bootloader: " + android.os.Build.BOOTLOADER + "\n";
		result += "Brand: " + android.os.Build.BRAND + "\n";
		result += "Device: " + android.os.Build.DEVICE + "\n";
		result += "Display: " + android.os.Build.DISPLAY + "\n";
		result += "Hardware: " + android.os.Build.HARDWARE + "\n";
		result += "Host: " + android.os.Build.HOST + "\n";
		result += "Id: " + android.os.Build.ID + "\n";
		result += "Manufacturer: " + android.os.Build.MANUFACTURER + "\n";
		result += "Model: " + android.os.Build.MODEL + "\n";
		result += "Product: " + android.os.Build.PRODUCT + "\n";
		result += "Type: " + android.os.Build.TYPE + "\n";
		result += "User: " + android.os.Build.USER;
		
		return result;
	}
	
	/**
	 * Builds RAM total / available / used, then Internal and External total / available, in
	 * megabytes; "used" is the Java heap, not system RAM. Any exception, such as a meminfo
	 * failure, yields an empty string, because result is assigned only after all three lines are
	 * built.
	 */
	public static String getMemoryInfo(Context context) 
	{
		String result = "";
		
		try
		{
			String info = "";
			// MemTotal is in kB, so one division by 1024 gives megabytes: 2048000 kB shows as
			// 2000.00. String.format uses the default locale, so the decimal mark may be a comma.
			info += "RAM: " + String.format("%.2f", getMemoryTotal() / 1024.0f) + " / " + 
					String.format("%.2f", getAvailableMemory(context) / (1024 * 1024)) + " / " + 
					String.format("%.2f Mb", getUsedMemorySize() / (1024 * 1024)) + "\n";
			
			info += "Internal: " + String.format("%.2f", getTotalInternalMemorySize() / (1024 * 1024)) + " / " + 
					String.format("%.2f Mb", getAvailableInternalMemorySize() / (1024 * 1024)) + "\n";
			
			result = info + "External: " + String.format("%.2f", getTotalExternalMemorySize() / (1024 * 1024)) + " / " + 
					String.format("%.2f Mb", getAvailableExternalMemorySize() / (1024 * 1024));
			
		}
		catch (Exception ex){}
				
		return result;
	}
	
    /**
     * Bytes the system reports as available, returned as a float so callers' divisions keep the
     * fraction.
     */
    public static float getAvailableMemory(Context context) 
    {
    	ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);   	
    	activityManager.getMemoryInfo(memInfo);  
    	
        return memInfo.availMem; 	
    }
	
	/**
	* returns used java heap size.
	*/
	public static float getUsedMemorySize(){

	    // -1 is returned if reading the runtime sizes throws.
	    long freeSize = -1L;
	    long totalSize = -1L;
	    float usedSize = -1L;

	    try{
	        Runtime info = Runtime.getRuntime();
	        freeSize = info.freeMemory();
	        totalSize = info.totalMemory();
	        // Heap in use is the allocated heap minus its free part, in bytes.
	        usedSize = totalSize-freeSize;
	    }catch(Exception e){
	    	ExHelper.processException(e);
	    }
	    return usedSize;
	}	
	
	public static boolean externalMemoryAvailable() 
	{
	    return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}	

	/**
	 * Size is block count times block size, multiplied in float so large volumes lose precision
	 * instead of overflowing an int.
	 */
	public static float getAvailableInternalMemorySize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    float blockSize = stat.getBlockSize();
	    float availableBlocks = stat.getAvailableBlocks();
	    return availableBlocks * blockSize;
	}

	public static float getTotalInternalMemorySize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    float blockSize = stat.getBlockSize();
	    float totalBlocks = stat.getBlockCount();
	    return totalBlocks * blockSize;
	}	
	
	/**
	 * Returns 0 when external storage is not mounted, and the same holds for the total below.
	 */
	public static float getAvailableExternalMemorySize() {
		float result = 0;
	    if(externalMemoryAvailable()) {
	        File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getPath());
		    float blockSize = stat.getBlockSize();
		    float availableBlocks = stat.getAvailableBlocks();
	        result += availableBlocks * blockSize;
	    }
	    
	    return result;
	}

	public static float getTotalExternalMemorySize() {
		
	    float result = 0;
	    if(externalMemoryAvailable()) {
	        File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getPath());
		    float blockSize = stat.getBlockSize();
		    float totalBlocks = stat.getBlockCount();
			result += totalBlocks * blockSize;	    	
	    }
	    
	    return result;
	}	
	
    public static String formatSize(float size) 
    {
    	String suffix = null;

        // Each step divides by 1024 once, moving through Kb, Mb and Gb. 1536 gives "1.5Kb",
        // 3221225472 gives "3.0Gb", and 500 stays "500.0" with no suffix.
        if (size >= 1024) {
            suffix = "Kb";
            size /= 1024;
            if (size >= 1024) {
                suffix = "Mb";
                size /= 1024;
            }
            if (size >= 1024) {
                suffix = "Gb";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Float.toString(size));

        // A comma goes every three digits left of the decimal point. Only an integer part of four
        // or more digits gets one, so 1000 bytes gives "1,000.0" and 5000 Gb gives "5,000.0Gb".
        int commaOffset = resultBuffer.indexOf(".") - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    } 	
}
