/*
 * Exception with an optional message, separate from HTTPCommsException.
 */
package com.selreto.buddy.utility

class HTTPNotFoundException( detailMessage: String? ): Exception( detailMessage )
