package app.util;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SocketAddressFactory {
	
	public static InetSocketAddress createSocketAddress(InetAddress address, int port){
		// fill in a host name when the address has none cached
		try{
			// Any reflection failure is swallowed, so the address is still returned, just without
			// a host name set here.
			Field field = InetAddress.class.getDeclaredField("hostName"); //$NON-NLS-1$
			field.setAccessible(true);
			Object value = field.get(address);
			if(value == null){
				field.set(address, "<placeholder>"); //$NON-NLS-1$
			}
		}catch(Exception e){
			
		}
	
		return new InetSocketAddress(address, port);
		
	}
}
