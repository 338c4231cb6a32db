/*
 * HTTP methods whose names are written verbatim into the request line.
 */
package info.galranix.asynk.http

enum class Method { POST, PUT, PATCH }
