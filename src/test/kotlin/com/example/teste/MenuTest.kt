/*
 * Robolectric tests of the login screen, the menu and the warehouse settings against the stub
 * server. Preferences written by guarda or by the screens are checked with valor. Started screens
 * are read from the Robolectric shadow of the activity that started them.
 */
package com.example.teste

import android.Manifest
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MenuTest : TesteBase() {

    /**
     * Types the credentials, presses Entrar and idles the looper so the login reply is handled
     * before returning.
     */
    private fun entra(utilizador: String, password: String): Login {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<EditText>(R.id.txtUtilizador).setText(utilizador)
        login.findViewById<EditText>(R.id.txtPassword).setText(password)
        login.findViewById<Button>(R.id.btnEntrar).performClick()
        espera()
        return login
    }

    /**
     * Clicks a menu button and returns the class name of the next activity started, or null if
     * none was started; each call consumes that intent.
     */
    private fun abre(id: Int, menu: Menu): String? {
        menu.findViewById<Button>(id).performClick()
        return shadowOf(menu).nextStartedActivity?.component?.className
    }

    @Test
    fun loginGuardaOperadorEAbreMenu() {
        val login = entra("joao", "1234")
        assertEquals("1|João Silva", valor("operador"))
        assertEquals(Menu::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginRecusadoOuVazioFicaNoEcra() {
        // A wrong password and empty fields must both show the error, start nothing and leave no
        // operator stored.
        for ((utilizador, password) in listOf("joao" to "errada", "" to "")) {
            val login = entra(utilizador, password)
            assertEquals("Utilizador ou password inválidos", ultimoToast())
            assertNull(shadowOf(login).nextStartedActivity)
            assertNull(valor("operador"))
        }
    }

    @Test
    fun menuMostraOperadorEPedeVerPrecoCusto() {
        // The menu loads verPrecoCusto on start and, with no warehouse stored, its label holds
        // only the operator's name.
        guarda("operador", "1|João Silva")
        val menu = Robolectric.buildActivity(Menu::class.java).setup()
        espera()
        assertEquals("true", valor("verPrecoCusto"))
        assertEquals("João Silva", menu.get().findViewById<TextView>(R.id.operador).text.toString())

        // Escolher o armazém nas definições e voltar ao menu
        val settings = Robolectric.buildActivity(Settings::class.java).setup().get()
        espera()
        val lista = settings.findViewById<ListView>(R.id.listaArmazens)
        assertEquals(3, lista.adapter.count)
        // Picks the second row, code 2 and Armazém Norte, which is stored as "2|Armazém Norte"
        // together with its abbreviation NOR.
        lista.performItemClick(null, 1, 1)
        assertEquals("2|Armazém Norte", valor("armazem"))
        assertEquals("NOR", valor("armazemNome"))
        assertTrue(settings.isFinishing)
        // Pausing and resuming makes the menu rebuild its label, which now includes NOR.
        menu.pause().resume()
        assertTrue(menu.get().findViewById<TextView>(R.id.operador).text.contains("NOR"))

        // Sem servidor o menu e as definições abrem, e o valor guardado fica
        semServidor()
        Robolectric.buildActivity(Menu::class.java).setup()
        espera()
        // The stored "true" survives the failed request.
        assertEquals("true", valor("verPrecoCusto"))
        Robolectric.buildActivity(Settings::class.java).setup()
        espera()
        assertEquals("Erro de Rede", ultimoToast())
    }

    @Test
    fun botoesAbremOsEcras() {
        guarda("operador", "1|João Silva")
        val menu = Robolectric.buildActivity(Menu::class.java).setup().get()
        // Sem armazém, quatro ecrãs pedem que se escolha um
        for (id in listOf(R.id.btnCriaEncomenda, R.id.btnArtigosClassificacoes, R.id.btnListaEnc, R.id.btnConferirMA)) {
            assertNull(abre(id, menu))
            assertTrue(ultimoToast()!!.startsWith("Por favor selecione um Armazém"))
        }
        // As definições só abrem com a permissão da câmara
        assertNull(abre(R.id.btnDefinicoes, menu))
        // The first click only asks for the camera permission; once it is granted, the same button
        // opens Settings.
        assertEquals(Manifest.permission.CAMERA, shadowOf(menu).lastRequestedPermission.requestedPermissions[0])
        shadowOf(menu.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(Settings::class.java.name, abre(R.id.btnDefinicoes, menu))

        guarda("armazem", "1|Armazém Central")
        // With a warehouse stored, every button opens its screen; three buttons share
        // ListaEncomendas, and btnArtigos opens Localizacoes.
        val ecras = mapOf(R.id.btnCriaEncomenda to CriaEncomenda::class, R.id.btnInventario to Inventario::class,
            R.id.btnArtigosClassificacoes to Classificacoes::class, R.id.btnArtigos to Localizacoes::class,
            R.id.btnEtiquetas to Etiquetas::class, R.id.btnListaEnc to ListaEncomendas::class,
            R.id.btnListaFatura to ListaFaturas::class, R.id.btnListaEncForn to ListaEncomendas::class,
            R.id.btnEncomendasArmazem to ListaArmazens::class, R.id.btnArrumos to ListaLocalizacoes::class,
            R.id.btnConferirMA to ListaEncomendas::class, R.id.btnOficina to OficinaMaterialActivity::class)
        for ((id, ecra) in ecras) {
            assertEquals(ecra.java.name, abre(id, menu))
        }
    }
}
