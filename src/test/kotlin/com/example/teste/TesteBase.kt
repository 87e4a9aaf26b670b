package com.example.teste

import Connection.enderecoServidor
import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.KeyEvent
import android.widget.EditText
import definicoes.SharedPreference
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executor

// Cada teste corre contra um servidor stubs/servidor_erp.py novo, numa porta livre de 127.0.0.1
@RunWith(RobolectricTestRunner::class)
abstract class TesteBase {
    private lateinit var servidor: Process

    @Before
    fun iniciaServidor() {
        servidor = ProcessBuilder("python3", "stubs/servidor_erp.py", "0").start()
        enderecoServidor = "http://127.0.0.1:" + servidor.inputStream.bufferedReader().readLine().split(" ")[1] + "/"
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
    }

    @After
    fun paraServidor() {
        servidor.destroy()
    }

    // O servidor deixa de responder: os pedidos seguintes falham na ligação
    fun semServidor() {
        servidor.destroy()
        servidor.waitFor()
    }

    fun guarda(chave: String, valor: String) = SharedPreference(RuntimeEnvironment.getApplication()).save(chave, valor)

    fun valor(chave: String) = SharedPreference(RuntimeEnvironment.getApplication()).getValueString(chave)

    fun espera() = shadowOf(Looper.getMainLooper()).idle()

    // Lê um código de barras no campo txtCodigoBarras do ecrã, como o leitor: o texto e Enter
    fun le(atividade: Activity, codigo: String) {
        val campo = atividade.findViewById<EditText>(R.id.txtCodigoBarras)!!
        campo.setText(codigo)
        campo.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        espera()
    }

    fun ultimoToast(): String? = ShadowToast.getTextOfLatestToast()

    fun ultimoDialogo(): Dialog = ShadowDialog.getLatestDialog()
}
