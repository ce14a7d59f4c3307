package com.selreto.NDPP;

/**
 * A NDP verify exception.
 *
 */
public class NdpVerifyException extends NdpException {
	/**
	 * Construct an instance of NdpVerifyException with no detail message.
	 */
	NdpVerifyException() {super();}
	/**
	 * Construct an instance of NdpVerifyException with a detail message.
	 * @param message A detail message.
	 */
	NdpVerifyException(String message) {super(message);}
	/**
	 * Construct an instance of NdpVerifyException with a cause.
	 * @param cause An arbitrary throwable.
	 */
	NdpVerifyException(Throwable cause) {super(cause);}
	/**
	 * Construct an instance of NdpVerifyException with a cause and a detail message.
	 * @param message A detail message.
	 * @param cause An arbitrary throwable.
	 */
	NdpVerifyException(String message, Throwable cause) {super(message, cause);}

	/**
	 * Kept fixed so serialized instances still deserialize after the class changes. Changing it
	 * breaks reading verify exceptions serialized earlier.
	 */
	private static final long serialVersionUID = -2932539686609856507L;
}
