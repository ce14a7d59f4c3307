package com.selreto.NDPP;

import java.io.File;

/**
 * Handle to NDP file for reading.
 *
 */
public class NdpIn extends NDP {
	
	/**
	 * Check whether or not a file is a NDP file or not.
	 * Does not verify the NDP file, just check whether the
	 * file seems to be a NDP file or not.
	 * @param file The file to check.
	 * @return <b>true</b> if file is a NDP file, <b>false</b> otherwise.
	 * @throws NdpIOException If unable to get a definitive answer.
	 */
	public static boolean isNdpFile(File file) throws NdpIOException {
		// The native check returns 1 for an NDP file, 0 for any other file, and a negative value
		// when it cannot decide. Only the negative case throws.
		int result = jniIsFileAnNDPFile(file.getAbsolutePath());
		if(result<0) throw new NdpIOException("NDP library could not analyse the file.");
		return result == 1;
	}
	
	/**
	 * Create a new handle for reading a NDP file.
	 * 
	 * @param workPath The path for the NDP library to store data.
	 * @param in The file to create a handle to.
	 * @throws NdpException If unable to create handle for NDP file/object.
	 */
	public NdpIn(String workPath, File in) throws NdpException {
		// The native load runs before the base constructor. A failed load therefore arrives there
		// as a negative index and becomes a slot or generic exception.
		super(workPath,jniLoadNDPFromFile(in.getAbsolutePath()));
	}
	/**
	 * Check if the NDP file is encrypted.
	 * @return <b>true</b> if the file is encrypted, <b>false</b> otherwise.
	 * @throws NdpException If unable to get the encryption status.
	 */
	public boolean isEncrypted() throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// Any value other than 1, including a native error code, reads as not encrypted.
		return jniIsNDPEncrypted(NDP_index)==1;
	}
	/**
	 * Verify the NDP file.
	 * 
	 * @return <b>true</b> if verification was a success, <b>false</b> otherwise
	 * @throws NdpVerifyException If the verification could not be performed.
	 * @throws NdpException If unable to get the verification status.
	 */
	public boolean verify() throws NdpVerifyException, NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// A result of 1 means verified and 0 means verification failed, which returns false. A
		// negative result means the check could not run, so it throws.
		int result = jniVerifyNDP(NDP_index);
		if(result<0) throw new NdpVerifyException("NDP verification failed.");
		return result==1;
	}
	/**
	 * Get the Product ID of the NDP file.
	 * @return The Product ID.
	 * @throws NdpException
	 */
	public int getProductID() throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// The native value is returned unchecked.
		return jniGetNDPProductID(NDP_index);
	}
	
	/**
	 * Get the Application ID of the NDP file.
	 * @return The Application ID.
	 * @throws NdpException
	 */
	public int getApplicationID() throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		return jniGetNDPAppID(NDP_index);
	}
	
	
	/**
	 * Get the metadata from the NDP file.
	 * @return The metadata.
	 */
	public String getMetaData() throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		return jniGetNDPMetaData(NDP_index);
	}
	/**
	 * Get and extract the NDP payload as a file.
	 * @return The extracted payload.
	 * @throws NdpIOException If unable to extract payload.
	 * @throws NdpException If unable get payload status
	 */
	public File getData() throws NdpIOException, NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		String path = jniGetNDPData(NDP_index);
		// The native side returns the path of the extracted payload, or null when extraction
		// fails.
		if(path!=null) return new File(path);
		else throw new NdpIOException("Failed to extract data file.");
	}
}
