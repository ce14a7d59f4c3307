package com.selreto.NDPP;

import java.io.File;

/**
 * Handle to a NDP object for building and writing a NDP file.
 *
 */
public class NdpOut extends NDP {
	/**
	 * Create a new NDP file handle.
	 * 
	 * @param workPath The path where NDP creates and stores temporary build files.
	 * @throws NdpException If unable to prepare the NDP handle.
	 */
	public NdpOut(String workPath) throws NdpException {
		// The native object is created before the base constructor. That constructor maps a
		// negative result to an exception and prepares the work directory.
		super(workPath, jniCreateNewNDP());
	}
	/**
	 * Set the Product ID of the NDP.
	 * @param ID One of the PRODID_ constants in {@link NdpValues}.
	 * @throws NdpException
	 */
	public void setProductID(int ID) throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// The ID is passed through unchecked. Values outside the NdpValues constants are not
		// rejected here.
		jniSetNDPProductID(NDP_index,ID);
	}
	/**
	 * Set the Application ID of the NDP.
	 * @param ID One of the Type_ constants in {@link NdpValues}.
	 * @throws NdpException
	 */
	public void setApplicationID(int ID) throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		jniSetNDPApplicationID(NDP_index,ID);
	}
	/**
	 * Set the signature type of the NDP payload.
	 * @param type One of {@link NdpValues.SignatureType}.
	 * @throws NdpException
	 */
	public void setSignatureType(NdpValues.SignatureType type) throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// The enum ordinal is what the native side receives. Reordering or inserting constants in
		// NdpValues changes the value sent.
		jniSetNDPSignatureType(NDP_index,type.ordinal());
	}
	/**
	 * Set the compression used on the NDP payload data when the NDP file
	 * is generated.
	 * @param type One of {@link NdpValues.DataCompressionType}.
	 * @throws NdpException
	 */
	public void setDataCompressionType(NdpValues.DataCompressionType type) throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// Sent by ordinal, the same as the signature type.
		jniSetNDPDataCompressionType(NDP_index,type.ordinal());
	}
	/**
	 * Set the encryption type of the NDP payload.
	 * @param type One of {@link NdpValues.EncryptionType}.
	 * @throws NdpException
	 */
	public void setEncryptionType(NdpValues.EncryptionType type) throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// Sent by ordinal, the same as the signature type.
		jniSetNDPEncryptionType(NDP_index,type.ordinal());
	}
	
	/**
	 * Sets the metadata used for the NDP file.
	 * 
	 * @param data The data to save to the metadata area of the created NDP.
	 * @throws NdpException
	 */
	public void setMetaData(String data) throws NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// The length is the Java char count from data.length(). A null data throws
		// NullPointerException before the native call.
		jniSetNDPMetaData(NDP_index,data,data.length());
	}
	
	/**
	 * Set the payload from a file for the NDP object.
	 * @param in The File to use as payload.
	 * @throws NdpIOException
	 * @throws NdpException If unable to set the NDP as payload status
	 */
	public void setDataFromFile(File in) throws NdpIOException, NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// Any nonzero native result is reported as a missing file, whatever the actual cause.
		if(jniSetNDPDataFromFile(NDP_index, in.getAbsolutePath())!=0) {
			throw new NdpIOException("Data file not found.");
		}
	}
	
	/**
	 * Generate the NDP file.
	 * @param out Write generated NDP file to this file.
	 * @throws NdpIOException
	 * @throws NdpException
	 */
	public void generateFile(File out) throws NdpIOException, NdpException {
		if(NDP_index<0) throw new NdpException("NDP already destroyed.");
		// Zero means the file was written. Any other result throws.
		if(jniGenerateNDPFile(NDP_index,out.getAbsolutePath())!=0) {
			throw new NdpIOException("File generation error.");
		}
	}
}
