package com.selreto.NDPP;

/**
 * Thrown by the NDP constructor when the native side reports that every slot is in use or that
 * creation failed.
 */
public class NdpSlotException extends NdpException {
	
	/**
	 * Construct an instance of NdpSlotException with no detail message.
	 */
	NdpSlotException() {super();}
	/**
	 * Construct an instance of NdpSlotException with a detail message.
	 * @param message A detail message.
	 */
	NdpSlotException(String message) {super(message);}
	/**
	 * Construct an instance of NdpSlotException with a cause.
	 * @param cause An arbitrary throwable.
	 */
	NdpSlotException(Throwable cause) {super(cause);}
	/**
	 * Construct an instance of NdpSlotException with a cause and a detail message.
	 * @param message A detail message.
	 * @param cause An arbitrary throwable.
	 */
	NdpSlotException(String message, Throwable cause) {super(message, cause);}
	private static final long serialVersionUID = -6367225218088545955L;
}
