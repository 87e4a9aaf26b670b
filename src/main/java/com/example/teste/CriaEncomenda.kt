/*
 * Builds an order on the device from barcodes. Each code entered in txtCodigoBarras is looked up
 * with getLinhaArtigo, and the returned line is merged into the companion list lista. A quantity
 * popup and the AdicionaMovimento or RetificaMovimento calls keep a server copy of the lines,
 * keyed by the device ANDROID_ID and the operator code. On start the activity loads clients and
 * warehouses, then rebuilds lista from the movements the server still holds for that device and
 * operator. Finishing posts an EncomendasRequestDto as JSON to novaEncomendaCabecalho, either for
 * a client chosen in popupCliente or, through popupArmazens and the date and time pickers, as a
 * transfer to another warehouse; all network work runs in nested AsyncTask classes that signal a
 * failed call with the sentinel string erroRede and, on success, click the delete button in code
 * to clear lista and the server movements.
 */
package com.example.teste

import Connection.Connection
import Connection.createCall

import Model.ArmazemDto
import Model.EncomendasLinDto
import Model.EncomendasRequestDto
import Model.MovimentosDto

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.teste.databinding.ActivityCriaEncomendaBinding
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import definicoes.SharedPreference

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The nested task classes below are not inner classes, so they reach the activity only through
 * their contexto argument. lista, being in the companion object, is read and replaced from
 * anywhere without one. Every change to lista is shown by building a new AdapterNovaEncomenda
 * rather than by notifying the old one.
 */
class CriaEncomenda : AppCompatActivity() {

    private lateinit var binding: ActivityCriaEncomendaBinding
    /**
     * Holds the adapter last set on listaNovaEncomenda; the nested tasks overwrite it through
     * contexto.adapter whenever they rebuild the list view.
     */
    var adapter : AdapterNovaEncomenda? = null

    /**
     * Because lista lives in the companion object it survives the activity instance. onDestroy
     * replaces it with an empty list, so a new screen starts clean before pending movements are
     * reloaded.
     */
    companion object {
        // As linhas desta encomenda: as da oficina ficam na lista de OficinaMaterial.kt
        var lista: MutableList<EncomendasLinDto> = mutableListOf()
    }

