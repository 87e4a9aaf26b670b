package Connection

import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

// Endereço do servidor ERP: esta máquina, salvo se for alterado
var enderecoServidor = "http://127.0.0.1:8080/"

private val cliente = OkHttpClient()

class Connection(val nomeFuncao: String, val parametros: List<String>?, val body: RequestBody?)

// Chama a função nomeFuncao do servidor: cada "nome|valor" é um parâmetro; com body é um POST
fun createCall(nomeFuncao: String, parametros: List<String>?, body: RequestBody?): Call {
    val url = (enderecoServidor + nomeFuncao).toHttpUrl().newBuilder()
    parametros?.forEach {
        val (nome, valor) = it.split('|', limit = 2)
        url.addQueryParameter(nome, valor)
    }
    val pedido = Request.Builder().url(url.build())
    if (body != null) {
        pedido.post(body)
    }
    return cliente.newCall(pedido.build())
}
