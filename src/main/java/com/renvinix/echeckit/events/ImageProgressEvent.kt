package com.renvinix.echeckit.events

/**
 * Clase que define el evento de progreso de guardado de una imagen
 * @param progress Progreso del guardado de la imagen
 */
class ImageProgressEvent(val progress: Double) {
}
