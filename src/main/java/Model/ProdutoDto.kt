/*
 * Product type declared with no properties or members.
 */
package Model

class ProdutoDto
