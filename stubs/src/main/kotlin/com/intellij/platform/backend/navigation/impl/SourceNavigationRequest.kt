// Stand-in for the IntelliJ Platform: a navigation to a place in a file's text.
package com.intellij.platform.backend.navigation.impl

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.navigation.NavigationRequest

class SourceNavigationRequest(val file: VirtualFile, val offsetMarker: RangeMarker?) : NavigationRequest
