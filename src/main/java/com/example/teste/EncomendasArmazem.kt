/*
 * Top-level mutable state shared across screens: a media player, a quantity, and lists of
 * warehouses, clients and movements.
 */
package com.example.teste

import Model.MovimentosDto
import android.media.MediaPlayer

var mMediaPlayer: MediaPlayer? = null
var quantidade: Float = 0.0f
var listaArmazens = mutableListOf<String>()
var clientes = mutableListOf<String>()
var listaMovimentos = mutableListOf<MovimentosDto>()

/**
 * True only for text that parses as an Int, so "12.5" and "" both give false.
 */
fun isNumber(s: String): Boolean {
    return try {
        s.toInt()
        true
    } catch (e: NumberFormatException) {
        false
    }
}
