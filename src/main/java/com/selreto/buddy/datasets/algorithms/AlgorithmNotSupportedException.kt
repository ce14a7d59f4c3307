/*
 * Exception with no message or cause, so callers can tell this failure apart only by its type.
 */
package com.selreto.buddy.datasets.algorithms

class AlgorithmNotSupportedException : Exception()
