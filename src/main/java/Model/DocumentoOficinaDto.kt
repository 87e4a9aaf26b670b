/*
 * Gson model of a workshop document, mapping JSON keys such as "teDocumento_Tipo" and "dhData" to
 * type, number, registration, date, client and employee.
 */
package Model

import com.google.gson.annotations.SerializedName

data class DocumentoOficinaDto (
    @SerializedName("teDocumento_Tipo")
    var tipo: String,
    @SerializedName("inDocumento_Numero")
    var numero: Int,
    @SerializedName("matricula")
    var matricula: String,
    @SerializedName("dhData")
    var data: String,
    @SerializedName("teCliente")
    var cliente: String,
    @SerializedName("inFuncionario")
    var funcionario: Int
)
