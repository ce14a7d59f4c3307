/*
 * Removes the unsuffixed algorithms, profiles and certificates JSON files from the app files
 * directory, ignoring errors.
 */
package com.selreto.buddy.datasets

import com.selreto.roadwarrior.core.RoadWarriorApplication
import java.io.File

internal object UpgradeCleanupAction : () -> Unit
{
	override fun invoke()
	{
		val context = RoadWarriorApplication.GetApplicationContext();
		// these are the old filenames
		try
		{
			File(context.filesDir.toString(), "algorithms.json").delete();
		} catch (e: Exception) {}
		// Per-file try blocks keep one throw from skipping later deletes.
		try
		{
			File(context.filesDir.toString(), "profiles.json").delete();
		} catch (e: Exception) {}
		try
		{
			File(context.filesDir.toString(), "certificates.json").delete();
		} catch (e: Exception) {}
	}
}
