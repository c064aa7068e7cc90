/*
 * Serializable state holding the allowed URL strings as an XML collection.
 */
package ru.sydevex.io

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.CollectionBean

class PersistentUrlStorageState : BaseState() {
    @get:CollectionBean
    val urls by list<String>()
}
