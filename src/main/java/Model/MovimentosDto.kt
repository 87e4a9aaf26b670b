/*
 * Pending movement from the server: line barcode and whole quantity.
 */
package Model

data class MovimentosDto (
    var linha: String,
    var quantidade: Int
)
