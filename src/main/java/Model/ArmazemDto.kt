/*
 * Warehouse entry that Settings parses from the server's JSON list.
 */
package Model

data class ArmazemDto (
    var codigo: Int,
    var nome: String,
    var abreviatura: String
)
