package com.selreto.buddy.central_management

import com.selreto.buddy.utility.HTTPCommsException
import com.selreto.buddy.utility.HTTPNotFoundException
import com.selreto.buddy.utility.httpGet
import com.selreto.buddy.utility.httpPost
import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

abstract class CMComponent {
    companion object {
        /**
         * Send a GET command to the RWMS
         * @param command: The URL of the RWMS with the GET command
         * @param adapter: A moshi adapter
         * @return T, the Kotlin data class parameterized
         */
        @JvmStatic
        protected suspend fun <T> rwmsGet(command: String, adapter: JsonAdapter<T>): T? {
                val response = try {
                    httpGet(command)
                }catch (exception: HTTPNotFoundException){
                    throw exception
                }
                catch (exception: HTTPCommsException){
                    throw exception
                }
                catch (exception: CancellationException){
                    throw exception
                }
                catch (exception: Exception){
                    exception.printStackTrace()
                    null
                }
            // Only IOException from parsing becomes null; other parse errors propagate.
            return try {
                if(response != null){
                    withContext(Dispatchers.IO) {
                        response.let(adapter::fromJson)
                    }
                } else null
            }catch (exception: IOException){
                exception.printStackTrace()
                null
            }
        }

        /**
         * Send a POST command to the RWMS
         * @param command: The URL of the RWMS REST API
         * @param bodyAdapter: A moshi adapter of T
         * @param body: Kotlin data class parameterized by T
         * @param returnAdapter: A JsonAdapter of a kotlin data class U
         * @return Kotlin data class U
         */
        @JvmStatic
        suspend protected fun <T, U> rwmsPost(
            command: String,
            bodyAdapter: JsonAdapter<T>?,
            body: T,
            returnAdapter: JsonAdapter<U>?
        ): U? {
                val response = try {
                    // A String body is sent as-is, bypassing the adapter. A null bodyAdapter sends
                    // an empty body.
                    val postBody = when(body){
                        is String -> body
                        else -> bodyAdapter?.indent("  ")?.toJson(body) ?: ""
                    }

                    httpPost(command, postBody)
                }catch (exception: HTTPNotFoundException){
                    throw exception
                }
                catch (exception: HTTPCommsException){
                    throw exception
                }
                catch (exception: CancellationException){
                    throw exception
                }
                catch (exception: Exception){
                    exception.printStackTrace()
                    null
                }

            return try {
                // With no returnAdapter, a successful POST still returns null and the response is
                // ignored.
                if(response != null && returnAdapter != null){
                    withContext(Dispatchers.IO) {
                        response.let(returnAdapter::fromJson)
                    }
                } else null
            }catch (exception: IOException){
                exception.printStackTrace()
                null
            }
        }
    }
}
