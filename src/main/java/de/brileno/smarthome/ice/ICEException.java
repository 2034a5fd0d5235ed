package de.brileno.smarthome.ice;

/**
 * Unchecked, so callers need no throws clause or catch block.
 */
public class ICEException extends RuntimeException 
{
	private static final long serialVersionUID = 608825076887751214L;
	
	/**
	 * Constructs a new {@code ICEException} that includes the current stack trace.
	 *
	 * @param message the detail message.
	 */
	public ICEException(String message)
	{
		super(message);
	}
}
