/*
 * Empty activity that sets no layout; the menu's btnEncomendasArmazem opens it.
 */
package com.example.teste

import androidx.appcompat.app.AppCompatActivity

class ListaArmazens : AppCompatActivity()
