/*
 * Holds the activity_cria_encomenda views, each found once from the root. inflate builds that root
 * with no parent, so it shows only after the caller sets it as the content view.
 */
package com.example.teste.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.teste.R

// Como o view binding a faria de activity_cria_encomenda
class ActivityCriaEncomendaBinding(val root: View) {
    /**
     * Each !! turns a missing id into a failure as soon as the binding is built.
     */
    val txtCodigoBarras: EditText = root.findViewById(R.id.txtCodigoBarras)!!
    val armazem: TextView = root.findViewById(R.id.armazem)!!
    val txtCodBarras: TextView = root.findViewById(R.id.txtCodBarras)!!
    val txtArtigos: TextView = root.findViewById(R.id.txtArtigos)!!
    val btnTerminar: Button = root.findViewById(R.id.btnTerminar)!!
    val btnEliminar: Button = root.findViewById(R.id.btnEliminar)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityCriaEncomendaBinding(inflater.inflate(R.layout.activity_cria_encomenda, null))
    }
}
