/*
 * A per-project service that posts IDE notifications and logs errors. Most showNotification
 * overloads fill in defaults and feed one core method. That method moves a caption longer than 40
 * characters into the description as a bold header, picks the balloon group or the log-only group,
 * and attaches any actions. A separate title/subtitle overload builds the Notification itself and
 * does no caption handling. Static helpers look up the notification groups by id and can notify
 * without a project.
 */
package ru.sydevex.license.checker.licensing.sm;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class HNotificationManager {
    public static final Logger log = Logger.getInstance(HNotificationManager.class);
    /**
     * Limit for a caption to stay as the title: 40 characters stays, 41 goes into the description.
     */
    private static final int CAPTION_LENGTH_LIMIT = 40;
    private final Project project;

    public HNotificationManager(Project project) {
        this.project = project;
    }

    public static HNotificationManager getInstance(final @NotNull Project project) {
        // The platform keeps one instance per project and creates it on the first request.
        return project.getService(HNotificationManager.class);
    }

    public void showNotification(@Nullable String description, @NotNull NotificationType type) {
        showNotification(null, description, type);
    }

    public void showNotification(@Nullable String description) {
        // Default chain: no caption, INFORMATION type, balloon on, no actions, then on to the
        // five-argument overload.
        showNotification(null, description);
    }

    public void showNotification(@Nullable String caption, @Nullable String description, @NotNull NotificationType type) {
        showNotification(caption, description, type, true);
    }

    public void showNotification(@Nullable String caption, @Nullable String description) {
        showNotification(caption, description, NotificationType.INFORMATION);
    }

    public void showNotification(@Nullable String caption,
                                 @Nullable String description,
                                 @NotNull NotificationType type,
                                 boolean balloon
    ) {
        showNotification(caption, description, type, null, balloon);
    }

    public void error(@Nullable String caption, @NotNull Throwable th) {
        // Passes an empty description, not null. For a long caption that gives
        // "<b>caption</b><p>", while null would give just "<b>caption</b>".
        error(caption, "", th);
    }

    public void error(@Nullable String caption, @Nullable String description, @NotNull Throwable th) {
        // Shows an ERROR balloon and then logs the throwable at warn level with the caption as its
        // message; the caption may be null.
        showNotification(caption, description, NotificationType.ERROR, true);
        log.warn(caption, th);
    }

    public void showNotification(@Nullable String title,
                                 @Nullable String subtitle,
                                 @Nullable String content,
                                 @NotNull NotificationType type,
                                 boolean balloon,
                                 @NotNull NotificationAction... actions
    ) {
        // Title and subtitle are passed as given, with no caption-length check; only a null
        // content becomes an empty string.
        final NotificationGroup notificationGroup = balloon ? getBalloonGroup() : getLogOnlyGroup();

        final Notification notification = new Notification(
                notificationGroup.getDisplayId(),
                content == null ? "" : content,
                type
        ).setTitle(title, subtitle);

        // Actions arrive as varargs here, so the array is never null, unlike in the overload
        // below.
        for (NotificationAction action : actions) {
            notification.addAction(action);
        }
        notification.notify(project);
    }

    public void showNotification(@Nullable String caption,
                                 @Nullable String description,
                                 @NotNull NotificationType type,
                                 @Nullable NotificationAction[] actions,
                                 boolean balloon
    ) {
        // Long captions are moved into the description as a bold header
        if (isCaptionOverLimit(caption)) {
            // Example: a 50-character caption with description "Key expired" becomes the
            // description "<b>caption</b><p>Key expired", and the caption is cleared, so the title
            // ends up empty.
            description = getCaptionInDescription(caption, description);
            caption = null;
        }

        final NotificationGroup notificationGroup = balloon ? getBalloonGroup() : getLogOnlyGroup();
        // Null caption and description are turned into empty strings before the notification is
        // created.
        final Notification notification = notificationGroup.createNotification(
                caption == null ? "" : caption,
                description == null ? "" : description,
                type
        );
        // This overload accepts a null array to mean no actions.
        if (actions != null) {
            for (NotificationAction action : actions) {
                notification.addAction(action);
            }
        }
        notification.notify(project);
    }

    /**
     * A static variant with no project: it always uses the common group, has no caption, and
     * passes null to notify.
     */
    public static void showNotification_(@Nullable String description, @NotNull NotificationType type) {
        getCommonNotificationGroup().createNotification(
                description == null ? "" : description,
                type
        ).notify(null);
    }

    protected NotificationGroup getLogOnlyGroup() {
        return NotificationGroupManager.getInstance().getNotificationGroup("ru.sydevex.license.checker.logs.notification");
    }

    public NotificationGroup getBalloonGroup() {
        // Balloon notifications use the common group; only the log-only group differs.
        return getCommonNotificationGroup();
    }

    public static NotificationGroup getCommonNotificationGroup() {
        return NotificationGroupManager.getInstance().getNotificationGroup("ru.sydevex.license.checker.common.notification");
    }

    public static NotificationGroup getStickyNotificationGroup() {
        return NotificationGroupManager.getInstance().getNotificationGroup("ru.sydevex.license.checker.sticky.notification");
    }

    public static String getCaptionInDescription(@NotNull String caption, @Nullable String description) {
        // Example: caption "Warning" with description null gives "<b>Warning</b>"; with
        // description "Text" it gives "<b>Warning</b><p>Text".
        return description == null ? getCaptionInDescription(caption) : getCaptionInDescription(caption) + "<p>" + description;
    }

    public static String getCaptionInDescription(@NotNull String caption) {
        return "<b>" + caption + "</b>";
    }

    @Contract("null -> false")
    public static boolean isCaptionOverLimit(@Nullable String caption) {
        // A null caption is never over the limit, which matches the contract.
        return caption != null && caption.length() > CAPTION_LENGTH_LIMIT;
    }
}
