package com.renvinix.echeckit.interfaces

/**
 * Interfaz que define los callbacks para cuando la galería queda vacía
 */
interface GalleryEmptyListener {
    /**
     * Called when the gallery has no images left to show.
     */
    fun onGalleryEmpty()
}
