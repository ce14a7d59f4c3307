/*
 * Reads and writes CACertificateVer on the UpgradeInfo passed as receiver, through Kotlin's
 * property-reference interface.
 */
package com.selreto.buddy.datasets

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * The signature string names the JVM getter returning int.
 */
class CACertificateVerReference (obj : Any) : MutablePropertyReference0Impl(obj, JsonHelper.UpgradeInfo::class.java, "CACertificateVer","getCACertificateVer()I", 0)
{
	override fun get() = (this.receiver as JsonHelper.UpgradeInfo).CACertificateVer
	override fun set(value: Any?)
	{
		(this.receiver as JsonHelper.UpgradeInfo).CACertificateVer = (value as Number).toInt()
	}
}
