/*
 * Global mutable product-lookup state (scan flag, current product, product, location, barcode and
 * classification lists) next to an empty activity.
 */
package com.example.teste

import Model.ProdutoDto
import androidx.appcompat.app.AppCompatActivity

var aProcessarCB: Boolean = false
lateinit var produto: ProdutoDto
var listaProdutos: MutableList<ProdutoDto> = mutableListOf()
var listaNomesLocalizacoes = mutableListOf<String>()
var listaCodigosBarras = mutableListOf<String>()
var classificacoes = mutableListOf<String>()

class Localizacoes : AppCompatActivity()
