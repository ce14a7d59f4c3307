/*
 * Performs one-shot HTTP GET and POST calls with a Ktor CIO client, plus a binary download that
 * stores the body in the app cache directory. httpGet and downloadBinary both go through
 * httpGetResponse, so they share its status handling: 200 is returned, 404 raises
 * HTTPNotFoundException, and any other status raises HTTPCommsException with a localized message.
 */
package com.selreto.buddy.utility

import android.content.Context
import com.selreto.buddy.R
import com.selreto.roadwarrior.core.RoadWarriorApplication
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.utils.IOUtils

/**
 * Each call builds a new CIO client and closes it through use once the request returns. The thrown
 * HTTPNotFoundException message combines the status and the URL.
 */
suspend fun httpGetResponse(urlString: String): HttpResponse {
    // The context is used only to look up the localized failure text for the HTTPCommsException
    // message.
    val ctx: Context = RoadWarriorApplication.GetApplicationContext()

    val response = HttpClient(CIO).use { client ->
        withContext(Dispatchers.IO) {
            client.request {
                url(urlString)
                method = HttpMethod.Get
            }
        }
    }
    if (response.status == HttpStatusCode.OK) {
        return response
    } else if (response.status == HttpStatusCode.NotFound) {
        throw HTTPNotFoundException(response.status.toString() + ": " + urlString)
    } else {
        throw HTTPCommsException(ctx.getString(R.string.applog_manage_failure_response) + " " + response.status.toString())
    }
}

suspend fun httpGet(urlString: String):String {
    // Decodes the body as text on the IO dispatcher. Status exceptions from httpGetResponse
    // propagate unchanged.
    return withContext(Dispatchers.IO) { httpGetResponse(urlString).bodyAsText() }
}

/**
 * Sends jsonBody as application/json. Returns the body text on 200 and null on 204; 404 and other
 * statuses throw as in httpGetResponse.
 */
suspend fun httpPost(urlString: String, jsonBody: String): String? {
    val ctx: Context = RoadWarriorApplication.GetApplicationContext()

    val response = HttpClient(CIO).use { client ->
        withContext(Dispatchers.IO) {
            client.request {
                url(urlString)
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(jsonBody)
            }
        }
    }
    if (response.status == HttpStatusCode.OK) {
        return response.bodyAsText()
    } else if (response.status == HttpStatusCode.NoContent) {
        return null
    } else if (response.status == HttpStatusCode.NotFound) {
        throw HTTPNotFoundException(response.status.toString() + ": " + urlString)
    } else {
        throw HTTPCommsException(ctx.getString(R.string.applog_manage_failure_response) + " " + response.status.toString())
    }
}

suspend fun downloadBinary(urlString: String, filename:String):File? {
    val ctx: Context = RoadWarriorApplication.GetApplicationContext()
    var ret:File? = null

    var byteArray: ByteArray? = null
    // Status exceptions and cancellation are rethrown to the caller. Any other exception is
    // printed and leaves byteArray null, so the function returns null.
    try {
        byteArray = withContext(Dispatchers.IO) {httpGetResponse(urlString).readBytes()}
    } catch (httpNFE: HTTPNotFoundException) {
        throw httpNFE
    } catch (httpCE:HTTPCommsException) {
        throw httpCE
    } catch (e:CancellationException) {
        // Without this rethrow, the generic catch below would swallow cancellation and the
        // coroutine would keep running.
        throw e
    } catch (e:Exception) {
        e.printStackTrace()
    }
    if (byteArray != null) {
        // FileOutputStream overwrites any existing cache file with the same name.
        val outFile = File(ctx.cacheDir, filename)
        try {

            ByteArrayInputStream(byteArray).use { inputStream ->
                FileOutputStream(outFile).use { outputStream ->
                    IOUtils.copy(inputStream, outputStream)
                }
            }
            // ret is set only after both streams close without an IOException. After a failed
            // write it stays null, even if a partial file remains.
            ret = outFile
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return ret
}
