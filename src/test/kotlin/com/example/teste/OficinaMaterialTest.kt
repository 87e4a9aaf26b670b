package com.example.teste

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class OficinaMaterialTest : TesteBase() {

    @Test
    fun abreComAsVistasDoLayout() {
        val atividade = Robolectric.buildActivity(OficinaMaterialActivity::class.java).setup().get()
        assertNotNull(atividade.txtDocumento)
        assertNotNull(atividade.findViewById<RecyclerView>(R.id.listaMateriais).layoutManager)
    }
}
