package info.galranix.asynk.http.client

import info.galranix.asynk.http.Method

/// request definition ///////////////////////////////////////////////////////

sealed class UrlDefinition<T : HeadersDefinition<T>>(
  internal val method: Method,
  internal val url: String
): HeadersDefinition<T>()
