/*
 * Shows order lines as linha_nova_encomenda rows and reads the mutable list it was given at each
 * bind, so changes to that list appear only after the adapter is notified or replaced. A tap on a
 * row sends a local broadcast "custom-message" with the line's barcode under "item". Whichever
 * receiver is registered for that broadcast decides what the tap does.
 */
package com.example.teste

import Model.EncomendasLinDto
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

class AdapterNovaEncomenda(private val context: Context, private val lista: MutableList<EncomendasLinDto>) :
    RecyclerView.Adapter<AdapterNovaEncomenda.ViewHolder>() {

    /**
     * The four row fields are looked up once per inflated row and reused each time the row is
     * rebound.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val codBarras: TextView = view.findViewById(R.id.linhaCodBarras)!!
        val designacao: TextView = view.findViewById(R.id.linhaDesignacao)!!
        val quantidade: TextView = view.findViewById(R.id.linhaQuantidade)!!
        val stock: TextView = view.findViewById(R.id.linhaStock)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.linha_nova_encomenda, parent, false))
    }

    override fun getItemCount(): Int = lista.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val linha = lista[position]
        holder.codBarras.text = linha.codigoBarras
        holder.designacao.text = linha.designacao
        // Float quantities print with a decimal, so 3 shows as "3.0".
        holder.quantidade.text = linha.quantidade.toString()
        holder.stock.text = linha.stock.toString()
        // Tocar numa linha pede a quantidade desse artigo
        holder.itemView.setOnClickListener {
            val intent = Intent("custom-message")
            intent.putExtra("item", linha.codigoBarras)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }
}
