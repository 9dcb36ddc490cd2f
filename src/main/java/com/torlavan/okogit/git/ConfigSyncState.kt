package com.torlavan.okogit.git

/**
 * Estado del repositorio de configuración frente a su upstream.
 */
enum class ConfigSyncState { IN_SYNC, UNSENT, INCOMING, DIVERGED, UNKNOWN }
