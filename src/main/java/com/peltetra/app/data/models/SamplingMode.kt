/*
 * Chooses how a session samples its points; each SamplingSession stores one.
 */
package com.peltetra.app.data.models

enum class SamplingMode {
    SIMPLIFICADO,      // Simplified sampling
    KMEANS             // K-means clustering of points
}
