package com.example.teste

import Model.ProdutoDto

var aProcessarCB: Boolean = false
lateinit var produto: ProdutoDto
var lista: MutableList<ProdutoDto> = mutableListOf()
var listaNomesLocalizacoes = mutableListOf<String>()
var listaCodigosBarras = mutableListOf<String>()
var classificacoes = mutableListOf<String>()
