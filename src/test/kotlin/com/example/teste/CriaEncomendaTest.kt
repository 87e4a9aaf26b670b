/*
 * Robolectric tests of the CriaEncomenda screen against the stub server that TesteBase starts for
 * each test. Each test opens the screen with abre, reads barcodes, taps rows and presses dialog
 * buttons. It then checks the screen's CriaEncomenda.lista and, through pendentes, the movements
 * the server still holds for terminal pda7 and operator 1. The helpers idle the main looper after
 * every click, so replies posted to the main thread are applied before the next assert.
 */
package com.example.teste

import Connection.createCall
import Model.MovimentosDto
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.provider.Settings
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Calendar

class CriaEncomendaTest : TesteBase() {
    private val parafuso = "5601234000017"   // stock 100 no armazém 1
    private val porca = "5601234000024"      // stock 5
    private val filtro = "5601234000031"     // stock 10
    private lateinit var controlador: ActivityController<CriaEncomenda>

    /**
     * Stores the operator and warehouse the screen reads and sets ANDROID_ID to pda7, the machine
     * id pendentes also uses, before creating the activity. espera then lets the screen's startup
     * load of pending lines finish.
     */
    private fun abre(): CriaEncomenda {
        guarda("operador", "1|João Silva")
        guarda("armazem", "1|Armazém Central")
        guarda("armazemNome", "CEN")
        // The explicit import makes Settings here android.provider.Settings, not this package's
        // Settings activity.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "pda7")
        controlador = Robolectric.buildActivity(CriaEncomenda::class.java).setup()
        espera()
        return controlador.get()
    }

    @After
    fun fecha() {
        // A test that fails before abre leaves controlador unset, and reading it in that state
        // would throw.
        if (::controlador.isInitialized) controlador.destroy()
    }

    /**
     * Queries the server directly, so the checks see what the screen sent rather than the screen's
     * own list.
     */
    private fun pendentes(): List<MovimentosDto> {
        val resposta = createCall("DevolveMovimentosMaquinaOperador", listOf("maquina|pda7", "operador|1"), null).execute()
        return Gson().fromJson(resposta.body!!.string(), object : TypeToken<List<MovimentosDto>>() {}.type)
    }

    private fun dialogo() = ultimoDialogo() as AlertDialog

    /**
     * The visibility assert makes the test fail if it presses a button the dialog does not offer.
     */
    private fun carrega(botao: Int) {
        assertTrue(dialogo().getButton(botao).isShown)
        dialogo().getButton(botao).performClick()
        espera()
    }

    /**
     * Takes the platform AlertDialog, the base of DatePickerDialog and TimePickerDialog, because
     * dialogo's androidx cast would reject them.
     */
    private fun confirma(dialogo: android.app.AlertDialog) {
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        espera()
    }

