package com.selreto.NDPP;

/**
 * A NDP read/write -related exception.
 *
 */
public class NdpIOException extends NdpException {
	/**
	 * Construct an instance of NdpIOException with no detail message.
	 */
	NdpIOException() {super();}
	/**
	 * Construct an instance of NdpIOException with a detail message.
	 * @param message A detail message.
	 */
	NdpIOException(String message) {super(message);}
	/**
	 * Construct an instance of NdpIOException with a cause.
	 * @param cause An arbitrary throwable.
	 */
	NdpIOException(Throwable cause) {super(cause);}
	/**
	 * Construct an instance of NdpIOException with a cause and a detail message.
	 * @param message A detail message.
	 * @param cause An arbitrary throwable.
	 */
	NdpIOException(String message, Throwable cause) {super(message, cause);}
	/**
	 * Kept fixed so serialized instances still deserialize after the class changes. Changing it
	 * breaks reading forms serialized earlier.
	 */
	private static final long serialVersionUID = 1936977605485554067L;
}
