/*
 * Main menu screen that shows the operator's warehouse and sends each button to another activity.
 * Several buttons first require a warehouse saved under "armazem", and show a red toast otherwise.
 * On creation it starts a background request asking whether the operator may see cost prices, and
 * the nested task stores the reply under "verPrecoCusto". The saved "operador" value,
 * "user|warehouse", must exist before this screen opens, because both onCreate and onResume read
 * it unchecked.
 */
package com.example.teste

import Connection.Connection
import Connection.createCall
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.AsyncTask
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.teste.databinding.ActivityMenuBinding
import definicoes.SharedPreference
import java.io.IOException

class Menu : AppCompatActivity() {
    private lateinit var binding: ActivityMenuBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // These window calls run before setContentView because window features must be requested
        // before content is set; supportActionBar!! throws if the theme provides no action bar.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar!!.hide()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        binding = ActivityMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // O valor guardado em "operador" contém o utilizador e o armazém
        var armazemUtilizador = SharedPreference(this).getValueString("operador")!!.split('|')[1]
        val utilizador = SharedPreference(this).getValueString("operador")!!.split('|')[0]
        val temp = SharedPreference(this).getValueString("armazemNome")
        if (temp != null) {
            // The name is appended with no separator, so "op1|A1" with armazemNome "Central" shows
            // "A1Central".
            armazemUtilizador = armazemUtilizador + temp
        }
        binding.operador.text = armazemUtilizador