    private fun quantidade(texto: String) {
        dialogo().findViewById<EditText>(R.id.txtQT)!!.setText(texto)
        carrega(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * Lays the list out in a 480×800 box so a holder exists for the position;
     * findViewHolderForAdapterPosition returns null for rows that are not laid out.
     */
    private fun toca(atividade: CriaEncomenda, posicao: Int) {
        val recycler = atividade.findViewById<RecyclerView>(R.id.listaNovaEncomenda)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 480, 800)
        recycler.findViewHolderForAdapterPosition(posicao)!!.itemView.performClick()
        espera()
    }

    private fun linhas(atividade: CriaEncomenda) = atividade.findViewById<RecyclerView>(R.id.listaNovaEncomenda).adapter?.itemCount ?: 0

    @Test
    fun abreComAsLinhasPendentesDoTerminal() {
        // Recording 3 on the server before opening makes the screen start with that line: quantity
        // 3 and stock 100 − 3 = 97.
        createCall("RetificaMovimento", listOf("maquina|pda7", "operador|1", "linha|$parafuso", "quantidade|3"), null).execute()
        val atividade = abre()
        assertEquals(1, linhas(atividade))
        assertEquals(3f, CriaEncomenda.lista[0].quantidade)
        assertEquals(97f, CriaEncomenda.lista[0].stock)
        val cabecalho = atividade.findViewById<TextView>(R.id.armazem).text
        assertTrue(cabecalho.contains("João Silva") && cabecalho.contains("CEN"))
    }

    /**
     * Each read of a known code adds 1 to a single line and opens the quantity dialog. Two reads
     * give quantity 2, while the server holds one pending movement of 1.
     */
    @Test
    fun lerCodigoDeBarras() {
        val atividade = abre()
        le(atividade, parafuso)
        assertEquals(1f, CriaEncomenda.lista[0].quantidade)
        assertTrue(dialogo().findViewById<EditText>(R.id.txtQT)!!.isShown)
        le(atividade, parafuso)
        assertEquals(2f, CriaEncomenda.lista[0].quantidade)
        assertEquals(listOf(MovimentosDto(parafuso, 1)), pendentes())

        // Artigo desconhecido: aviso e som de erro
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // Cleared so the assert sees the player created for this read.
        mMediaPlayer = null
        le(atividade, "999")
        assertTrue(dialogo().getButton(DialogInterface.BUTTON_POSITIVE).isShown)
        assertTrue(mMediaPlayer!!.isPlaying)
        assertEquals(1, linhas(atividade))

        // Campo vazio: nada é pedido
        val dialogos = ShadowDialog.getShownDialogs().size
        le(atividade, "")
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size)
    }

    /**
     * Cancelling keeps the read of 1. Entering 5 on the tapped row then sets quantity 5, stock 100
     * − 5 = 95 and the pending movement to 5.
     */
    @Test
    fun popupQuantidade() {
        val atividade = abre()
        le(atividade, parafuso)
        carrega(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(MovimentosDto(parafuso, 1)), pendentes())

        toca(atividade, 0)
        quantidade("5")
        assertEquals(5f, CriaEncomenda.lista[0].quantidade)
        assertEquals(95f, CriaEncomenda.lista[0].stock)
        assertEquals(listOf(MovimentosDto(parafuso, 5)), pendentes())

        toca(atividade, 0)
        // The text "abc" is refused and a new dialog instance opens. A quantity of 0 then removes
        // the line both on screen and on the server.
        val primeiro = dialogo()
        quantidade("abc")
        assertEquals("Valor Inválido", ultimoToast())
        assertNotSame(primeiro, dialogo())
        quantidade("0")
        assertEquals(0, CriaEncomenda.lista.size)
        assertEquals(listOf<MovimentosDto>(), pendentes())
    }

    @Test
    fun ordenaPorCodigoEPorArtigo() {
        val atividade = abre()
        le(atividade, filtro)
        le(atividade, parafuso)
        val recycler = atividade.findViewById<RecyclerView>(R.id.listaNovaEncomenda)
        // The barcode header sorts within the same adapter, putting parafuso's code before
        // filtro's.
        atividade.findViewById<TextView>(R.id.txtCodBarras).performClick()
        assertSame(atividade.adapter, recycler.adapter)
        assertEquals(listOf(parafuso, filtro), CriaEncomenda.lista.map { it.codigoBarras })
        val antes = recycler.adapter
        // The description header installs a new adapter, also held in atividade.adapter, and puts
        // filtro first.
        atividade.findViewById<TextView>(R.id.txtArtigos).performClick()
        assertNotSame(antes, recycler.adapter)
        assertSame(atividade.adapter, recycler.adapter)
        assertEquals(listOf(filtro, parafuso), CriaEncomenda.lista.map { it.codigoBarras })
    }

    @Test
    fun eliminaAsLinhas() {
        val atividade = abre()
        le(atividade, parafuso)
        carrega(DialogInterface.BUTTON_NEGATIVE)
        atividade.findViewById<TextView>(R.id.btnEliminar).performClick()
        espera()
        assertEquals(0, linhas(atividade))
        assertEquals(listOf<MovimentosDto>(), pendentes())
    }

