/*
 * Bound property reference letting callers read and assign ProfileVer on a specific UpgradeInfo.
 */
package com.selreto.buddy.datasets

import kotlin.jvm.internal.MutablePropertyReference0Impl

class ProfileVerReference (obj : Any) : MutablePropertyReference0Impl(obj, JsonHelper.UpgradeInfo::class.java, "ProfileVer","getProfileVer()I", 0)
{
	override fun get() = (this.receiver as JsonHelper.UpgradeInfo).ProfileVer
	/**
	 * Writes straight into the receiver's field; the value must be a Number.
	 */
	override fun set(value: Any?)
	{
		(this.receiver as JsonHelper.UpgradeInfo).ProfileVer = (value as Number).toInt()
	}
}