        // Order creation is blocked until a warehouse is stored; only null is rejected, so an
        // empty string passes.
        binding.btnCriaEncomenda.setOnClickListener {
            val armazemVerifica = SharedPreference(this).getValueString("armazem")
            if (armazemVerifica != null) {
                val intent = Intent(this, CriaEncomenda::class.java)
                // The target activity receives an empty "pesquisa" extra.
                intent.putExtra("pesquisa", "")
                startActivity(intent)
            } else {
                val toast = Toast.makeText(this,
                    "Por favor selecione um Armazém, isto pode ser feito nas definições",
                    Toast.LENGTH_LONG)
                // toast.view can be null, and in that case the toast keeps its default look
                // instead of the red background.
                val view = toast.view
                if (view != null) {
                    view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btnVermelho))
                    val text = view.findViewById<TextView>(android.R.id.message)
                    text.setTextColor(ContextCompat.getColor(this, R.color.fundoLinha1))
                }
                toast.show()
            }
        }

        // As definições só abrem depois de concedida a permissão da câmara
        binding.btnDefinicoes.setOnClickListener {
            // Only the camera grant is checked, but both camera and notification permissions are
            // requested under code 123. This class does not react to the result, so the user taps
            // again after granting.
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    arrayOf("android.permission.CAMERA", "android.permission.POST_NOTIFICATIONS"), 123)
            } else {
                val intent = Intent(this, Settings::class.java)
                intent.putExtra("pesquisa", "")
                startActivity(intent)
            }
        }

        // Inventory, articles, labels, invoices, warehouse orders, storage and workshop open
        // without a warehouse check.
        binding.btnInventario.setOnClickListener {
            val intent = Intent(this, Inventario::class.java)
            startActivity(intent)
        }

        binding.btnArtigosClassificacoes.setOnClickListener {
            val armazemVerifica = SharedPreference(this).getValueString("armazem")
            if (armazemVerifica != null) {
                val intent = Intent(this, Classificacoes::class.java)
                startActivity(intent)
            } else {
                val toast = Toast.makeText(this,
                    "Por favor selecione um Armazém, isto pode ser feito nas definições!",
                    Toast.LENGTH_LONG)
                val view = toast.view
                if (view != null) {
                    view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btnVermelho))
                    val text = view.findViewById<TextView>(android.R.id.message)
                    text.setTextColor(ContextCompat.getColor(this, R.color.fundoLinha1))
                }
                toast.show()
            }
        }

        binding.btnArtigos.setOnClickListener {
            val intent = Intent(this, Localizacoes::class.java)
            startActivity(intent)
        }

        binding.btnEtiquetas.setOnClickListener {
            val intent = Intent(this, Etiquetas::class.java)
            startActivity(intent)
        }

        // Opens the order list with an empty tipoDocumento, guarded by the same warehouse check as
        // order creation.
        binding.btnListaEnc.setOnClickListener {
            val armazemVerifica = SharedPreference(this).getValueString("armazem")
            if (armazemVerifica != null) {
                val intent = Intent(this, ListaEncomendas::class.java)
                intent.putExtra("tipoDocumento", "")
                startActivity(intent)
            } else {
                val toast = Toast.makeText(this,
                    "Por favor selecione um Armazém, isto pode ser feito nas definições!",
                    Toast.LENGTH_LONG)
                val view = toast.view
                if (view != null) {
                    view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btnVermelho))
                    val text = view.findViewById<TextView>(android.R.id.message)
                    text.setTextColor(ContextCompat.getColor(this, R.color.fundoLinha1))
                }
                toast.show()
            }
        }

        binding.btnListaFatura.setOnClickListener {
            val intent = Intent(this, ListaFaturas::class.java)
            startActivity(intent)
        }

        // Same target and same empty tipoDocumento as btnListaEnc, but without the warehouse
        // check.
        binding.btnListaEncForn.setOnClickListener {
            val intent = Intent(this, ListaEncomendas::class.java)
            intent.putExtra("tipoDocumento", "")
            startActivity(intent)
        }

        binding.btnEncomendasArmazem.setOnClickListener {
            val intent = Intent(this, ListaArmazens::class.java)
            startActivity(intent)
        }

        binding.btnArrumos.setOnClickListener {
            val intent = Intent(this, ListaLocalizacoes::class.java)
            startActivity(intent)
        }

        // Same target, extra and warehouse check as btnListaEnc.
        binding.btnConferirMA.setOnClickListener {
            val armazemVerifica = SharedPreference(this).getValueString("armazem")
            if (armazemVerifica != null) {
                val intent = Intent(this, ListaEncomendas::class.java)
                intent.putExtra("tipoDocumento", "")
                startActivity(intent)
            } else {
                val toast = Toast.makeText(this,
                    "Por favor selecione um Armazém, isto pode ser feito nas definições!",
                    Toast.LENGTH_LONG)
                val view = toast.view
                if (view != null) {
                    view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.btnVermelho))
                    val text = view.findViewById<TextView>(android.R.id.message)
                    text.setTextColor(ContextCompat.getColor(this, R.color.fundoLinha1))
                }
                toast.show()
            }
        }

        binding.btnOficina.setOnClickListener {
            val intent = Intent(this, OficinaMaterialActivity::class.java)
            startActivity(intent)
        }

        // Consulta se o operador pode ver preços de custo
        val params = listOf("operador|" + utilizador)
        val conn = Connection("verPrecoCusto", params, null)
        // Runs off the main thread, and onCreate returns before the answer arrives.
        verPrecosCusto(this).execute(conn)
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every return to this screen, so a warehouse name saved elsewhere in the
        // meantime appears in the label; it has the same "operador" precondition as onCreate.
        var armazemUtilizador = SharedPreference(this).getValueString("operador")!!.split('|')[1]
        val temp = SharedPreference(this).getValueString("armazemNome")
        if (temp != null) {
            armazemUtilizador = armazemUtilizador + temp
        }
        binding.operador.text = armazemUtilizador
    }

    /**
     * A nested, not inner, class that holds the Menu passed in, so the activity stays referenced
     * until the task finishes.
     */
    class verPrecosCusto(val contexto: Menu) : AsyncTask<Connection, Void, String>() {
        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg conn: Connection): String {
            // Only the first Connection is used; its function name, parameters and body build the
            // call.
            val call = createCall(conn[0].nomeFuncao, conn[0].parametros, conn[0].body)
            // Only IOException becomes the "erroRede" marker. A null body throws at the !! and is
            // not caught here.
            try {
                val response = call.execute()
                return response.body!!.string()
            } catch (e: IOException) {
                return "erroRede"
            }
        }

        // Guarda a resposta nas preferências; sem rede fica o valor anterior
        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: String?) {
            val temp = SharedPreference(contexto)
            // A network failure leaves any earlier "verPrecoCusto" value in place; any other reply
            // text overwrites it as is.
            if (result != "erroRede") temp.save("verPrecoCusto", result!!)
            super.onPostExecute(result)
        }
    }
}