    /**
     * The window tweaks come before super.onCreate and setContentView because requestWindowFeature
     * only takes effect if called before content is set. The screen is locked to portrait and kept
     * on, and the soft keyboard starts hidden.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportActionBar!!.hide();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState)
        binding = ActivityCriaEncomendaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Focus starts on the barcode field so input ending with Enter goes straight to the key
        // listener set up below.
        binding.txtCodigoBarras.requestFocus()

        // Any local broadcast with action custom-message opens the quantity popup for the barcode
        // in its item extra; the receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadCastReceiver, IntentFilter("custom-message"));


        var tempTxt = ""
        // The operador preference is stored as code|name: index 1 gives the name shown here, and
        // index 0 gives the code sent to the server elsewhere. The !! and the [1] both require
        // that value to have been saved with a pipe, otherwise this throws. Example: 12|OPERADOR
        // shows OPERADOR.
        val operadorGuardado = SharedPreference(this).getValueString("operador")!!
        tempTxt += operadorGuardado.split('|')[1]

        // The warehouse name is appended with no separator between it and the operator name; if
        // the preference returns null, the text null is appended.
        tempTxt += SharedPreference(this).getValueString("armazemNome")
        binding.armazem.setText(tempTxt)

        // Tapping the barcode column header sorts lista in place by codigoBarras and shows it
        // through a fresh adapter; lists of zero or one line are left as they are.
        binding.txtCodBarras.setOnClickListener {

            val recyclerView : RecyclerView = findViewById(R.id.listaNovaEncomenda)
            recyclerView.layoutManager = LinearLayoutManager(this)

            if(lista.size > 1) {
                lista.sortWith(compareBy<EncomendasLinDto> { it.codigoBarras })
            }

            adapter = AdapterNovaEncomenda(this, lista)
            recyclerView.setAdapter(adapter)
        }


        // Same as above but ordered by designacao. The sort changes lista itself, so this order is
        // also the order of the lines later serialized into the order request.
        binding.txtArtigos.setOnClickListener {
            val recyclerView : RecyclerView = findViewById(R.id.listaNovaEncomenda)
            recyclerView.layoutManager = LinearLayoutManager(this)

            if(lista.size > 1) {
                lista.sortWith(compareBy<EncomendasLinDto> { it.designacao })
            }

            adapter = AdapterNovaEncomenda(this, lista)
            recyclerView.setAdapter(adapter)
            }

        // Finishing is refused while lista is empty. Otherwise every line whose quantidade exceeds
        // stockFixo is reported and blocks the order; the client popup opens only when no line
        // does.
        binding.btnTerminar.setOnClickListener {
            if(lista.size != 0){
                val toastStock: MutableList<String> = mutableListOf<String>()
                lista.forEach {
                    if(it.quantidade > it.stockFixo){
                        // Each entry is designacao followed directly by the remaining stock,
                        // truncated to an integer. Example: designacao ART with stockFixo 5 and
                        // quantidade 7 has stock -2, giving ART-2.
                        toastStock.add(it.designacao + "" + it.stock.toInt())
                    }
                }
                if(toastStock.size != 0) {
                    var texto = "Stock Insuficiente:\n"
                    toastStock.forEach {
                        texto += it + "\n"
                    }
                    // Removes the newline added after the last entry.
                    texto = texto.dropLast(1)
                    val erro = Toast.makeText(applicationContext, texto, Toast.LENGTH_LONG)
                    // Toast.view is null for plain text toasts on recent Android versions, so the
                    // red styling is applied only when a view exists; the message shows either
                    // way.
                    val view: View? = erro.view
                    if (view != null) {
                        view.backgroundTintList =
                            ColorStateList.valueOf(getColor(R.color.btnVermelho))
                        val text = view.findViewById<TextView>(android.R.id.message)
                        text.setTextColor(getColor(R.color.fundoLinha1))
                    }
                    erro.show()
                }else{
                    popupCliente()
                }
            }
            else{
                Toast.makeText(applicationContext,"Nenhum artigo seleccionado",Toast.LENGTH_LONG).show()
            }


        }

        // Deletion goes to the server first. DeleteMovimentosMaquinaOperador removes the movements
        // stored for this device and operator code, and eliminaLinhasMovimentos empties lista only
        // if that call gets a reply. novaEncomenda also triggers this button with performClick
        // after an order is sent.
        binding.btnEliminar.setOnClickListener {

            val operador = SharedPreference(this).getValueString("operador").toString().split("|")[0]
            @Suppress("DEPRECATION")
            val maquina = getDeviceId(this)
            // Parameters are name|value strings handed to createCall together with the function
            // name.
            val params = listOf("maquina|${maquina}" , "operador|${operador}")

            val conn = Connection(
                "DeleteMovimentosMaquinaOperador", params, null
            )
            eliminaLinhasMovimentos(this).execute(conn)
        }


        // The warehouse code is read once here and captured by the key listener, so a later change
        // to the armazem preference is not seen until onCreate runs again. The preference is
        // code|name, and [0] keeps the code.
        @Suppress("DEPRECATION")
        val valueString = SharedPreference(this).getValueString("armazem")!!
        val armazem = valueString.split('|')[0]
        binding.txtCodigoBarras.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only the key-up of Enter triggers a lookup, so one press issues one request, and
                // returning true consumes it. Other keys, including the Enter key-down, return
                // false and reach the field normally.
                if(event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER){

                    // An empty field sends nothing, but the Enter is still consumed.
                    if (binding.txtCodigoBarras.text.toString() != "") {
                        val valor = binding.txtCodigoBarras.text.toString()
                        val params = listOf("codbarras|${valor}", "armazem|${armazem}")

                        val conn = Connection(
                            "getLinhaArtigo", params, null
                        )
                        getLinha(this@CriaEncomenda).execute(conn)
                    }


                    return true
                }else{
                    return false
                }
            }

        })

        // listaArmazens is cleared before getArmazens appends to it, so a recreated activity does
        // not list each warehouse twice. The three tasks started here use AsyncTask.execute, which
        // runs tasks one after another in submission order: clients load first, then warehouses,
        // then pending movements.
        listaArmazens = mutableListOf()
        var conn = Connection(
            "getClientes", null, null
        )
        getClientes(this).execute(conn)
        conn= Connection(
            "getArmazem", null, null
        )
        getArmazens(this).execute(conn)

        @Suppress("DEPRECATION")
        val operador = SharedPreference(this).getValueString("operador").toString().split("|")[0]
        @Suppress("DEPRECATION")
        val maquina = getDeviceId(this)
        // The same device and operator key used for every movement call restores the lines scanned
        // earlier and not yet turned into an order; getLinhasMovimentos re-fetches each of them
        // into lista.
        val params1 = listOf("maquina|${maquina}" , "operador|${operador}")


        @Suppress("DEPRECATION")
        val conn1 = Connection(
            "DevolveMovimentosMaquinaOperador", params1, null
        )
        getLinhasMovimentos(this).execute(conn1)
    }



    /**
     * Asks for the client of the order. Entries in clientes are code|name and are shown as code-
     * name. On confirm the first '- ' is turned back into a pipe, and the text must equal an entry
     * exactly for that entry's code to be sent; an empty field or any other text sends client 0.
     * Transferência switches to the warehouse transfer flow instead.
     */
    fun popupCliente(){

        @Suppress("DEPRECATION", "UNCHECKED_CAST")

        val popup = LayoutInflater.from(this).inflate(R.layout.popup_cliente, null)
        val alert = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AlertTerminar))
        alert.setTitle("Terminar Encomenda")
        alert.setView(popup)
        val txtCliente       = popup.findViewById<AutoCompleteTextView>(R.id.txtCliente)
        val listaClientes    = mutableListOf<String>()
        clientes.forEach {
            listaClientes.add(it.replace("|", "- "))
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, listaClientes)
        txtCliente.setAdapter(adapter)
        alert.setPositiveButton("Confirmar") { dialog, which ->
            var cliente = txtCliente.text.toString().replaceFirst("- ", "|")
            if(cliente == ""){
                cliente = "0"
            }else{
                // The first exact match wins, and its code, the part before the pipe, replaces the
                // text. Example: 15- LOJA becomes 15|LOJA, matches that entry and yields 15, while
                // typing only 15 matches nothing and yields 0.
                var existe = false
                clientes.forEach {
                    if(it == cliente && existe == false){
                        cliente = it.split('|')[0]
                        existe = true
                    }
                }
                if(!existe){
                    cliente = "0"
                }
            }
            @Suppress("DEPRECATION")
            val operador = SharedPreference(this).getValueString("operador")!!.split('|')[0]
            // An empty tipo is sent for client orders. Armazem and ArmazemFilial both take the
            // code part of the armazem preference, with 1 as the fallback for Armazem.
            val tipo = ""
            var armazem = "1"
            var t = 1
            val temp        = SharedPreference(this).getValueString("armazem")
            var armazemFilial = ""
            if (temp != null) {
                armazem = temp.split('|')[0]
                armazemFilial =  temp.split('|')[0]
            }
            // Info is the whole armazem preference with pipes turned into dots, followed by .1.
            // Example: 3|ARM gives 3.ARM.1.
            var info = temp!!.replace('|', '.')
            info += "." + t

            val encomenda = EncomendasRequestDto()
            encomenda.ArmazemFilial = armazemFilial
            encomenda.Tipo = tipo
            encomenda.Armazem = armazem
            encomenda.Cliente = cliente
            encomenda.Operador = operador
            encomenda.Info = info
            // The request holds lista itself and Gson serializes it on the next line, so the body
            // reflects the lines as they are when Confirmar is tapped.
            encomenda.EncomendaLinhas = lista

            val gson = Gson()
            val json = gson.toJson(encomenda)

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body      = json.toRequestBody(mediaType)

            val conn = Connection(
                "novaEncomendaCabecalho", null, body
            )
            // movimentoArmazem false selects the client path in novaEncomenda, which also posts
            // the total price of the lines.
            novaEncomenda(this, tipo, armazem, false).execute(conn)
        }
        alert.setNegativeButton("Cancelar") { dialog, which ->
            dialog.cancel()
        }
        // The neutral button leaves the client choice and opens the transfer popup, which leads
        // through the date and time pickers to a request sent with movimentoArmazem true.
        alert.setNeutralButton("Transferência"
        ) { dialog, which ->
            popupArmazens()
        }
        alert.show()
    }

    /**
     * Both shared lists are reset because they outlive the activity; without this the next screen
     * would start with the previous lines and duplicated warehouses.
     */
    override fun onDestroy() {
        super.onDestroy()
        lista = mutableListOf()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
        listaArmazens = mutableListOf()
    }

    /**
     * Receives the custom-message broadcasts registered in onCreate; a missing item extra becomes
     * the text null and is passed on as the barcode.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private val broadCastReceiver: BroadcastReceiver = object: BroadcastReceiver(){
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val cb = intent?.getStringExtra("item").toString()
            popupQuantidade(cb)

        }
    }

    /**
     * Lets the user set the quantity of the line whose codigoBarras equals codBarras. OK with a
     * value above 0.1 sets quantidade and recomputes stock from stockFixo, while a smaller value
     * removes the line. Either way the list is redrawn, the barcode field is cleared and
     * RetificaMovimento sends the typed text as the new quantity. A parse error, or no line with
     * that barcode when a quantity is set, shows Valor Inválido and reopens the popup.
     */
    fun popupQuantidade(codBarras: String) {

        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val popup = LayoutInflater.from(this).inflate(R.layout.popup_quantidade, null)
        val alert = AlertDialog.Builder(this, R.style.AlertTerminarBotoesSeparados)
        alert.setTitle("Quantidade")
        alert.setView(popup)
        val txtQT = popup.findViewById<EditText>(R.id.txtQT)

        // Tapping the field clears it so a new number can be typed without deleting the old one.
        txtQT.setOnClickListener {
            txtQT.setText("")
        }
        txtQT.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning false leaves the IME action to the default handling.
                return false
            }
        })

        alert.setPositiveButton("OK") { dialog, which ->
            try {
                val temp = txtQT.text.toString()
                // toFloat throws NumberFormatException for empty or non-numeric text, which the
                // catch below turns into a retry. Example: 2,5 fails while 2.5 is accepted.
                quantidade = temp.toFloat()

                // Example: 3 with stockFixo 10 sets quantidade 3 and stock 7, while 0 removes the
                // line instead.
                if (quantidade > 0.1){
                    lista.first {
                        it.codigoBarras == codBarras
                    }.quantidade = quantidade

                    // Each lookup finds the first line with that barcode, so only that line is
                    // updated when several lines share it.
                    lista.first { it.codigoBarras == codBarras }.stock = lista.first { it.codigoBarras == codBarras }.stockFixo - quantidade
                }
                else{
                    // The filter builds a new list and reassigns lista, dropping every line with
                    // that barcode.
                    lista = lista.filter {
                        it.codigoBarras != codBarras
                    }.toMutableList()
                }

                val recyclerView : RecyclerView = findViewById(R.id.listaNovaEncomenda)
                recyclerView.layoutManager = LinearLayoutManager(this)
                adapter = AdapterNovaEncomenda(this, lista)
                recyclerView.setAdapter(adapter)
                binding.txtCodigoBarras.setText("")


                @Suppress("DEPRECATION")
                val operador = SharedPreference(this).getValueString("operador").toString().split("|")[0]
                @Suppress("DEPRECATION")
                val maquina = getDeviceId(this)
                val linha = codBarras
                // The server receives the text exactly as typed, while lista holds it as a float.
                // Document type SP and number 1 are fixed for every movement in this screen.
                var quantidadeLinha = temp
                val params2 = listOf("maquina|${maquina}", "operador|${operador}", "tipoDocumento|" + "SP", "numeroDocumento|" + "1", "linha|${linha}", "quantidade|${quantidadeLinha}")
                val conn2 = Connection(
                    "RetificaMovimento", params2, null
                )
                setMovimentoPda(this).execute(conn2)

            }
            catch (e: Exception){
                val erro = Toast.makeText(this, "Valor Inválido", Toast.LENGTH_LONG)
                erro.show()
                dialog.cancel()
                // The popup reopens until a valid value is given or Cancel is pressed.
                popupQuantidade(codBarras)
            }
        }

        alert.setNegativeButton("Cancelar") { dialog, which ->

            @Suppress("DEPRECATION")
            val operador = SharedPreference(this).getValueString("operador").toString().split("|")[0]
            @Suppress("DEPRECATION")
            val maquina = getDeviceId(this)
            val linha = codBarras
            // Cancel leaves the line as it is and reports quantity 1, the same quantity that
            // getLinha gives a newly scanned line before the popup is answered.
            val quantidadeLinha = 1
            val params2 = listOf("maquina|${maquina}", "operador|${operador}", "tipoDocumento|" + "SP", "numeroDocumento|" + "1", "linha|${linha}", "quantidade|${quantidadeLinha}")
            val conn2 = Connection("RetificaMovimento", params2, null)
            setMovimentoPda(this).execute(conn2)


            dialog.cancel()
        }

        alert.show()
        // Focus is requested after show so the quantity field is active once the dialog is on
        // screen.
        txtQT.requestFocus()
    }

    /**
     * First step of the transfer flow. The picker opens on today, and its callback compares the
     * chosen day with today after zeroing both times to midnight, so only the day counts. A past
     * day shows a toast and reopens the picker with the same arguments, while today or later moves
     * on to showTimePicker. Example: picking today passes, since midnight is not before midnight,
     * and yesterday is rejected.
     */
    fun showDatePicker(context: Context, armazemDestino: String, carga : String,descarga : String,expedeciao : String, requisicao : String) {
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                val selectedCalendar = Calendar.getInstance()
                selectedCalendar.set(year, month, dayOfMonth)
                selectedCalendar[Calendar.HOUR_OF_DAY] = 0
                selectedCalendar[Calendar.MINUTE] = 0
                selectedCalendar[Calendar.SECOND] = 0
                selectedCalendar[Calendar.MILLISECOND] = 0

                val currentCalendar = Calendar.getInstance()
                currentCalendar[Calendar.HOUR_OF_DAY] = 0
                currentCalendar[Calendar.MINUTE] = 0
                currentCalendar[Calendar.SECOND] = 0
                currentCalendar[Calendar.MILLISECOND] = 0

                if (selectedCalendar.before(currentCalendar)) {
                    // Selecionar uma data passada é inválido
                    showToast("Escolha uma data futura ou de hoje.")
                    // Mostrar novamente o DatePickerDialog
                    showDatePicker(context, armazemDestino, carga, descarga, expedeciao, requisicao)
                } else {
                    // Data válida, prosseguir para o TimePickerDialog
                    showTimePicker(year, month, dayOfMonth, selectedCalendar, armazemDestino, carga,descarga,expedeciao,requisicao)
                }
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )


        // Touches outside do not close the picker; backing out of it ends the transfer without
        // sending anything.
        datePickerDialog.setCanceledOnTouchOutside(false)
        datePickerDialog.show()
    }

    /**
     * Second step of the transfer flow. The chosen hour and minute are written into
     * selectedCalendar. If that day is today, the time must not be earlier than the current hour
     * and minute, otherwise a toast appears and the picker reopens. An accepted time builds and
     * posts the transfer request with movimentoArmazem true.
     */
    fun showTimePicker(
        year: Int,
        month: Int,
        dayOfMonth: Int,
        selectedCalendar: Calendar,
        armazemDestino: String,
        carga : String,
        descarga : String,
        expedicao : String,
        requisicao : String
    ) {
        // Now is taken when the picker is created, not when a time is chosen, so a dialog left
        // open compares against that earlier moment. It is also the picker's starting time, shown
        // in 24-hour form.
        val currentCalendar = Calendar.getInstance()
        val timePickerDialog = TimePickerDialog(
            this,
            { _, hourOfDay, minute ->
                selectedCalendar[Calendar.HOUR_OF_DAY] = hourOfDay
                // Example: at 14:30, choosing 14:30 today is accepted, 14:29 today is rejected,
                // and 09:00 on a later day is accepted.
                selectedCalendar[Calendar.MINUTE] = minute
                // Day of year and year together identify today; any later day skips the time check
                // and goes to the else branch below.
                if (selectedCalendar[Calendar.DAY_OF_YEAR] == currentCalendar[Calendar.DAY_OF_YEAR] && selectedCalendar[Calendar.YEAR] == currentCalendar[Calendar.YEAR]) {
                    // A data escolhida é hoje e a hora deve ser futura
                    if(selectedCalendar[Calendar.HOUR_OF_DAY] < currentCalendar[Calendar.HOUR_OF_DAY] || (selectedCalendar[Calendar.HOUR_OF_DAY] == currentCalendar[Calendar.HOUR_OF_DAY] && selectedCalendar[Calendar.MINUTE] < currentCalendar[Calendar.MINUTE]))
                    {
                        // Hora escolhida deve ser futura
                        showToast("Escolha uma hora futura.")
                        // Mostrar novamente o TimePickerDialog
                        showTimePicker(year, month, dayOfMonth, selectedCalendar, armazemDestino,carga,descarga,expedicao,requisicao)
                    } else {
                        // Data e hora válidas
                        @Suppress("DEPRECATION")
                        val operador = SharedPreference(this).getValueString("operador")!!.split('|')[0]
                        // This request mirrors the client one in popupCliente, except that Armazem
                        // has no fallback code and Cliente carries the destination warehouse code.
                        // Carga, Descarga, Expedicao, the requisition text and the shipping date
                        // are added.
                        val tipo = ""
                        var armazem = ""
                        var t = 1

                        val temp        = SharedPreference(this).getValueString("armazem")
                        var armazemFilial = ""
                        if (temp != null) {
                            armazem = temp.split('|')[0]
                            armazemFilial =  temp.split('|')[0]
                        }
                        var info = temp!!.replace('|', '.')
                        info += "." + t

                        // The date picker zeroed the seconds, and the pattern keeps only two-digit
                        // day and month, four-digit year and 24-hour time in the device locale.
                        val localDateTimeStr = selectedCalendar.time
                        val formato = "dd/MM/yyyy HH:mm"
                        val formatoData = SimpleDateFormat(formato, Locale.getDefault())
                        val dataHoraFormatada = formatoData.format(localDateTimeStr)
                        val encomenda = EncomendasRequestDto()
                        encomenda.ArmazemFilial = armazemFilial
                        encomenda.Tipo = tipo
                        encomenda.Armazem = armazem
                        encomenda.Cliente = armazemDestino
                        encomenda.Operador = operador
                        encomenda.Info = info
                        encomenda.Carga = carga
                        encomenda.Descarga = descarga
                        encomenda.Expedicao = expedicao
                        encomenda.DataExpedicao = dataHoraFormatada
                        encomenda.EncomendaLinhas = lista
                        encomenda.Requisicao = requisicao

                        val gson = Gson()
                        val json = gson.toJson(encomenda)

                        val mediaType = "application/json; charset=utf-8".toMediaType()
                        val body      = json.toRequestBody(mediaType)

                        val conn = Connection(
                            "novaEncomendaCabecalho", null, body
                        )
                        // The destination code is passed on as armazemDestino, and true selects
                        // the transfer path in novaEncomenda, which posts no price.
                        novaEncomenda(this, tipo, armazemDestino, true).execute(conn)
                    }
                } else {

                    // Same request as the today branch; a day after today needs no time check.
                    @Suppress("DEPRECATION")
                    val operador = SharedPreference(this).getValueString("operador")!!.split('|')[0]
                    val tipo = ""
                    var armazem = ""
                    var t = 1
                    val temp        = SharedPreference(this).getValueString("armazem")
                    var armazemFilial = ""
                    if (temp != null) {
                        armazem = temp.split('|')[0]
                        armazemFilial =  temp.split('|')[0]
                    }
                    var info = temp!!.replace('|', '.')
                    info += "." + t

                    val localDateTimeStr = selectedCalendar.time
                    val formato = "dd/MM/yyyy HH:mm"
                    val formatoData = SimpleDateFormat(formato, Locale.getDefault())
                    val dataHoraFormatada = formatoData.format(localDateTimeStr)

                    val encomenda = EncomendasRequestDto()
                    encomenda.ArmazemFilial = armazemFilial
                    encomenda.Tipo = tipo
                    encomenda.Armazem = armazem
                    encomenda.Cliente = armazemDestino
                    encomenda.Operador = operador
                    encomenda.Info = info
                    encomenda.Carga = carga
                    encomenda.Descarga = descarga
                    encomenda.Expedicao = expedicao
                    encomenda.DataExpedicao = dataHoraFormatada
                    encomenda.EncomendaLinhas = lista
                    encomenda.Requisicao = requisicao

                    val gson = Gson()
                    val json = gson.toJson(encomenda)

                    val mediaType = "application/json; charset=utf-8".toMediaType()
                    val body      = json.toRequestBody(mediaType)

                    val conn = Connection(
                        "novaEncomendaCabecalho", null, body
                    )
                    novaEncomenda(this, tipo, armazemDestino, true).execute(conn)
                }
            },
            currentCalendar[Calendar.HOUR_OF_DAY],
            currentCalendar[Calendar.MINUTE],
            true
        )
        timePickerDialog.show()
    }
    /**
     * Member extension, so it is usable only inside this activity; called with the activity as
     * receiver, it shows a short toast.
     */
    fun Context.showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Collects the transfer parameters: the destination warehouse from listaArmazens, the loading
     * and unloading place and the transport, each from a fixed pair of options, plus the
     * requisition text. There is no cancel button; back closes the dialog without effect.
     * Confirmar hands the choices to showDatePicker.
     */
    fun popupArmazens() {

        @Suppress("DEPRECATION", "UNCHECKED_CAST")

        val popup = LayoutInflater.from(this).inflate(R.layout.popup_armazens, null)
        val alert = AlertDialog.Builder(this, R.style.AlertTerminarBotoesSeparados)
        alert.setTitle("Parametrizações")
        alert.setView(popup)
        //---------------------------------------------------------------------------------------
        //------------------------------------Armazém destino------------------------------------
        //--------------------------------------------------------------------------------------
        //inicializar componentes e armazem(spinner)
        val spinner = popup.findViewById<Spinner>(R.id.armazemSpinner)
        // Entries are codigo-nome strings built by getArmazens, which leaves out the current
        // warehouse.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listaArmazens)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        //---------------------------------------------------------------------------------------
        //------------------------------------Carga------------------------------------------
        //--------------------------------------------------------------------------------------
        val listaCarga = listOf<String>("N/MORADA", "V/MORADA")
        val spinnerCarga = popup.findViewById<Spinner>(R.id.carga)
        val adapterCarga = ArrayAdapter(this, android.R.layout.simple_spinner_item, listaCarga)
        adapterCarga.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCarga.adapter = adapterCarga
        //---------------------------------------------------------------------------------------
        //------------------------------------Descarga-------------------------------------------
        //--------------------------------------------------------------------------------------
        val listaDescarga = listOf<String>("N/MORADA", "V/MORADA")
        val spinnerDescarga = popup.findViewById<Spinner>(R.id.descarga)
        val adapterDescarga =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, listaDescarga)
        adapterDescarga.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDescarga.adapter = adapterDescarga
        //---------------------------------------------------------------------------------------
        //------------------------------------Expedição------------------------------------------
        //--------------------------------------------------------------------------------------
        val listaExpedicao = listOf<String>("N/VIATURA", "V/VIATURA")
        val spinnerExpedicao = popup.findViewById<Spinner>(R.id.expedicao)
        val adapterExpedicao =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, listaExpedicao)
        adapterExpedicao.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerExpedicao.adapter = adapterExpedicao

        //---------------------------------------------------------------------------------------
        //------------------------------------POPUP------------------------------------------
        //--------------------------------------------------------------------------------------
        alert.setPositiveButton(
            "Confirmar"
        ) { dialog, which ->

            var armazemDestino = spinner.selectedItem.toString().split('-')[0]
            val carga = spinnerCarga.selectedItem.toString()
            val descarga = spinnerDescarga.selectedItem.toString()
            val expedeciao = spinnerExpedicao.selectedItem.toString()
            // The requisition is read from txtObservacoes2 and sent as Requisicao.
            val txtRequisicao = popup.findViewById<EditText>(R.id.txtObservacoes2)
            var requisicao = txtRequisicao.text.toString()
            // armazemDestino is the text up to the first '-' of the chosen entry, for example
            // 4-Central gives 4. With no entries loaded the selection is null and the code becomes
            // the text null. All values go on to the date picker unchanged.
            showDatePicker(this,armazemDestino,carga, descarga, expedeciao, requisicao)
        }

        alert.show()
    }

    /**
     * ANDROID_ID is an identifier kept by the system per device, scoped to the app signing key on
     * Android 8 and later. The code uses it as the maquina key for all movement calls. The return
     * type is nullable, as Settings.Secure.getString is.
     */
    @Suppress("DEPRECATION")
    fun getDeviceId(context: Context): String? {
        @Suppress("DEPRECATION")
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    fun playErrorSound() {

    }

    /**
     * Posts the order request and, once a reply arrives, clears the order locally and on the
     * server. A non-cancelable loading dialog covers the screen while the call runs, and
     * movimentoArmazem chooses between the transfer and client completions.
     */
    class novaEncomenda(private val contexto:CriaEncomenda, private var tipo:String,
        private val armazemDestino:String, private val movimentoArmazem:Boolean) : AsyncTask<Connection, Void, String>() {
        val alert: AlertDialog = AlertDialog.Builder(contexto).create()
        override fun onPreExecute() {
            super.onPreExecute()
            val inflator = LayoutInflater.from(contexto).inflate(R.layout.loading, null)
            alert.setView(inflator)
            alert.setCancelable(false) // We set this to false don't cancel when user touch screen
            alert.show()
        }
        /**
         * execute blocks this background thread. A reply with any HTTP status counts as output;
         * only a thrown exception leaves the result as erroRede.
         */
        override fun doInBackground(vararg conn: Connection?): String? {
            val call   = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            var output = "erroRede"

            try {
                val response = call.execute()
                var json     = response.body!!.string()
                output       = json
            }
            catch(e:Exception){
            }

            return output
        }

        override fun onPostExecute(output:String) {
            super.onPostExecute(output)

            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
            val listType = object : TypeToken<String>() { }.type
            val doc: String = gson.fromJson(output, listType)

            @Suppress("DEPRECATION")
            val operador = SharedPreference(contexto).getValueString("operador")!!.split('|')[0]
            var t        = 1
            val temp     = SharedPreference(contexto).getValueString("armazem")
            var armazem  = ""
            if (temp != null) {
                armazem =  temp.split('|')[0]
            }
            tipo = "NOVA"
            // Com erro de rede a encomenda não foi enviada: as linhas e os movimentos ficam
            if(movimentoArmazem && output != "erroRede"){
                // Transfer completion. The action is tied to the element equal to lista.last(), so
                // it runs when the final element is reached: success toast, a new empty lista and
                // adapter, then a click on btnEliminar to delete this device's movements on the
                // server. Reassigning lista inside forEach does not disturb the loop, which keeps
                // iterating the old list object.
                lista.forEach {
                    if(it == lista.last()) {
                        val erro = Toast.makeText(contexto, "Artigos separados com Sucesso!", Toast.LENGTH_LONG)
                        val view: View? = erro.view
                        if (view != null) {
                            view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(contexto, R.color.btnVerde))
                            val text = view.findViewById<TextView>(android.R.id.message)
                            text.setTextColor(ContextCompat.getColor(contexto, R.color.preto))
                        }
                        erro.show()

                        lista = mutableListOf()
                        val recyclerView : RecyclerView = contexto.findViewById(R.id.listaNovaEncomenda)
                        recyclerView.layoutManager = LinearLayoutManager(contexto)
                        contexto.adapter = AdapterNovaEncomenda(contexto, lista)
                        recyclerView.setAdapter(contexto.adapter)


                        // performClick goes through the same server-first deletion as the button,
                        // so lista is emptied again only if that call gets a reply.
                        contexto.binding.btnEliminar.performClick()
                    }
                    t++
                }
            }else if(output != "erroRede"){
                // Client completion. precoVenda of every line is summed as BigDecimal so decimal
                // prices add exactly. Example: 12.50 and 3.20 give 15.70, sent as preco|15.70.
                var precoTotal = BigDecimal.ZERO
                lista.forEach {

                    var info = ""
                    info = temp!!.replace('|', '.')
                    info += "." + t

                    precoTotal += it.precoVenda

                    t++
                    if(it == lista.last()) {
                        // The total is sent only when the last line is reached, through
                        // setPrecoEncomenda. The list is then reset and the server movements
                        // deleted, as in the transfer path.
                        val params = listOf("preco|"+precoTotal)
                        val conn = Connection(
                            "setPrecoEncomenda", params, null
                        )
                        setPrecoEncomenda(contexto).execute(conn)

                        val toast = Toast.makeText(contexto, "Artigos separados com Sucesso!", Toast.LENGTH_LONG)
                        val view: View? = toast.view
                        if (view != null) {
                            view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(contexto, R.color.btnVerde))
                            val text = view.findViewById<TextView>(android.R.id.message)
                            text.setTextColor(ContextCompat.getColor(contexto, R.color.preto))
                        }
                        toast.show()

                        lista = mutableListOf()
                        val recyclerView : RecyclerView = contexto.findViewById(R.id.listaNovaEncomenda)
                        recyclerView.layoutManager = LinearLayoutManager(contexto)
                        contexto.adapter = AdapterNovaEncomenda(contexto, lista)
                        recyclerView.setAdapter(contexto.adapter)

                        contexto.binding.btnEliminar.performClick()
                    }
                }
            }

            // With erroRede neither branch ran, so only this toast appears; the loading dialog is
            // dismissed on every outcome.
            if( output == "erroRede"){
                val erro = Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG)
                erro.show()
            }
            alert.dismiss()
        }
    }

    /**
     * Sends the order total computed in novaEncomenda behind the same loading dialog; the reply is
     * only checked for erroRede.
     */
    class setPrecoEncomenda(private val contexto: CriaEncomenda) : AsyncTask<Connection, Void, String>() {
        val alert: AlertDialog = AlertDialog.Builder(contexto).create()

        override fun onPreExecute() {
            super.onPreExecute()
            val inflator = LayoutInflater.from(contexto).inflate(R.layout.loading, null)
            alert.setView(inflator)
            alert.setCancelable(false) // We set this to false don't cancel when user touch screen
            alert.show()
        }

        override fun doInBackground(vararg conn: Connection?): String? {
            val call   = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            var output = "erroRede"

            try {
                val response = call.execute()
                var json     = response.body!!.string()
                output       = json
            }
            catch(e: Exception){
            }

            return output
        }

        override fun onPostExecute(output:String) {
            if( output == "erroRede"){
                val erro = Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG)
                erro.show()
            }
            alert.dismiss()
        }
    }

    /**
     * Runs DeleteMovimentosMaquinaOperador without a loading dialog. On any reply other than
     * erroRede it empties lista and shows it through a new adapter.
     */
    class eliminaLinhasMovimentos(private val contexto: CriaEncomenda) : AsyncTask<Connection, Void, String>() {
        override fun doInBackground(vararg conn: Connection?): String? {
            val call     = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            try {
                val response = call.execute()
                var json     = response.body!!.string()
                return json
            }
            catch(e: Exception){
                return "erroRede"
            }
        }
        override fun onPostExecute(output:String) {
            super.onPostExecute(output)
            // Sem rede as linhas não foram eliminadas no servidor: ficam também no ecrã
            if( output == "erroRede"){
                Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG).show()
                return
            }

            lista = mutableListOf()
            val recyclerView : RecyclerView = contexto.findViewById(R.id.listaNovaEncomenda)
            recyclerView.layoutManager = LinearLayoutManager(contexto)
            contexto.adapter = AdapterNovaEncomenda(contexto, lista)
            recyclerView.setAdapter(contexto.adapter)

        }
    }

    /**
     * Restores the order after onCreate. The reply is a JSON array of MovimentosDto stored in
     * listaMovimentos, and each entry's linha is looked up as a barcode with getLinhaArtigo. Each
     * lookup is a separate getLinhasExistentes task carrying that movement's quantidade, queued in
     * the order of the movements.
     */
    class getLinhasMovimentos(private val contexto: CriaEncomenda) : AsyncTask<Connection, Void, String>() {
        override fun doInBackground(vararg conn: Connection?): String? {

            val call     = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            try {
                val response = call.execute()
                var json     = response.body!!.string()
                return json
            }
            catch(e: Exception){
                return "erroRede"
            }
        }

        override fun onPostExecute(output:String) {
            super.onPostExecute(output)
            // A resposta de erro de rede não é JSON válido
            if( output == "erroRede"){
                Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG).show()
                return
            }

            val gson = Gson()
            val listType = object : TypeToken<MutableList<MovimentosDto>>() { }.type
            listaMovimentos = gson.fromJson(output, listType)

            listaMovimentos.forEach{
                @Suppress("DEPRECATION")
                val valueString = SharedPreference(contexto).getValueString("armazem")!!
                val armazem     = valueString.split('|')[0]

                val params = listOf("codbarras|${it.linha}","armazem|${armazem}")
                val conn = Connection(
                    "getLinhaArtigo", params, null
                )
                getLinhasExistentes(contexto, it.quantidade).execute(conn)
            }
        }
    }


    /**
     * Looks up one typed barcode and merges the returned line into lista. A new line gets quantity
     * 1 and opens the quantity popup. A line already present, matched by codigoBarras or by a
     * non-null codbarras2, gets one more unit and an AdicionaMovimento call for 1. Decoding
     * failures go to the catch, which tells a network error apart from an unknown article.
     */
    class getLinha(private val contexto: CriaEncomenda) : AsyncTask<Connection, Void, String>() {
        val alert: AlertDialog = AlertDialog.Builder(contexto).create()

        override fun onPreExecute() {
            super.onPreExecute()
            val inflator = LayoutInflater.from(contexto).inflate(R.layout.loading, null)
            alert.setView(inflator)
            alert.setCancelable(false) // We set this to false don't cancel when user touch screen
            alert.show()
        }

        override fun doInBackground(vararg conn: Connection?): String? {
            val call   = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            var output = "erroRede"

            try {
                val response = call.execute()
                var json     = response.body!!.string()
                output       = json
            }
            catch(e: Exception){
            }

            return output
        }

        override fun onPostExecute(output:String) {
            super.onPostExecute(output)
            val gson = Gson()

            try {
                val listType = object : TypeToken<EncomendasLinDto>() {}.type
                // A reply that is not a JSON object, including the erroRede sentinel, makes
                // fromJson throw, and a null result is rejected by the non-null declaration; both
                // end in the catch below.
                val linha: EncomendasLinDto = gson.fromJson(output, listType)

                if (lista.isEmpty()) {

                    // The popup is opened before the line is added, but its OK handler only runs
                    // when the user taps it, and by then the line is in lista. Example: stockFixo
                    // 10 gives stock 9 for the first unit.
                    contexto.popupQuantidade(linha.codigoBarras)
                    linha.quantidade = 1F
                    linha.stock      = linha.stockFixo - 1
                    lista.add(linha)
                }
                else{
                    var existe = false
                    lista.forEach {
                        if(it.codigoBarras == linha.codigoBarras){
                            existe = true
                            // Every matching line is incremented, and each match sends its own
                            // AdicionaMovimento for 1 unit.
                            it.quantidade+=1F
                            it.stock -= 1F
                            @Suppress("DEPRECATION")
                            val operador = SharedPreference(contexto).getValueString("operador").toString().split("|")[0]
                            @Suppress("DEPRECATION")
                            val maquina = contexto.getDeviceId(contexto)
                            val linha = it.codigoBarras
                            var quantidadeLinha = 1
                            val params2 = listOf("maquina|${maquina}", "operador|${operador}", "tipoDocumento|" + "SP", "numeroDocumento|" + "1", "linha|${linha}", "quantidade|${quantidadeLinha}")
                            val conn2 = Connection(
                                "AdicionaMovimento", params2, null
                            )
                            setMovimentoPda(contexto).execute(conn2)
                        }
                        else if(it.codbarras2 == linha.codbarras2 && linha.codbarras2 != null){
                            existe = true
                            it.quantidade+=1F
                            it.stock -= 1F
                            val operador = SharedPreference(contexto).getValueString("operador").toString().split("|")[0]
                            val params2 = listOf("maquina|${contexto.getDeviceId(contexto)}", "operador|${operador}", "tipoDocumento|" + "SP", "numeroDocumento|" + "1", "linha|${it.codigoBarras}", "quantidade|1")
                            setMovimentoPda(contexto).execute(Connection("AdicionaMovimento", params2, null))
                        }
                    }
                    if(!existe){
                        // For a new line in a non-empty list, stock drops by 1 only when stockFixo
                        // is at least 1, and it starts from the stock value in the reply rather
                        // than from stockFixo. As in the empty-list case, no movement is sent
                        // here; the popup's OK or Cancel is what sends one for this line.
                        contexto.popupQuantidade(linha.codigoBarras)
                        linha.quantidade = 1F
                        if(linha.quantidade <= linha.stockFixo){
                            linha.stock -= 1
                        }
                        lista.add(linha)
                    }
                }

                // The list view is rebuilt and the field cleared for the next code.
                val recyclerView : RecyclerView = contexto.findViewById(R.id.listaNovaEncomenda)
                recyclerView.layoutManager = LinearLayoutManager(contexto)

                contexto.adapter = AdapterNovaEncomenda(contexto, lista)
                recyclerView.setAdapter(contexto.adapter)
                contexto.binding.txtCodigoBarras.setText("")
            }
            catch (e:Exception){
                contexto.binding.txtCodigoBarras.setText("")
                // erroRede only shows a toast; any other failure is treated as an unknown article,
                // with a retry dialog and the error sound.
                if( output == "erroRede"){
                    val erro = Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG)
                    erro.show()
                }
                else{
                    val msg = TextView(contexto)
                    msg.text = "Artigo inexistente.\nPretende tentar novamente?"
                    msg.setTextColor(Color.RED)
                    msg.setPadding(50,40,50,0)
                    msg.textSize = 18F
                    AlertDialog.Builder(contexto)
                        .setTitle("Erro")
                        .setView(msg)
                        .setPositiveButton("Sim") { dialog, which ->
                            dialog.dismiss()
                            contexto.binding.txtCodigoBarras.requestFocus()
                            contexto.binding.txtCodigoBarras.setText("")
                        }
                        .setCancelable(false)
                        .show()

                    // mMediaPlayer is created on first use and then reused for every later error.
                    if (mMediaPlayer == null)
                    {
                        mMediaPlayer = MediaPlayer.create(contexto, R.raw.error2)
                    }

                    mMediaPlayer?.start()
                }
            }
            alert.dismiss()
        }
    }


    /**
     * Adds one line restored from a server movement with that movement's quantity. It opens no
     * popup and makes no movement call, since the server already holds the movement. Quantities
     * below 1 add nothing, and lines are not merged by barcode, so each movement becomes its own
     * line. Example: quantidadeArtigo 3 with stockFixo 10 gives quantidade 3 and stock 7.
     */
    class getLinhasExistentes(private val contexto: CriaEncomenda, val quantidadeArtigo:Int) : AsyncTask<Connection, Void, String>() {
        val alert: AlertDialog = AlertDialog.Builder(contexto).create()

        override fun onPreExecute() {
            super.onPreExecute()
            val inflator = LayoutInflater.from(contexto).inflate(R.layout.loading, null)
            alert.setView(inflator)
            alert.setCancelable(false) // We set this to false don't cancel when user touch screen
            alert.show()
        }

        override fun doInBackground(vararg conn: Connection?): String? {
            val call   = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            var output = "erroRede"

            try {
                val response = call.execute()
                var json     = response.body!!.string()
                output       = json
            }
            catch(e: Exception){
            }

            return output
        }

        override fun onPostExecute(output:String) {
            super.onPostExecute(output)
            val gson = Gson()

            try {
                if(quantidadeArtigo >= 1){
                    val listType = object : TypeToken<EncomendasLinDto>() {}.type
                    val linha: EncomendasLinDto = gson.fromJson(output, listType)
                    linha.quantidade = quantidadeArtigo.toFloat()
                    linha.stock      = linha.stockFixo - quantidadeArtigo
                    lista.add(linha)

                    val recyclerView : RecyclerView = contexto.findViewById(R.id.listaNovaEncomenda)
                    recyclerView.layoutManager = LinearLayoutManager(contexto)
                    contexto.adapter = AdapterNovaEncomenda(contexto, lista)
                    recyclerView.setAdapter(contexto.adapter)
                }
            }
            catch (e:Exception){
                // Failures are reported exactly as in getLinha, including the error sound.
                contexto.binding.txtCodigoBarras.setText("")
                if( output == "erroRede"){
                    val erro = Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG)
                    erro.show()
                }
                else{
                    var msg = TextView(contexto)
                    msg.text = "Artigo inexistente.\nPretende tentar novamente?"
                    msg.setTextColor(Color.RED)
                    msg.setPadding(50,40,50,0)
                    msg.textSize = 18F
                    AlertDialog.Builder(contexto)
                        .setTitle("Erro")
                        .setView(msg)
                        .setPositiveButton("Sim") { dialog, which ->
                            dialog.dismiss()
                            contexto.binding.txtCodigoBarras.requestFocus()
                            contexto.binding.txtCodigoBarras.setText("")
                        }
                        .setCancelable(false)
                        .show()

                    if (mMediaPlayer == null)
                    {
                        mMediaPlayer = MediaPlayer.create(contexto, R.raw.error2)
                    }

                    mMediaPlayer?.start()
                }
            }
            alert.dismiss()
        }
    }

    /**
     * Merges one article line into lista the way getLinha does. Increments of an existing line
     * make no movement call, and the empty-list and new-line cases mirror getLinha.
     */
    class getMovimentos(private val contexto: CriaEncomenda) : AsyncTask<Connection, Void, String>() {
        val alert: AlertDialog = AlertDialog.Builder(contexto).create()

        override fun onPreExecute() {
            super.onPreExecute()
            val inflator = LayoutInflater.from(contexto).inflate(R.layout.loading, null)
            alert.setView(inflator)
            alert.setCancelable(false) // We set this to false don't cancel when user touch screen
            alert.show()
        }

        override fun doInBackground(vararg conn: Connection?): String? {
            val call   = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            var output = "erroRede"

            try {
                val response = call.execute()
                var json     = response.body!!.string()
                output       = json
            }
            catch(e: Exception){
            }

            return output
        }

        override fun onPostExecute(output:String) {
            super.onPostExecute(output)
            val gson = Gson()

            try {
                val listType = object : TypeToken<EncomendasLinDto>() {}.type
                val linha: EncomendasLinDto = gson.fromJson(output, listType)
                var existe = false
                // Matching by codigoBarras or by a non-null codbarras2 adds one unit and lowers
                // stock by 1 on each matching line.
                if (!lista.isEmpty()) {
                    lista.forEach {
                        if(it.codigoBarras == linha.codigoBarras){
                            existe = true
                            it.quantidade+=1F
                            it.stock -= 1F
                        }
                        else if(it.codbarras2 == linha.codbarras2 && linha.codbarras2 != null){
                            existe = true
                            fun stockToast(){
                                val erro = Toast.makeText(contexto,"A quantidade a Separar não pode ser maior que o Stock!", Toast.LENGTH_LONG)
                                val view = erro.view
                                view!!.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(contexto, R.color.btnVermelho))
                                val text = view.findViewById<TextView>(android.R.id.message)
                                text.setTextColor(ContextCompat.getColor(contexto, R.color.fundoLinha1))
                                erro.show()
                            }
                            it.quantidade+=1F
                            it.stock -= 1F

                        }
                    }
                    if(!existe){
                        contexto.popupQuantidade(linha.codigoBarras)
                        linha.quantidade = 1F
                        if(linha.quantidade <= linha.stockFixo){
                            linha.stock -= 1
                        }
                        lista.add(linha)
                    }
                }else{
                    contexto.popupQuantidade(linha.codigoBarras)
                    linha.quantidade = 1F
                    linha.stock      = linha.stockFixo - 1
                    lista.add(linha)
                }

                val recyclerView : RecyclerView = contexto.findViewById(R.id.listaNovaEncomenda)
                recyclerView.layoutManager = LinearLayoutManager(contexto)

                contexto.adapter = AdapterNovaEncomenda(contexto, lista)
                recyclerView.setAdapter(contexto.adapter)
                contexto.binding.txtCodigoBarras.setText("")
            }
            catch (e:Exception){
                contexto.binding.txtCodigoBarras.setText("")
                if( output == "erroRede"){
                    val erro = Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG)
                    erro.show()
                }
                else{
                    var msg = TextView(contexto)
                    msg.text = "Artigo inexistente.\nPretende tentar novamente?"
                    msg.setTextColor(Color.RED)
                    msg.setPadding(50,40,50,0)
                    msg.textSize = 18F
                    AlertDialog.Builder(contexto)
                        .setTitle("Erro")
                        .setView(msg)
                        .setPositiveButton("Sim") { dialog, which ->
                            dialog.dismiss()
                            contexto.binding.txtCodigoBarras.requestFocus()
                            contexto.binding.txtCodigoBarras.setText("")
                        }
                        .setCancelable(false)
                        .show()

                    if (mMediaPlayer == null)
                    {
                        mMediaPlayer = MediaPlayer.create(contexto, R.raw.error2)
                    }

                    mMediaPlayer?.start()
                }
            }
            alert.dismiss()
        }
    }


    /**
     * Loads the client list used by popupCliente, whose entries are code|name strings. On
     * erroRede, clientes keeps its previous value and a toast is shown.
     */
    class getClientes(private val contexto: CriaEncomenda) : AsyncTask<Connection, Void, String>() {
        override fun doInBackground(vararg conn: Connection?): String? {
            val call   = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            var output = "erroRede"

            try {
                val response = call.execute()
                var json     = response.body!!.string()
                output       = json
            }
            catch(e: Exception){
            }

            return output
        }

        override fun onPostExecute(output:String) {
            super.onPostExecute(output)
            val gson = Gson()
            // A resposta de erro de rede não é JSON válido
            if (output != "erroRede") {
                val listType = object : TypeToken<MutableList<String>>() {}.type
                clientes = gson.fromJson(output, listType)
            }

            if( output == "erroRede"){
                val erro = Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG)
                erro.show()
            }
        }
    }



     /**
      * Loads the warehouses and appends each as codigo-nome to listaArmazens. The one whose
      * abreviatura equals the saved armazemNome is skipped, so the current warehouse is not
      * offered as a destination. It appends without clearing, which is why onCreate empties the
      * list first. Example: codigo 4 and nome Central give 4-Central.
      */
     class getArmazens(private val contexto: CriaEncomenda) : AsyncTask<Connection, Void, String>() {
        override fun doInBackground(vararg conn: Connection?): String? {

            val call   = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            var output = "erroRede"

            try {
                val response = call.execute()
                var json     = response.body!!.string()
                output       = json
            }
            catch(e: Exception){
            }
            return output
        }

        override fun onPostExecute(output:String) {
            super.onPostExecute(output)
            val gson     = Gson()
            // A resposta de erro de rede não é JSON válido
            if (output != "erroRede") {
                val listType = object : TypeToken<MutableList<ArmazemDto>>() {}.type
                val temp1: MutableList<ArmazemDto> = gson.fromJson(output, listType)

                @Suppress("DEPRECATION")
                val armazemNome = SharedPreference(contexto).getValueString("armazemNome")
                temp1.forEach {
                    if(it.abreviatura != armazemNome){
                        listaArmazens.add("" + it.codigo + '-' + it.nome)
                    }

                }
            }

            if( output == "erroRede"){
                val erro = Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG)
                erro.show()

            }
        }
    }

     /**
      * Sends a single AdicionaMovimento or RetificaMovimento call without a loading dialog, so
      * scanning can go on meanwhile. Only erroRede is reported, and lista is not touched.
      */
     class setMovimentoPda(private val contexto: CriaEncomenda) : AsyncTask<Connection, Void, String>() {

         override fun onPreExecute() {
            super.onPreExecute()

        }
        override fun doInBackground(vararg conn: Connection?): String? {

            val call   = createCall(conn[0]!!.nomeFuncao, conn[0]!!.parametros, conn[0]!!.body)
            var output = "erroRede"

            try {
                val response = call.execute()
                var json     = response.body!!.string()
                output       = json
            }
            catch(e: Exception){
            }
            return output
        }

        override fun onPostExecute(output:String) {
            if( output == "erroRede"){
                val erro = Toast.makeText(contexto,"Erro de Rede", Toast.LENGTH_LONG)
                erro.show()
            }
        }
    }
}
