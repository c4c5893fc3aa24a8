/*
 * A serializable establishment that carries only an id, which defaults to 0, and a name.
 */
package com.peltetra.app.data.models

import java.io.Serializable

data class Establishment(
    val id: Long = 0,
    val name: String
) : Serializable
