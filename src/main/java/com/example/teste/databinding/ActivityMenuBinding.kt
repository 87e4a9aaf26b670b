/*
 * Holds the activity_menu views, the operator label and the menu's buttons, each found once from
 * the root with !!, so a layout missing any of these ids fails when the binding is built. inflate
 * creates the root with no parent, so it appears only after the caller sets it as the content
 * view.
 */
package com.example.teste.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.teste.R

// Como o view binding a faria de activity_menu
class ActivityMenuBinding(val root: View) {
    /**
     * Shows the operator's name and, once a warehouse is chosen, that warehouse's abbreviation.
     */
    val operador: TextView = root.findViewById(R.id.operador)!!
    val btnCriaEncomenda: Button = root.findViewById(R.id.btnCriaEncomenda)!!
    val btnDefinicoes: Button = root.findViewById(R.id.btnDefinicoes)!!
    val btnInventario: Button = root.findViewById(R.id.btnInventario)!!
    val btnArtigosClassificacoes: Button = root.findViewById(R.id.btnArtigosClassificacoes)!!
    val btnArtigos: Button = root.findViewById(R.id.btnArtigos)!!
    val btnEtiquetas: Button = root.findViewById(R.id.btnEtiquetas)!!
    val btnListaEnc: Button = root.findViewById(R.id.btnListaEnc)!!
    val btnListaFatura: Button = root.findViewById(R.id.btnListaFatura)!!
    val btnListaEncForn: Button = root.findViewById(R.id.btnListaEncForn)!!
    val btnEncomendasArmazem: Button = root.findViewById(R.id.btnEncomendasArmazem)!!
    val btnArrumos: Button = root.findViewById(R.id.btnArrumos)!!
    val btnConferirMA: Button = root.findViewById(R.id.btnConferirMA)!!
    val btnOficina: Button = root.findViewById(R.id.btnOficina)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMenuBinding(inflater.inflate(R.layout.activity_menu, null))
    }
}
