// Stand-in for the IntelliJ Platform: makes an SDK for a home folder, with a name no other SDK has.
package com.intellij.openapi.projectRoots.impl

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkAdditionalData
import com.intellij.openapi.projectRoots.SdkType
import com.intellij.openapi.projectRoots.SdkTypeId
import com.intellij.openapi.vfs.VirtualFile

object SdkConfigurationUtil {
    /** An SDK of [sdkType] at [homeDir], not yet registered; null when [homeDir] does not exist. */
    @JvmStatic
    fun setupSdk(
        allSdks: Array<Sdk>,
        homeDir: VirtualFile,
        sdkType: SdkType,
        silent: Boolean,
        additionalData: SdkAdditionalData?,
        customSdkSuggestedName: String?,
    ): Sdk? {
        if (!homeDir.exists()) return null
        val base = customSdkSuggestedName ?: sdkType.suggestSdkName(null, homeDir.path)
        val taken = allSdks.map { it.name }.toSet()
        val name = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base ($it)" }.first { it !in taken }
        return SimpleSdk(name, homeDir.path, sdkType, additionalData)
    }

    private data class SimpleSdk(
        override val name: String,
        override val homePath: String?,
        override val sdkType: SdkTypeId,
        override val sdkAdditionalData: SdkAdditionalData?,
    ) : Sdk
}
