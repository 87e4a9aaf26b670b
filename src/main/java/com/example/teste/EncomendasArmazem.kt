package com.example.teste

import android.media.MediaPlayer

var mMediaPlayer: MediaPlayer? = null
var quantidade: Float = 0.0f
var listaArmazens = mutableListOf<String>()

fun isNumber(s: String): Boolean {
    return try {
        s.toInt()
        true
    } catch (e: NumberFormatException) {
        false
    }
}
