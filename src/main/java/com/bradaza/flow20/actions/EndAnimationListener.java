/*
 * Lets subclasses react only to an animation ending, through onFinished; the start, cancel and
 * repeat callbacks are empty, so one method covers the whole listener.
 */
package com.bradaza.flow20.actions;

import android.animation.Animator;

public abstract class EndAnimationListener implements Animator.AnimatorListener
{
    @Override
    public void onAnimationStart(Animator animator)
    {

    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        onFinished();
    }

    public abstract void onFinished();

    @Override
    public void onAnimationCancel(Animator animator)
    {

    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {

    }
}
