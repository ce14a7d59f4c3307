/*
 * Deletes the per-certificate algorithm and profile JSON files from the app's files directory when
 * invoked.
 */
package com.selreto.buddy.datasets

import com.selreto.roadwarrior.core.RoadWarriorApplication
import java.io.File

internal class DeleteCertDataAction(private val certId: String) : () -> Unit
{
	override fun invoke()
	{
		val context = RoadWarriorApplication.GetApplicationContext();
		try
		{
			File(context.filesDir.toString(), "algorithms_$certId.json").delete();
		} catch (e: Exception) {}
		// Separate try blocks keep one failure from skipping the other delete.
		try
		{
			File(context.filesDir.toString(), "profiles_$certId.json").delete();
		} catch (e: Exception) {}
	}
}
