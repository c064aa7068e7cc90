// Stand-in for the IntelliJ Platform: a named message-bus topic for one listener interface.
package com.intellij.util.messages;

public class Topic<L> {
    public enum BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT }

    private final String displayName;
    private final Class<L> listenerClass;
    private final BroadcastDirection direction;

    public Topic(String displayName, Class<L> listenerClass) {
        this(displayName, listenerClass, BroadcastDirection.TO_CHILDREN);
    }

    public Topic(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
        this.displayName = displayName;
        this.listenerClass = listenerClass;
        this.direction = direction;
    }

    public Topic(Class<L> listenerClass) {
        this(listenerClass.getSimpleName(), listenerClass);
    }

    public Topic(Class<L> listenerClass, BroadcastDirection direction) {
        this(listenerClass.getSimpleName(), listenerClass, direction);
    }

    public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
        return new Topic<>(displayName, listenerClass);
    }

    public static <L> Topic<L> create(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
        return new Topic<>(displayName, listenerClass, direction);
    }

    public String getDisplayName() { return displayName; }
    public Class<L> getListenerClass() { return listenerClass; }
    public BroadcastDirection getBroadcastDirection() { return direction; }

    @Override public String toString() { return displayName; }
}
