// Stand-in for the IntelliJ Platform: a balloon notification; shown = published on the Notifications topic (the host prints it).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Notification {
    private final String groupId;
    private String title;
    private String subtitle;
    private String content;
    private final NotificationType type;
    private Icon icon;
    private boolean important;
    private boolean expired;
    private Project project;
    private final List<AnAction> actions = new ArrayList<>();
    private final List<Runnable> whenExpired = new ArrayList<>();

    public Notification(String groupId, String content, NotificationType type) {
        this(groupId, "", content, type);
    }

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getGroupId() { return groupId; }
    public String getTitle() { return title; }
    public Notification setTitle(String title) { this.title = title; return this; }
    public String getSubtitle() { return subtitle; }
    public Notification setTitle(String title, String subtitle) { this.title = title; this.subtitle = subtitle; return this; }
    public String getContent() { return content; }
    public Notification setContent(String content) { this.content = content; return this; }
    public NotificationType getType() { return type; }
    public Icon getIcon() { return icon; }
    public Notification setIcon(Icon icon) { this.icon = icon; return this; }
    public boolean isImportant() { return important; }
    public Notification setImportant(boolean important) { this.important = important; return this; }
    public Project getProject() { return project; }

    public Notification addAction(AnAction action) { actions.add(action); return this; }

    public Notification addActions(Collection<? extends AnAction> actions) { this.actions.addAll(actions); return this; }

    public List<AnAction> getActions() { return actions; }

    public Notification whenExpired(Runnable runnable) { whenExpired.add(runnable); return this; }

    public boolean isExpired() { return expired; }

    /**
     * Runs the callbacks only on the first call. The platform's expire also hides a shown balloon,
     * and this stub shows none.
     */
    public void expire() {
        if (expired) return;
        expired = true;
        for (Runnable r : whenExpired) r.run();
    }

    public void notify(Project project) {
        this.project = project;
        Application app = ApplicationManager.getApplication();
        if (app == null) return;
        // This stub always uses the application's bus and drops the notification when there is no
        // application. The platform uses the project's bus for a usable project.
        app.getMessageBus().syncPublisher(Notifications.TOPIC).notify(this);
    }
}
