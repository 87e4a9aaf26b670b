/*
 * Login screen: pressing Entrar sends the typed user and password to the server's login function
 * on an AsyncTask. Any non-empty body from a successful reply is stored as "operador", and then
 * the menu is started. An HTTP failure, any exception or an empty body all become the empty string
 * and show the invalid-credentials toast instead.
 */
package com.example.teste

import Connection.Connection
import Connection.createCall
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import definicoes.SharedPreference

class Login : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val txtUtilizador = findViewById<EditText>(R.id.txtUtilizador)!!
        val txtPassword = findViewById<EditText>(R.id.txtPassword)!!
        findViewById<Button>(R.id.btnEntrar)!!.setOnClickListener {
            // Each entry is "name|value", and createCall splits at the first '|' only, so a '|'
            // inside the password stays part of it.
            val params = listOf("utilizador|" + txtUtilizador.text, "password|" + txtPassword.text)
            entrar(this).execute(Connection("login", params, null))
        }
    }

    class entrar(val contexto: Login) : AsyncTask<Connection, Void, String>() {
        override fun doInBackground(vararg conn: Connection): String {
            try {
                val response = createCall(conn[0].nomeFuncao, conn[0].parametros, conn[0].body).execute()
                if (response.isSuccessful) {
                    return response.body!!.string()
                }
            } catch (e: Exception) {
            }
            return ""
        }

        // O servidor responde "codigo|nome" do operador, ou recusa
        override fun onPostExecute(result: String) {
            if (result != "") {
                SharedPreference(contexto).save("operador", result)
                contexto.startActivity(Intent(contexto, Menu::class.java))
            } else {
                Toast.makeText(contexto, "Utilizador ou password inválidos", Toast.LENGTH_LONG).show()
            }
        }
    }
}
