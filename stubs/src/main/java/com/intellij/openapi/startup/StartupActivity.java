// Stand-in for the IntelliJ Platform: runs after a project opens (postStartupActivity).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
    void runActivity(Project project);
}
