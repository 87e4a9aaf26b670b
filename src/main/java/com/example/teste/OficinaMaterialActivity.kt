/*
 * Lets an operator load a workshop document, scan article barcodes into the shared lista and send
 * them as material for that document. The search button loads the document, by number and
 * warehouse or by plate, and stores its number and type in the activity. Scanning needs a loaded
 * document; it asks the server for the article line, then either adds it or raises its quantity.
 * Finishing posts the document, the operator and all lines as JSON, and clears the list on
 * success. Each server call runs in its own AsyncTask, which returns the raw response text (or a
 * fixed message on IOException) and handles it on the main thread.
 */
package com.example.teste

import Connection.Connection
import Connection.createCall
import Model.DocumentoOficinaDto
import Model.EncomendasLinDto
import Model.OficinaMaterialRequest
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParseException
import definicoes.SharedPreference
import java.io.IOException
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class OficinaMaterialActivity : AppCompatActivity() {

    lateinit var txtDocumento: EditText
    lateinit var txtMatricula: EditText
    lateinit var txtCodigoBarras: EditText
    lateinit var btnPesquisar: ImageButton
    lateinit var btnTerminar: ImageButton
    lateinit var recycler: RecyclerView

    /**
     * Number of the loaded document; 0 means none has been loaded yet, and scanning is refused
     * until one is.
     */
    private var documentoSelecionado: Int = 0
    /**
     * Type of the loaded document, sent with the finished request; empty until a document loads.
     */
    private var tipoDocumento: String = ""
    /**
     * Null until the first scanned line, when getLinha creates it; the other tasks refresh it
     * through ?., so they do nothing before then.
     */
    var adapter : AdapterNovaEncomenda? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        // Window features have to be requested before setContentView, so this comes before the
        // layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        getSupportActionBar()!!.hide();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oficina_material)

        txtDocumento = findViewById(R.id.txtDocumento)
        txtMatricula = findViewById(R.id.txtMatricula)
        txtCodigoBarras = findViewById(R.id.txtCodigoBarras)
        btnPesquisar = findViewById(R.id.btnPesquisar)
        btnTerminar = findViewById(R.id.btnTerminar)
        recycler = findViewById(R.id.listaMateriais)
        recycler.layoutManager = LinearLayoutManager(this)

        // Search by document number first, otherwise by licence plate
        btnPesquisar.setOnClickListener {
            // The document number takes priority and the plate is used only when the number field
            // is empty; with both empty nothing is sent.
            if(txtDocumento.text.toString() != "") {
                val temp = SharedPreference(this).getValueString("armazem")
                var armazemFilial = ""
                if(temp != null)
                    // Only the part before the first "|" is sent, so a stored value "A|B" gives
                    // "A".
                    armazemFilial = temp.split("|")[0]
                // Parameters are passed as "name|value" strings.
                var con = Connection("getDocumentoOficina", listOf("numero|" + txtDocumento.text, "filial|" + armazemFilial), null)
                getDocumento(this).execute(con)

            } else if(txtMatricula.text.toString() != "") {
                var con = Connection("getDocumentoOficinaMatricula", listOf("matricula|" + txtMatricula.text), null)
                getDocumento(this).execute(con)
            }
        }

        txtCodigoBarras.setOnKeyListener { _, keyCode, event -> 
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                if(documentoSelecionado == 0) {
                    Toast.makeText(this, "Selecione documento primeiro", Toast.LENGTH_LONG).show()
                    // Returning true consumes Enter, so the field does not receive it.
                    return@setOnKeyListener true
                }
                
                val cod = txtCodigoBarras.text.toString()
                // Like the search, an empty warehouse is sent when "armazem" is not stored.
                val armazem = SharedPreference(this).getValueString("armazem")?.split('|')?.get(0) ?: ""
                var con = Connection("getLinhaArtigo", listOf("codbarras|" + cod, "armazem|" + armazem), null)
                getLinha(this).execute(con)
                return@setOnKeyListener true
            }
            // Other keys, and the Enter press itself, are left for the field to handle normally.
            return@setOnKeyListener false
        }

        btnTerminar.setOnClickListener {
            if(lista.isEmpty()) {
                Toast.makeText(this, "Sem artigos", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Takes the operator part before the first "|", the same way the warehouse is read.
            val operador = SharedPreference(this).getValueString("operador")!!.split("|")[0]
            // The request carries the whole shared list together with the type and number stored
            // by the last successful search.
            val req = OficinaMaterialRequest(tipoDocumento, documentoSelecionado, operador, lista)
            val json = Gson().toJson(req)
            val body = json.toRequestBody("application/json".toMediaType())
            // The JSON goes as the request body, with no parameters.
            var con = Connection("adicionaMaterialDocumento", null, body)
            enviaMateriais(this).execute(con)
        }
    }

    /**
     * Returns the device's Settings.Secure.ANDROID_ID, typed as nullable.
     */
    fun getDeviceId(context: Context): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Posts the finished material list; the server's answer is checked as plain text.
     */
    class enviaMateriais(val contexto: OficinaMaterialActivity) : AsyncTask<Connection, Void, String>() {
        override fun doInBackground(vararg con: Connection?): String? {
            // Only the first Connection passed to execute is used, and its body is forwarded.
            var call: Call = createCall(con[0]?.nomeFuncao!!, con[0]?.parametros, con[0]?.body)
            try {
                var response = call.execute()
                return response.body!!.string()
            } catch (e: IOException) {
                // Shown like the server's own error text
                return "sem ligação ao servidor"
            }
        }

        override fun onPostExecute(result: String?) {
            // Only the exact text "sucesso" counts as success; any other answer, including the
            // connection message, is shown as an error and the list is kept.
            if(result == "sucesso") {
                Toast.makeText(contexto, "Material adicionado", Toast.LENGTH_LONG).show()
                // The list holds only this screen's lines; the order screen keeps its own.
                lista.clear()
                contexto.adapter?.notifyDataSetChanged()
            } else {
                Toast.makeText(contexto, "Erro: $result", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Loads a document and, on the main thread, makes it the current one.
     */
    class getDocumento(val contexto: OficinaMaterialActivity) : AsyncTask<Connection, Void, String>() {
        override fun doInBackground(vararg con: Connection?): String? {
            var call: Call = createCall(con[0]?.nomeFuncao!!, con[0]?.parametros, null)
            try {
                var response = call.execute()
                return response.body!!.string()
            } catch (e: IOException) {
                // Shown like the server's own error text
                return "sem ligação ao servidor"
            }
        }

        override fun onPostExecute(result: String?) {
            val gson = Gson()
            // An answer that is not a document (unknown number, no connection) is shown as the error.
            val doc = try { gson.fromJson(result, DocumentoOficinaDto::class.java) } catch (e: JsonParseException) {
                Toast.makeText(contexto, "Erro: $result", Toast.LENGTH_LONG).show()
                return
            }
            // Each load replaces the previously selected document and its type, and drops the lines
            // scanned for the one before.
            contexto.documentoSelecionado = doc.numero
            contexto.tipoDocumento = doc.tipo
            lista.clear()
            contexto.adapter?.notifyDataSetChanged()
            Toast.makeText(contexto, "Documento ${doc.tipo}-${doc.numero} carregado", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Looks up the article for a scanned barcode and merges it into the shared list.
     */
    class getLinha(val contexto: OficinaMaterialActivity) : AsyncTask<Connection, Void, String>() {
        override fun doInBackground(vararg con: Connection?): String? {
            var call: Call = createCall(con[0]?.nomeFuncao!!, con[0]?.parametros, null)
            try {
                var response = call.execute()
                return response.body!!.string()
            } catch (e: IOException) {
                // Shown like the server's own error text
                return "sem ligação ao servidor"
            }
        }

        override fun onPostExecute(result: String?) {
            val gson = Gson()
            // An answer that is not a line (unknown barcode, no connection) is shown as the error.
            val linha = try { gson.fromJson(result, EncomendasLinDto::class.java) } catch (e: JsonParseException) {
                Toast.makeText(contexto, "Erro: $result", Toast.LENGTH_LONG).show()
                return
            }

            // Same barcode already listed: increase its quantity instead of adding a new line
            val existente = lista.find { it.codigoBarras == linha.codigoBarras }
            if (existente != null) {
                existente.quantidade = existente.quantidade + 1
            } else {
                // A new line starts at 1, whatever quantity the server returned.
                linha.quantidade = 1.0f
                lista.add(linha)
            }

            // A new adapter is built after every scan instead of notifying the old one; it is
            // stored so the other tasks can refresh the list.
            contexto.adapter = AdapterNovaEncomenda(contexto, lista)
            contexto.recycler.adapter = contexto.adapter
            // Empties the field so the next scan starts clean.
            contexto.txtCodigoBarras.setText("")
        }
    }
}
