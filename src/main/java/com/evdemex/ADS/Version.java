/*
 * Derives a version string and a change date once, at class load, by stripping keyword markers
 * from two literal strings. Run as a program, it prints a title, the version with a debug suffix,
 * the compatibility level and the date.
 */
package com.evdemex.ADS;

// This class is used to track and report version information
public class Version {
	public static final boolean isDebug = true;
	public static final String  version;
	public static final double jdkCompatibility = 1.4;
	public static final String changeDate;
	
	static{
		String sTemp = "$LastChangedRevision: 379 $";
		// Keeps only the text after the first colon; the next line turns dollar signs into spaces
		// so trim drops the trailing marker, e.g. "$X: 7 $" becomes "7".
		sTemp = sTemp.substring(sTemp.indexOf(":")+1);
		sTemp = sTemp.replace('$',' ').trim();
		version = new StringBuffer("1.0.0_").append(sTemp).toString();
		sTemp = "$LastChangedDate: 2006-07-13 12:19:01 -0700 (Thu, 13 Jul 2006) $";
		sTemp = sTemp.substring(sTemp.indexOf(":")+1);
		sTemp = sTemp.replace('$',' ').trim();
		changeDate = sTemp;
	}

	public static void main(String[] args) {
		String sTemp = "Learning Management System Communicator Object";
		sTemp+= "Copyright Acme Labs 2004-2006";
		System.out.println(sTemp);
		// The DBG suffix is always appended, since isDebug is a constant true.
		sTemp = "Version: " + version + (isDebug?" DBG":"");
		System.out.println(sTemp);
		System.out.println("Compiled for JRE " + jdkCompatibility + " or above");
		sTemp = "Released: " + changeDate;
		System.out.println(sTemp);
	}

}
