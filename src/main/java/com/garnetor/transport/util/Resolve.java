package com.garnetor.transport.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Resolve {

	private static InetAddress localhost;
	private static InetAddress zerohost;
	
	static {
		// A failed lookup leaves the field null, and isLocal then skips that comparison.
		try {
			localhost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {}
		try {
			zerohost = InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {}
	}

	/** This method takes either a hostname or an IP address and 
	returns true iff the name resolves to a 127.x.x.x address,
	to 0.0.0.0 or to InetAddress.getLocalHost(). */
	public static boolean isLocal(String hostname) {
		try {
			InetAddress[] addresses = InetAddress.getAllByName(hostname);
			for (int i = 0; i < addresses.length; i++) {
				if (isLocal(addresses[i])) {
					return true;
				}
			}

		} catch (UnknownHostException e) {}
		return false;
	}

	/** Returns true iff the address is a 127.x.x.x address,
	0.0.0.0 or InetAddress.getLocalHost(). */
	public static boolean isLocal(InetAddress address) {
		if ((localhost != null) && localhost.equals(address)) {
			return true;
		}
		if ((zerohost != null) && zerohost.equals(address)) {
			return true;
		}
		// Only the first byte is tested, so for IPv6 addresses the 127 check does not match ::1.
		if (address.getAddress()[0] == 127) {
			return true;
		}
		return false;
	}
    

    /**
     * True if the two names share at least one resolved address. Unresolvable names give false,
     * and both names are resolved on every call.
     */
    public static boolean equals(String hostname1, String hostname2) {
        try {
            InetAddress[] addresses1 = InetAddress.getAllByName(hostname1);
            InetAddress[] addresses2 = InetAddress.getAllByName(hostname2);
            for (int i = 0; i < addresses1.length; i++) {
                for (int j = 0; j < addresses2.length; j++) {
                    if (addresses1[i].equals(addresses2[j])) {
                        return true;
                    }
                }
            }

        } catch (UnknownHostException e) {}
        return false;
    }

}
