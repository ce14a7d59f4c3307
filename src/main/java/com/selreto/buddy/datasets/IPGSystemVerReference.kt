/*
 * Gives get and set access to IPGSystemVer on one UpgradeInfo instance through a property
 * reference.
 */
package com.selreto.buddy.datasets

import kotlin.jvm.internal.MutablePropertyReference0Impl

class IPGSystemVerReference (obj : Any) : MutablePropertyReference0Impl(obj, JsonHelper.UpgradeInfo::class.java, "IPGSystemVer","getIPGSystemVer()I", 0)
{
	/**
	 * Reads the field live on each call.
	 */
	override fun get() = (this.receiver as JsonHelper.UpgradeInfo).IPGSystemVer
	override fun set(value: Any?)
	{
		(this.receiver as JsonHelper.UpgradeInfo).IPGSystemVer = (value as Number).toInt()
	}
}
