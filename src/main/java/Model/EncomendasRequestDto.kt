/*
 * Mutable order request: header fields are nullable strings that start as null, and the order
 * lines start as an empty list.
 */
package Model

class EncomendasRequestDto {
    var ArmazemFilial: String? = null
    var Tipo: String? = null
    var Armazem: String? = null
    var Cliente: String? = null
    var Operador: String? = null
    var Info: String? = null
    var Carga: String? = null
    var Descarga: String? = null
    var Expedicao: String? = null
    var DataExpedicao: String? = null
    var Requisicao: String? = null
    var EncomendaLinhas: List<EncomendasLinDto> = listOf()
}
