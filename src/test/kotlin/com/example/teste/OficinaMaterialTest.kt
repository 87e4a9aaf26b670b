/*
 * Robolectric tests of OficinaMaterialActivity: a document is loaded by number or by txtMatricula
 * text, barcodes are read into its lines, and Terminar sends them. Each server error appears as a
 * toast. The lines live in the package-level lista, apart from CriaEncomenda.lista, so limpa
 * empties it and stores an operator before every test.
 */
package com.example.teste

import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class OficinaMaterialTest : TesteBase() {
    private val parafuso = "5601234000017"

    @Before
    fun limpa() {
        lista.clear()
        guarda("operador", "1|João Silva")
    }

    private fun abre() = Robolectric.buildActivity(OficinaMaterialActivity::class.java).setup().get()

    /**
     * Fills both search fields, presses search and idles so the server's reply is applied.
     */
    private fun pesquisa(atividade: OficinaMaterialActivity, numero: String, matricula: String) {
        atividade.findViewById<EditText>(R.id.txtDocumento)!!.setText(numero)
        atividade.findViewById<EditText>(R.id.txtMatricula)!!.setText(matricula)
        atividade.findViewById<ImageButton>(R.id.btnPesquisar)!!.performClick()
        espera()
    }

    /**
     * Counts the adapter's items, giving 0 while no adapter is set.
     */
    private fun linhas(atividade: OficinaMaterialActivity) = atividade.findViewById<RecyclerView>(R.id.listaMateriais)!!.adapter?.itemCount ?: 0

    @Test
    fun abreComAsVistasDoLayout() {
        val atividade = abre()
        // txtDocumento is read as a property of the activity, so it must be assigned by the time
        // setup finishes.
        assertNotNull(atividade.txtDocumento)
        assertNotNull(atividade.findViewById<RecyclerView>(R.id.listaMateriais)!!.layoutManager)
    }

    @Test
    fun pesquisaPorNumeroOuMatricula() {
        val atividade = abre()
        // With both fields empty, no toast is shown at all.
        pesquisa(atividade, "", "")
        assertEquals(0, ShadowToast.shownToastCount())
        // Sem armazém guardado a filial vai vazia
        pesquisa(atividade, "502", "AA-00-BB")
        // With both fields filled, the typed number 502 is the document loaded.
        assertEquals("Documento OR-502 carregado", ultimoToast())
        guarda("armazem", "1|Armazém Central")
        // With warehouse 1 stored, the text AA-00-BB alone loads OR-501.
        pesquisa(atividade, "", "AA-00-BB")
        assertEquals("Documento OR-501 carregado", ultimoToast())
    }

    @Test
    fun lerMateriais() {
        val atividade = abre()
        // Reading before any document is loaded is refused. After 501 is loaded, two reads of one
        // code make a single line of quantity 2.
        le(atividade, parafuso)
        assertEquals("Selecione documento primeiro", ultimoToast())
        pesquisa(atividade, "501", "")
        le(atividade, parafuso)
        le(atividade, parafuso)
        assertEquals(1, linhas(atividade))
        assertEquals(2f, lista[0].quantidade)
        // Outro documento começa sem as linhas do anterior
        pesquisa(atividade, "502", "")
        assertEquals(0, linhas(atividade))
        assertEquals(0, lista.size)
    }

    @Test
    fun errosDoServidorSaoMostrados() {
        val atividade = abre()
        pesquisa(atividade, "999", "")
        assertEquals("Erro: Documento inexistente", ultimoToast())
        pesquisa(atividade, "501", "")
        le(atividade, "999")
        assertEquals("Erro: Artigo inexistente", ultimoToast())
        le(atividade, parafuso)
        semServidor()
        // ShadowToast.reset runs before each action, so the assert checks that action's own toast;
        // none of the failures changes the single line.
        for (acao in listOf({ pesquisa(atividade, "502", "") }, { le(atividade, parafuso) },
                { atividade.findViewById<ImageButton>(R.id.btnTerminar)!!.performClick(); espera() })) {
            ShadowToast.reset()
            acao()
            assertEquals("Erro: sem ligação ao servidor", ultimoToast())
        }
        assertEquals(1, linhas(atividade))
    }

    @Test
    fun terminarEnviaOsMateriais() {
        val atividade = abre()
        val terminar = atividade.findViewById<ImageButton>(R.id.btnTerminar)!!
        terminar.performClick()
        assertEquals("Sem artigos", ultimoToast())
        pesquisa(atividade, "501", "")
        le(atividade, parafuso)

        // O servidor recusa um operador que não conhece: a lista fica
        guarda("operador", "9|Ninguém")
        // The operator is read from the preferences when Terminar is pressed, so the change made
        // after opening takes effect.
        terminar.performClick()
        espera()
        assertEquals("Erro: Operador inexistente", ultimoToast())
        assertEquals(1, linhas(atividade))

        guarda("operador", "1|João Silva")
        terminar.performClick()
        espera()
        assertEquals("Material adicionado", ultimoToast())
        assertEquals(0, linhas(atividade))
    }

    @Test
    fun cadaEcraTemAsSuasLinhas() {
        val atividade = abre()
        pesquisa(atividade, "501", "")
        le(atividade, parafuso)
        guarda("armazem", "1|Armazém Central")
        // Opening CriaEncomenda starts it with its own empty list, and destroying it leaves this
        // screen's line in place.
        val encomenda = Robolectric.buildActivity(CriaEncomenda::class.java).setup()
        espera()
        assertEquals(0, CriaEncomenda.lista.size)
        encomenda.destroy()
        assertEquals(1, linhas(atividade))
        assertEquals(1, lista.size)
    }
}
