// Stand-in for the IntelliJ Platform: a product build number such as IC-243.1 (its first part is the baseline version).
package com.intellij.openapi.util

class BuildNumber(val productCode: String, val baselineVersion: Int, val buildNumber: Int) {
    override fun toString(): String = "$productCode-$baselineVersion.$buildNumber"
}
