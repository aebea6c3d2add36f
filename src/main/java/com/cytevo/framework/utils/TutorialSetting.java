package com.cytevo.framework.utils;

/**
 * What TutorialHandler shows for a tutorial id: string and drawable resource ids, 0 for none.
 * It declares no TAG field: a subclass's own TAG would hide it.
 */
public abstract class TutorialSetting {

    public abstract int getTutorialTitle(int tutorialId);

    public abstract int getTutorialMsg(int tutorialId);

    public abstract int getTutorialDrawable(int tutorialId);
}
