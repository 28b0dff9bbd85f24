package com.renvinix.echeckit.events

/**
 * Clase que define el evento de selección de una sección en el MainActivity
 * @param section Id de la sección seleccionada del menú
 */
class SectionSelectEvent(val section: Int) {
}