    @Test
    fun terminarSemLinhasOuSemStock() {
        val atividade = abre()
        val terminar = atividade.findViewById<TextView>(R.id.btnTerminar)
        terminar.performClick()
        assertEquals("Nenhum artigo seleccionado", ultimoToast())
        le(atividade, porca)
        // A quantity of 6 exceeds porca's stock of 5, so Terminar refuses.
        quantidade("6")
        terminar.performClick()
        assertTrue(ultimoToast()!!.startsWith("Stock Insuficiente"))
    }

    @Test
    fun terminarEncomendaDeCliente() {
        val atividade = abre()
        le(atividade, parafuso)
        quantidade("2")
        atividade.findViewById<TextView>(R.id.btnTerminar).performClick()
        // Pressing the positive button with a client entered finishes the order, which empties
        // both the screen and the pending list.
        dialogo().findViewById<AutoCompleteTextView>(R.id.txtCliente)!!.setText("101- Oficina Auto Lda")
        carrega(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Artigos separados com Sucesso!", ultimoToast())
        assertEquals(0, linhas(atividade))
        assertEquals(listOf<MovimentosDto>(), pendentes())
    }

    @Test
    fun semServidorAsLinhasFicam() {
        val atividade = abre()
        le(atividade, parafuso)
        carrega(DialogInterface.BUTTON_NEGATIVE)
        // Offline, Terminar and Eliminar both report the network error and keep the line; a fresh
        // screen's startup load fails the same way.
        semServidor()
        atividade.findViewById<TextView>(R.id.btnTerminar).performClick()
        carrega(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Erro de Rede", ultimoToast())
        assertEquals(1, linhas(atividade))
        atividade.findViewById<TextView>(R.id.btnEliminar).performClick()
        espera()
        assertEquals(1, linhas(atividade))
        Robolectric.buildActivity(CriaEncomenda::class.java).setup().destroy()
        espera()
        assertEquals("Erro de Rede", ultimoToast())
    }

    @Test
    fun transferenciaEntreArmazens() {
        val atividade = abre()
        le(atividade, parafuso)
        carrega(DialogInterface.BUTTON_NEGATIVE)
        atividade.findViewById<TextView>(R.id.btnTerminar).performClick()
        // The neutral button starts a transfer, and its spinner offers 2 destinations because the
        // user's warehouse 1 is excluded.
        carrega(DialogInterface.BUTTON_NEUTRAL)
        // Destinos sem o armazém do utilizador
        assertEquals(2, dialogo().findViewById<Spinner>(R.id.armazemSpinner)!!.adapter.count)
        carrega(DialogInterface.BUTTON_POSITIVE)

        val hoje = Calendar.getInstance()
        var data = ultimoDialogo() as DatePickerDialog
        // Yesterday is refused and a new date picker opens; today is accepted and leads to the
        // time picker.
        data.updateDate(hoje[Calendar.YEAR], hoje[Calendar.MONTH], hoje[Calendar.DAY_OF_MONTH] - 1)
        confirma(data)
        assertEquals("Escolha uma data futura ou de hoje.", ultimoToast())
        data = ultimoDialogo() as DatePickerDialog
        data.updateDate(hoje[Calendar.YEAR], hoje[Calendar.MONTH], hoje[Calendar.DAY_OF_MONTH])
        confirma(data)

        // Waits out 00:00, because at that moment a time of 00:00 would fall in the current minute
        // instead of the past.
        while (Calendar.getInstance().let { it[Calendar.HOUR_OF_DAY] == 0 && it[Calendar.MINUTE] == 0 }) Thread.sleep(1000)
        var hora = ultimoDialogo() as TimePickerDialog
        hora.updateTime(0, 0)
        confirma(hora)
        assertEquals("Escolha uma hora futura.", ultimoToast())
        hora = ultimoDialogo() as TimePickerDialog
        // 23:59 is accepted, which completes the transfer and empties the list.
        hora.updateTime(23, 59)
        confirma(hora)
        assertEquals("Artigos separados com Sucesso!", ultimoToast())
        assertEquals(0, linhas(atividade))
    }
}
