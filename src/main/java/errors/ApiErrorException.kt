package errors

/**
 * A web service call that failed with an HTTP error; reported to crash reporting with the server's message.
 */
class ApiErrorException(message: String?) : Exception(message)
