package com.renvinix.echeckit.events

/**
 * Clase que define el evento de sincronizacion de la denuncia en segundo plano
 * @param reportId ID de la denuncia sincronizada
 */
class ReportSyncEvent(val reportId: String) {
}
