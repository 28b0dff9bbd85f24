package com.renvinix.echeckit.interfaces

import android.location.Address

import com.google.android.gms.maps.model.LatLng

/**
 * Interfaz que define los callbacks para cuando se obtiene la información de una dirección
 */
interface AddressListener {
    fun onAddressReceived(address: Address)
    /**
     * latLng may be null, so an error can be reported without any coordinates.
     */
    fun onAddressError(latLng: LatLng?)
    fun onCoordinatesReceived(address: Address)
    fun onCoordinatesError()
}
