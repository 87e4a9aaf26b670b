/*
 * Lets the user choose a warehouse: on creation it fetches getArmazem on an AsyncTask, parses the
 * JSON body into ArmazemDto items and lists them as code-name rows. Tapping a row stores the
 * choice and closes the screen. An IOException is turned into the marker "erroRede", which shows a
 * network-error toast and leaves the list without an adapter.
 */
package com.example.teste

import Connection.Connection
import Connection.createCall
import Model.ArmazemDto
import android.os.AsyncTask
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import definicoes.SharedPreference
import java.io.IOException

// Definições: o armazém do utilizador
class Settings : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        getArmazens(this).execute(Connection("getArmazem", null, null))
    }

    class getArmazens(val contexto: Settings) : AsyncTask<Connection, Void, String>() {
        override fun doInBackground(vararg conn: Connection): String {
            try {
                val response = createCall(conn[0].nomeFuncao, conn[0].parametros, conn[0].body).execute()
                return response.body!!.string()
            } catch (e: IOException) {
                return "erroRede"
            }
        }

        override fun onPostExecute(output: String) {
            if (output == "erroRede") {
                Toast.makeText(contexto, "Erro de Rede", Toast.LENGTH_LONG).show()
                return
            }
            // The anonymous TypeToken subclass keeps the generic list type at runtime, so Gson
            // builds ArmazemDto items rather than maps.
            val listType = object : TypeToken<MutableList<ArmazemDto>>() {}.type
            val armazens: MutableList<ArmazemDto> = Gson().fromJson(output, listType)
            val vista = contexto.findViewById<ListView>(R.id.listaArmazens)!!
            // Rows keep the server's order, so a tapped position indexes armazens directly; code 2
            // with name Armazém Norte shows as "2-Armazém Norte".
            vista.adapter = ArrayAdapter(contexto, android.R.layout.simple_list_item_1, armazens.map { "" + it.codigo + '-' + it.nome })
            // "armazem" guarda "codigo|nome"; "armazemNome" a abreviatura
            vista.setOnItemClickListener { _, _, position, _ ->
                val armazem = armazens[position]
                SharedPreference(contexto).save("armazem", "" + armazem.codigo + '|' + armazem.nome)
                SharedPreference(contexto).save("armazemNome", armazem.abreviatura)
                contexto.finish()
            }
        }
    }
}
