// Stand-in for the IntelliJ Platform: one invocation of an action, with its data context and presentation.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
    private final DataContext dataContext;
    private final Presentation presentation;
    private final String place;
    private final InputEvent inputEvent;

    public AnActionEvent(DataContext dataContext, Presentation presentation, String place, InputEvent inputEvent) {
        this.dataContext = dataContext;
        this.presentation = presentation;
        this.place = place;
        this.inputEvent = inputEvent;
    }

    public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
        return new AnActionEvent(dataContext, presentation != null ? presentation : new Presentation(), place, null);
    }

    public static AnActionEvent createFromAnAction(AnAction action, InputEvent event, String place, DataContext dataContext) {
        return new AnActionEvent(dataContext, action.getTemplatePresentation().clone(), place, event);
    }

    public Project getProject() { return getData(CommonDataKeys.PROJECT); }

    public <T> T getData(DataKey<T> key) { return dataContext.getData(key); }

    public DataContext getDataContext() { return dataContext; }

    public Presentation getPresentation() { return presentation; }

    public String getPlace() { return place; }

    public InputEvent getInputEvent() { return inputEvent; }
}
