package com.renvinix.echeckit.events

/**
 * Clase que define el evento de creación de una denuncia
 */
class ReportCreateEvent {
}
