/*
 * A package-wide mutable list of order lines, read and changed by the material screen.
 */
package com.example.teste

import Model.EncomendasLinDto

var lista: MutableList<EncomendasLinDto> = mutableListOf()
