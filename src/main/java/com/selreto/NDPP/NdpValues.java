package com.selreto.NDPP;

/**
 * A wrapper for NDP specific enums and constants.
 *
 */
public class NdpValues {
	/**
	 * Intended for Keystone NDPs.
	 */
	public static final int PRODID_KEYSTONE = 4;
	/**
	 * Intended for IPGranite NDPs.
	 */
	public static final int PRODID_IPGRANITE = 1;
	/**
	 * Intended for QMUNICATE NDPs.
	 */
	public static final int PRODID_QMUNICATE = 3;
	/**
	 * Intended for QNECT NDPs.
	 */
	public static final int PRODID_QNECT = 2;
	/**
	 * Undefined product.
	 */
	public static final int PRODID_UNDEFINED = 0;
	/**
	 * Center backup.
	 */
	public static final int Type_CenterBackup = 1;
	/**
	 * CDF file.
	 */
	public static final int Type_CDF = 2;
	/**
	 * Audit trail.
	 */
	public static final int Type_AuditTrail = 3;
	/**
	 * Custom algorithm.
	 */
	public static final int Type_CustomAlg = 4;
	/**
	 * Custom algorithm for Windows buddy.
	 */
	public static final int Type_WinBuddyCustomAlg = 5;
	/**
	 * Custom algorithm for Android buddy.
	 */
	public static final int Type_AndroidBuddyCustomAlg = 6;
	/**
	 * Software upgrade file to Edge.
	 */
	public static final int Type_EdgeSoftwareUpgrade = 7;
	/**
	 * Software upgrade file to Center.
	 */
	public static final int Type_CenterSoftwareUpgrade = 8;
	/**
	 * Archive.
	 */
	public static final int Type_CenterArchive = 9;
	/**
	 * Software upgrade file to DS10.
	 */
	public static final int Type_DS10SoftwareUpgrade = 10;
	/**
	 * DS10 backup.
	 */
	public static final int Type_DS10Backup = 11;
	/**
	 * Edge configuration.
	 */
	public static final int Type_EdgeConfiguration = 12;
	/**
	 * ESupport information package.
	 */
	public static final int Type_ESupportInformationPackage = 13;
	/**
	 * KeyStone backup.
	 */
	public static final int Type_KeyStone_Backup = 14;
	/**
	 * KeyStone key package.
	 */
	public static final int Type_KeyStone_KeyPackage = 15;
	/**
	 * DS10 key package.
	 */
	public static final int Type_DS10KeyPackage = 16;
	/**
	 * Undefined application type.
	 */
	public static final int Type_Undefined = 0;
	/**
	 * Defines the user selectable signature methods.
	 */
	public enum SignatureType	{ NONE, HASH_SHA256, HASH_SHA384,	
								  /**
								   * All three enums reach the native library by ordinal: NONE 0,
								   * HASH_SHA256 1, HASH_SHA384 2, HASH_SHA512 3, SIGN 4. Likewise
								   * compression NONE 0 and XZ 1, and encryption NONE 0 and NCRYPT
								   * 1. Reordering or inserting constants changes the numbers sent,
								   * so new ones belong at the end. The slot error codes -1 and -2
								   * below are the only negatives the NDP constructor names. It
								   * reports any other negative as unknown.
								   */
								  HASH_SHA512, SIGN };
	/**
	 * Defines how the data should be compressed when the NDP file
	 * is generated.
	 */
	public enum DataCompressionType	{ NONE,XZ };
	/**
	 * Defines how the data should be encrypted.
	 */
	public enum EncryptionType	{ NONE, NCRYPT };
	/**
	 * Returned by JNI when no more slots are available.
	 */
	public static final int NDP_JNI_SLOTS_FULL = -1;
	/**
	 * Returned by JNI when unable to create a NDP instance.
	 */
	public static final int NDP_JNI_CREATE_ERROR = -2;
	/**
	 * The number of slots for NDP instances.
	 */
	public static final int NDP_JNI_SLOTS = 100;
}
