package ru.sydevex.html

/**
 * What the page sent through a JS query: the query's name and the request string that selects the handler.
 */
class JsQueryRequest(val queryName: String, val request: String)
