/*
 * Plain request body that pairs a document type and number with an operator and its order lines.
 */
package Model

class OficinaMaterialRequest (
    var tipo: String,
    var numero: Int,
    var operador: String,
    var linhas: List<EncomendasLinDto>
)
