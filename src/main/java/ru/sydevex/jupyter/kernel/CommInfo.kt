package ru.sydevex.jupyter.kernel

import kotlinx.serialization.json.JsonObject

/** Инфо об открытом комме (widget'е): target + начальные данные. */
data class CommInfo(val commId: String, val targetName: String, val data: JsonObject)
