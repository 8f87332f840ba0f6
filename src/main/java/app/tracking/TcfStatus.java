/*
 * Outcome of reading TCF consent data, passed along when event payloads are built.
 */
package app.tracking;

enum TcfStatus {

    SUCCESS,
    INVALID_PRECONDITION_DATA,
    INVALID_PROCESSING_DATA
}
