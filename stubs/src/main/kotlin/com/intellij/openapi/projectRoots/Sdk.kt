// Stand-in for the IntelliJ Platform: an SDK (an interpreter or JDK at a home path), its type and extra data.
package com.intellij.openapi.projectRoots

interface Sdk {
    val name: String
    val homePath: String?
    val sdkType: SdkTypeId
    val sdkAdditionalData: SdkAdditionalData?
}

interface SdkTypeId {
    val name: String
}

/** A kind of SDK; it names the SDKs made from a home path. */
abstract class SdkType(override val name: String) : SdkTypeId {
    abstract fun suggestSdkName(currentSdkName: String?, sdkHome: String): String
}

/** Data a kind of SDK keeps beside the home path. */
interface SdkAdditionalData
