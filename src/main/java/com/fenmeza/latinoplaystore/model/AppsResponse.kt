package com.fenmeza.latinoplaystore.model

/**
 * Modelo que representa la respuesta con la lista de aplicaciones.
 */
data class AppsResponse(
    val apps: List<AppItem>
)
