/*
 * Error with a readable message and HTTP status, 0 when unreachable.
 */
package ro.prirotra.dept

class ApiException(message: String, val code: Int) : Exception(message)
