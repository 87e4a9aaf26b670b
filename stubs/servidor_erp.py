#!/usr/bin/env python3
"""Stand-in for the warehouse's ERP server, which can't be had here.

Answers over HTTP on 127.0.0.1 only the functions the app calls through Connection.createCall
(GET /<function>?<parameters>, or POST with a JSON body), computed from the little sample data
below; all state is kept in memory. Usage: python3 stubs/servidor_erp.py [port]  (default 8080,
0 takes a free port); it prints "porta <port>" once it listens."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

# utilizador -> (password, codigo, nome, pode ver preços de custo)
OPERADORES = {"joao": ("1234", 1, "João Silva", True), "maria": ("abcd", 2, "Maria Costa", False)}
ARMAZENS = [{"codigo": 1, "nome": "Armazém Central", "abreviatura": "CEN"},
            {"codigo": 2, "nome": "Armazém Norte", "abreviatura": "NOR"},
            {"codigo": 3, "nome": "Armazém Sul", "abreviatura": "SUL"}]
ARTIGOS = [{"codigoBarras": "5601234000017", "codbarras2": "17", "designacao": "Parafuso M8", "precoVenda": 0.25},
           {"codigoBarras": "5601234000024", "codbarras2": None, "designacao": "Porca M8", "precoVenda": 0.10},
           {"codigoBarras": "5601234000031", "codbarras2": "31", "designacao": "Filtro de óleo", "precoVenda": 12.50}]
# (código de barras, armazém) -> stock
STOCK = {("5601234000017", "1"): 100, ("5601234000017", "2"): 20, ("5601234000024", "1"): 5,
         ("5601234000031", "1"): 10, ("5601234000031", "2"): 3}
CLIENTES = ["101|Oficina Auto Lda", "102|Transportes Lima"]
DOCUMENTOS = [{"teDocumento_Tipo": "OR", "inDocumento_Numero": 501, "filial": "1", "matricula": "AA-00-BB",
               "dhData": "2026-12-01T09:00:00", "teCliente": "Oficina Auto Lda", "inFuncionario": 1, "materiais": []},
              {"teDocumento_Tipo": "OR", "inDocumento_Numero": 502, "filial": "2", "matricula": "CC-11-DD",
               "dhData": "2026-12-02T10:30:00", "teCliente": "Transportes Lima", "inFuncionario": 2, "materiais": []}]
movimentos = {}   # (maquina, operador) -> {código de barras: quantidade}
encomendas = []


def documento(d):
    return {k: v for k, v in d.items() if k not in ("filial", "materiais")}


def login(p, _):
    o = OPERADORES.get(p.get("utilizador", ""))
    if o is None or o[0] != p.get("password"):
        return 401, "Utilizador ou password inválidos"
    return 200, f"{o[1]}|{o[2]}"


def ver_preco_custo(p, _):
    return 200, str(any(str(o[1]) == p.get("operador") and o[3] for o in OPERADORES.values())).lower()


def linha_artigo(p, _):
    cb = p.get("codbarras", "")
    for a in ARTIGOS:
        if cb in (a["codigoBarras"], a["codbarras2"]):
            stock = STOCK.get((a["codigoBarras"], p.get("armazem", "")), 0)
            return 200, json.dumps(dict(a, quantidade=0, stock=stock, stockFixo=stock))
    return 404, "Artigo inexistente"


def pendentes(p):
    return movimentos.setdefault((p.get("maquina"), p.get("operador")), {})


def movimento(somar):
    def funcao(p, _):
        linhas = pendentes(p)
        quantidade = float(p["quantidade"]) + (linhas.get(p["linha"], 0) if somar else 0)
        if quantidade > 0:
            linhas[p["linha"]] = quantidade
        else:
            linhas.pop(p["linha"], None)
        return 200, "OK"
    return funcao


def devolve_movimentos(p, _):
    return 200, json.dumps([{"linha": l, "quantidade": int(q)} for l, q in pendentes(p).items()])


def elimina_movimentos(p, _):
    pendentes(p).clear()
    return 200, "OK"


def nova_encomenda(_, corpo):
    encomenda = json.loads(corpo)
    encomenda["Numero"] = str(len(encomendas) + 1)
    encomendas.append(encomenda)
    return 200, json.dumps(encomenda["Numero"])


def preco_encomenda(p, _):
    if not encomendas:
        return 404, "Sem encomendas"
    encomendas[-1]["Preco"] = p.get("preco")
    return 200, "OK"


def documento_oficina(p, _):
    for d in DOCUMENTOS:
        if str(d["inDocumento_Numero"]) == p.get("numero") and p.get("filial") in ("", d["filial"]) \
                or d["matricula"] == p.get("matricula"):
            return 200, json.dumps(documento(d))
    return 404, "Documento inexistente"


def adiciona_material(_, corpo):
    pedido = json.loads(corpo)
    if not any(str(o[1]) == pedido.get("operador") for o in OPERADORES.values()):
        return 403, "Operador inexistente"
    for d in DOCUMENTOS:
        if d["teDocumento_Tipo"] == pedido.get("tipo") and d["inDocumento_Numero"] == pedido.get("numero"):
            d["materiais"] += pedido.get("linhas", [])
            return 200, "sucesso"
    return 404, "Documento inexistente"


FUNCOES = {"login": login, "verPrecoCusto": ver_preco_custo,
           "getArmazem": lambda p, c: (200, json.dumps(ARMAZENS)),
           "getClientes": lambda p, c: (200, json.dumps(CLIENTES)),
           "getLinhaArtigo": linha_artigo,
           "AdicionaMovimento": movimento(True), "RetificaMovimento": movimento(False),
           "DevolveMovimentosMaquinaOperador": devolve_movimentos,
           "DeleteMovimentosMaquinaOperador": elimina_movimentos,
           "novaEncomendaCabecalho": nova_encomenda, "setPrecoEncomenda": preco_encomenda,
           "getDocumentoOficina": documento_oficina, "getDocumentoOficinaMatricula": documento_oficina,
           "adicionaMaterialDocumento": adiciona_material}


class Pedido(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        funcao = FUNCOES.get(url.path.strip("/"))
        tamanho = int(self.headers.get("Content-Length") or 0)
        if funcao is None:
            estado, texto = 404, "Função inexistente"
        else:
            estado, texto = funcao(dict(parse_qsl(url.query, keep_blank_values=True)), self.rfile.read(tamanho))
        dados = texto.encode()
        self.send_response(estado)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    do_POST = do_GET

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    servidor = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Pedido)
    print("porta", servidor.server_address[1], flush=True)
    servidor.serve_forever()
