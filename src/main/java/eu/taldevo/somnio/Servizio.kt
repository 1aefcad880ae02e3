package eu.taldevo.somnio

// ---- Gli altri servizi ----

private data class Servizio(val icona: Int, val nome: String, val indirizzo: String, val aCosaServe: String)

// ---- Le app sorelle, nella Guida ----

internal data class AppSorella(val icona: Int, val nome: String, val scarica: String?)
