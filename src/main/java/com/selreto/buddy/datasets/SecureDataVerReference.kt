/*
 * Mutable property reference tied to one UpgradeInfo, forwarding get and set to its SecureDataVer
 * field.
 */
package com.selreto.buddy.datasets

import kotlin.jvm.internal.MutablePropertyReference0Impl

class SecureDataVerReference (obj : Any) : MutablePropertyReference0Impl(obj, JsonHelper.UpgradeInfo::class.java, "SecureDataVer","getSecureDataVer()I", 0)
{
	/**
	 * The cast fails if the receiver is not an UpgradeInfo.
	 */
	override fun get() = (this.receiver as JsonHelper.UpgradeInfo).SecureDataVer
	override fun set(value: Any?)
	{
		(this.receiver as JsonHelper.UpgradeInfo).SecureDataVer = (value as Number).toInt()
	}
}
