/*
 * Declares a parameterless Exception subclass that carries no extra state.
 */
package com.selreto.buddy.datasets.algorithms

class AlgorithmDuplicateException : Exception()
