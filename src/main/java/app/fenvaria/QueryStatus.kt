/*
 * Four states of a query: in progress, succeeded, failed, or hidden.
 */
package app.fenvaria

enum class QueryStatus {
    QUERYING,

    SUCCESS,

    FAILED,

    HIDE,
}
