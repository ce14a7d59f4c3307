package com.selreto.NDPP;

import java.io.IOException;

/**
 * A NDP related exception.
 *
 */
public class NdpException extends IOException {
	
	/**
	 * Construct an instance of NdpException with no detail message.
	 */
	NdpException() {super();}
	/**
	 * Construct an instance of NdpException with a detail message.
	 * @param message A detail message.
	 */
	NdpException(String message) {super(message);}
	/**
	 * Construct an instance of NdpException with a cause.
	 * @param cause An arbitrary throwable.
	 */
	NdpException(Throwable cause) {super(cause);}
	/**
	 * Construct an instance of NdpException with a cause and a detail message.
	 * @param message A detail message.
	 * @param cause An arbitrary throwable.
	 */
	NdpException(String message, Throwable cause) {super(message, cause);}
	/**
	 * Kept fixed so serialized instances still deserialize after the class changes. Changing it
	 * breaks reading forms serialized earlier.
	 */
	private static final long serialVersionUID = 9048362399239934745L;
}
