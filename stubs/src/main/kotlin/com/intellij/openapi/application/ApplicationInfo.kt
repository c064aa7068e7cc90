// Stand-in for the IntelliJ Platform: facts about the running product: the stand-in host's own build.
package com.intellij.openapi.application

import com.intellij.openapi.util.BuildNumber

class ApplicationInfo private constructor(val build: BuildNumber) {
    companion object {
        /**
         * The build is fixed here, unlike the platform, which reports the running product's build.
         */
        private val instance = ApplicationInfo(BuildNumber("IC", 243, 1))

        @JvmStatic
        fun getInstance(): ApplicationInfo = instance
    }
}
