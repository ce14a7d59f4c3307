/*
 * Wraps one UpgradeInfo's EECertificateVer as a bound, writable property reference.
 */
package com.selreto.buddy.datasets

import kotlin.jvm.internal.MutablePropertyReference0Impl

class EECertificateVerReference (obj : Any) : MutablePropertyReference0Impl(obj, JsonHelper.UpgradeInfo::class.java, "EECertificateVer","getEECertificateVer()I", 0)
{
	override fun get() = (this.receiver as JsonHelper.UpgradeInfo).EECertificateVer
	/**
	 * Non-Number values throw ClassCastException; Long values wrap when narrowed by toInt.
	 */
	override fun set(value: Any?)
	{
		(this.receiver as JsonHelper.UpgradeInfo).EECertificateVer = (value as Number).toInt()
	}
}
