// Stand-in for the IntelliJ Platform: makes the Structure view of a file editor.
package com.intellij.ide.structureView

interface StructureViewBuilder
