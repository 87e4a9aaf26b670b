/*
 * Empty activity that sets no layout; btnListaEnc, btnListaEncForn and btnConferirMA all open it.
 */
package com.example.teste

import androidx.appcompat.app.AppCompatActivity

class ListaEncomendas : AppCompatActivity()
