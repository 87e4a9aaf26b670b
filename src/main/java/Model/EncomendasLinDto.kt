/*
 * Order line shown per row by AdapterNovaEncomenda, with stock and sale price.
 */
package Model

import java.math.BigDecimal

data class EncomendasLinDto (
    var codigoBarras: String,
    var codbarras2: String?,
    var designacao: String,
    var quantidade: Float,
    var stock: Float,
    var stockFixo: Float,
    var precoVenda: BigDecimal
)
