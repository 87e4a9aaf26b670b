/*
 * Empty activity that sets no layout; the menu's btnArtigosClassificacoes opens it.
 */
package com.example.teste

import androidx.appcompat.app.AppCompatActivity

class Classificacoes : AppCompatActivity()
