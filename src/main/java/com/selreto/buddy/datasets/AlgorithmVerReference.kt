/*
 * Binds a mutable property reference to one UpgradeInfo instance's AlgorithmVer field.
 */
package com.selreto.buddy.datasets

import kotlin.jvm.internal.MutablePropertyReference0Impl

class AlgorithmVerReference (obj : Any) : MutablePropertyReference0Impl(obj, JsonHelper.UpgradeInfo::class.java, "AlgorithmVer","getAlgorithmVer()I", 0)
{
	override fun get() = (this.receiver as JsonHelper.UpgradeInfo).AlgorithmVer
	/**
	 * Any Number is accepted and truncated by toInt, e.g. 3.9 becomes 3.
	 */
	override fun set(value: Any?)
	{
		(this.receiver as JsonHelper.UpgradeInfo).AlgorithmVer = (value as Number).toInt()
	}
}
