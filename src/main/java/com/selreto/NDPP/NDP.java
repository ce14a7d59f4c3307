package com.selreto.NDPP;

import java.io.File;
import java.io.IOException;

/**
 * Base for the read and write handles. Each instance owns one native slot, identified by
 * NDP_index, and a work directory named "NDP_" plus that index under the given work path.
 */
public abstract class NDP {
	
	private String NDP_path = null;
	
	/**
	 * A value of -1 marks a handle that never got a slot or has been destroyed. Every public
	 * method checks for a negative index before calling native code.
	 */
	int NDP_index = -1;
	
	/**
	 * A negative index is the native error code from the slot request, so it is mapped to an
	 * exception instead of being stored. For example, index 7 with work path "/tmp" gives "/tmp" +
	 * separator + "NDP_7".
	 */
	protected NDP(String NDP_workPath, int NDP_index) throws NdpException
	{
		if(NDP_index>=0) {
			this.NDP_index = NDP_index;
			NDP_path = NDP_workPath + File.separator + "NDP_" + Integer.toString(this.NDP_index);
			File ndp_dir = new File(NDP_path);
			// Leftovers from an earlier use of the same slot number are removed before the
			// directory is created again.
			deleteRecursive(ndp_dir);
			ndp_dir.mkdirs();
			
			if(jniSetNDPWorkPath(this.NDP_index,NDP_path)!=0) {
				jniDeleteNDP(this.NDP_index);
				throw new NdpException("Workpath error.");
			}
		} else {
			if(NDP_index==NdpValues.NDP_JNI_SLOTS_FULL) throw new NdpSlotException("All NDP slots are currently used. " +
					"Call NDP.destroy() on unused NDP objects.");
			else if(NDP_index==NdpValues.NDP_JNI_CREATE_ERROR) throw new NdpSlotException("NDP object creation error.");
			else throw new NdpException(String.format("Unknown error: 0x%X.", NDP_index));
		}
	}
	
	/**
	 * Clear work path and release the used slot.
	 * This method <b>must</b> be called when you're done with the object.
	 * @throws IOException
	 */
	public void destroy() throws IOException {
		// A second call throws instead of releasing the same slot twice.
		if(NDP_index<0) throw new IOException("NDP already destroyed.");
		NDP.jniDeleteNDP(NDP_index);
		if(NDP_path!=null)deleteRecursive(new File(NDP_path));
		NDP_path=null;
		NDP_index=-1;
	}
	
	/**
	 * Children are deleted before their parent because File.delete fails on a non-empty directory.
	 * Failed deletes are ignored.
	 */
	private static void deleteRecursive(File f) {
		if(!f.exists()) return;
		if (f.isDirectory())
			for (File child : f.listFiles())
				deleteRecursive(child);
		f.delete();
	}
	
	/**
	 * Obtain the last error message from JNI functions that return an error.
	 * @return The latest error message.
	 */
	public String getLastError() {return NDP.jniNdpGetError();}
	
	/**
	 * Set a password on a NDP object.
	 * @param password The password to use.
	 * @throws IOException 
	 */
	public void setPassword(String password) throws IOException {
		if(NDP_index<0) throw new IOException("NDP already destroyed.");
		NDP.jniSetNDPPassword(NDP_index, password);
	}
	
	/**
	 * Check if the NDP object requires a password to be set.
	 * @return <b>true</b> if password required, <b>false</b> otherwise.
	 * @throws IOException 
	 */
	public boolean requiresPassword() throws IOException {
		if(NDP_index<0) throw new IOException("NDP already destroyed.");
		// Only a native result of 1 means a password is required. Any other value reads as false.
		return jniNdpRequiresPassword(NDP_index) == 1;
	}
	
	// JNI declarations
	protected static native int		jniCreateNewNDP();					// Returns an index reference to a new NDP object
	protected static native int		jniLoadNDPFromFile(String path);	// Returns an index reference to a new NDP object
	private static native void		jniDeleteNDP(int index);			// Deletes a NDP object in the NDP library
	private static native int		jniSetNDPWorkPath(int index, String path);
	
	protected static native void	jniSetNDPProductID(int index, int ID);
	protected static native void	jniSetNDPApplicationID(int index, int ID);
	protected static native void	jniSetNDPSignatureType(int index, int type);
	protected static native void	jniSetNDPDataCompressionType(int index, int type);
	protected static native void	jniSetNDPEncryptionType(int index, int type);
	protected static native void	jniSetNDPMetaData(int index, String data, int len);
	protected static native int		jniSetNDPDataFromFile(int index, String path);
	private static native void		jniSetNDPPassword(int index, String password);
	
	private static native int		jniNdpRequiresPassword(int index);
	protected static native int		jniGenerateNDPFile(int index, String path);
	
	protected static native int		jniIsFileAnNDPFile(String path);
	protected static native int		jniIsNDPEncrypted(int index);
	protected static native int		jniVerifyNDP(int index);
	protected static native int		jniGetNDPProductID(int index);
	protected static native int		jniGetNDPAppID(int index);
	
	protected static native String	jniGetNDPMetaData(int index);
	protected static native String	jniGetNDPData(int index);
	
	private static native String	jniNdpGetError();
	
	/**
	 * Loads the native library once, when the class is first used. Every jni method needs it.
	 */
	static
	{
		try
		{
			System.loadLibrary("ndpp");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
