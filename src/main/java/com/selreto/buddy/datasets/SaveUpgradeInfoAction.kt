/*
 * Persists JsonHelper.saved_versions as two-space-indented JSON in buddy.json under the app files
 * directory.
 */
package com.selreto.buddy.datasets

import com.selreto.roadwarrior.core.RoadWarriorApplication
import com.squareup.moshi.Moshi
import java.io.File

internal object SaveUpgradeInfoAction : () -> Unit
{
	override fun invoke()
	{
		val context = RoadWarriorApplication.GetApplicationContext();
		// A fresh Moshi instance is built on every invocation.
		val moshi = Moshi.Builder().build()
		val jsonAdapter = moshi.adapter(JsonHelper.UpgradeInfo::class.java)
		// Serialize the data class to JSON string
		val currentJsonString = jsonAdapter.indent("  ").toJson(JsonHelper.saved_versions)
		// writeText replaces any earlier buddy.json content rather than appending.
		File(context.filesDir.toString(), "buddy.json").writeText(currentJsonString);
	}
}
