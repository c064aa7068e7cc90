// Stand-in for the IntelliJ Platform: something the IDE can go to (a file place, a tree node).
package com.intellij.pom

interface Navigatable {
    fun navigate(requestFocus: Boolean)
}
