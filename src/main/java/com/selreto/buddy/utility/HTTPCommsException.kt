package com.selreto.buddy.utility

/**
 * This exception will be raised if an HTTP error occurs.
 * @param detailMessage string describing the error that occurred
 */
class HTTPCommsException(detailMessage: String?) : Exception(detailMessage)
