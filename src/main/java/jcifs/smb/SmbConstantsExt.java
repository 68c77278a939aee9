/*
 * Reads SMB client settings from the jcifs Config and lets a caller toggle extended security at
 * run time. The flags2 value comes from its property if set, otherwise it is built from the
 * extended-security setting and the SmbConstants switches. Each getter reads Config again on every
 * call, so a change made by changeExtSecurity shows up in later calls.
 */
package jcifs.smb;

import java.util.ListIterator;

import jcifs.Config;

public class SmbConstantsExt {

	static int getFlags2() {
		return Config.getInt("jcifs.smb.client.flags2", getDefaultFlags2());
	}

	/**
	 * For example, with extended security off and every SmbConstants switch false, only the
	 * long-filename and extended-attribute bits are set.
	 */
	static int getDefaultFlags2() {
		return (getUseExtSecurity()?SmbConstants.FLAGS2_EXTENDED_SECURITY_NEGOTIATION:0) | 
				(SmbConstants.FLAGS2_LONG_FILENAMES|SmbConstants.FLAGS2_EXTENDED_ATTRIBUTES|(SmbConstants.USE_NTSTATUS?SmbConstants.FLAGS2_STATUS32:0) | (SmbConstants.SIGNPREF?SmbConstants.FLAGS2_SECURITY_SIGNATURES:0)) | 
				(SmbConstants.USE_UNICODE?SmbConstants.FLAGS2_UNICODE:0);
	}

	private static boolean getUseExtSecurity() {
		return Config.getBoolean( "jcifs.smb.client.useExtendedSecurity", true );
	}

	/**
	 * Flips extended security. Turning it off forces lmCompatibility to 0, and turning it on
	 * puts back jcifs' default of 3. It then removes cached connections to hostName from the shared list.
	 */
	public static void changeExtSecurity(String hostName) {
		boolean useExtendedSecurity = getUseExtSecurity();

		Config.setProperty("jcifs.smb.client.useExtendedSecurity", useExtendedSecurity ? "false" : "true");

		// useExtendedSecurity holds the value from before the toggle, so true here means extended
		// security has just been turned off.
		if(useExtendedSecurity) {
			Config.setProperty("jcifs.smb.lmCompatibility", "0");
		} else {
			Config.setProperty("jcifs.smb.lmCompatibility", "3"); // jcifs' Config has no removeProperty
		}

		// The list is changed only through the iterator while its lock is held. Removing through
		// the iterator, rather than the list, avoids a ConcurrentModificationException during the
		// loop.
		synchronized(SmbConstants.CONNECTIONS ) {
			ListIterator iter = SmbConstants.CONNECTIONS.listIterator();
			while( iter.hasNext() ) {
				SmbTransport conn = (SmbTransport)iter.next(); 
				if(matches(conn, hostName)) {
					iter.remove();
				}
			}
		}
	}

	public static int getLmCompatibility() {
		return Config.getInt("jcifs.smb.lmCompatibility", 3);
	}

	/**
	 * Reads the same property as getLmCompatibility but falls back to 0 instead of 3 when it is
	 * unset.
	 */
	public static int getLmCompatibility0() {
		return Config.getInt("jcifs.smb.lmCompatibility", 0);
	}

	/**
	 * A transport matches when hostName equals its tconHostName, or its address's host name or
	 * textual address. A null hostName matches nothing.
	 */
	private static boolean matches(SmbTransport conn, String hostName) {
		boolean result = false;
		   if( hostName != null ) {
		       if( hostName.equals( conn.tconHostName )) {
		           result = true;
		       } else if( conn.address != null && 
		                       (hostName.equals( conn.address.getHostName() ) ||
		                        hostName.equals( conn.address.getHostAddress() )) ) {
		           result = true;
		       }
		   }
		   return result;
	}
}
