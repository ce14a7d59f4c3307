/*
 * Exposes the CSRVer field of a given UpgradeInfo as a mutable property reference.
 */
package com.selreto.buddy.datasets

import kotlin.jvm.internal.MutablePropertyReference0Impl

class CSRVerReference (obj : Any) : MutablePropertyReference0Impl(obj, JsonHelper.UpgradeInfo::class.java, "CSRVer","getCSRVer()I", 0)
{
	/**
	 * The receiver must be an UpgradeInfo or the cast fails.
	 */
	override fun get() = (this.receiver as JsonHelper.UpgradeInfo).CSRVer
	override fun set(value: Any?)
	{
		(this.receiver as JsonHelper.UpgradeInfo).CSRVer = (value as Number).toInt()
	}
}
