/*
 * Animates a ProgressBar from its current progress to each reported value, and hides the bar once
 * a report of 100 or more has finished animating. Every call first cancels the running animator,
 * so only the newest report drives the bar. After destroy the bar reference is null, and every
 * call returns at once.
 */
package cn.evtavik.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ProgressBar;

// Moves a page's progress bar smoothly towards the reported progress; hides it at 100.
public class SlowlyProgressBar {

    private ProgressBar bar;
    private ObjectAnimator animator;

    public SlowlyProgressBar(ProgressBar bar) {
        this.bar = bar;
    }

    public void onProgressStart() {
        if (bar == null) {
            return;
        }
        stop();
        bar.setProgress(0);
        bar.setVisibility(View.VISIBLE);
    }

    public void onProgressChange(int progress) {
        if (bar == null) {
            return;
        }
        stop();
        final boolean done = progress >= 100;
        int from = bar.getProgress();
        if (!done) {
            bar.setVisibility(View.VISIBLE);
        }
        // The target is never below the current value. With the bar at 60, a report of 40 animates
        // from 60 to 60, so the bar does not move back.
        animator = ObjectAnimator.ofInt(bar, "progress", from, Math.max(from, progress));
        animator.setDuration(done ? 200 : 500);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // stop() cancels an older animator, and a cancelled animator also reaches
                // onAnimationEnd. The flag keeps that ending from hiding a bar that a newer report
                // is now using.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (done && !cancelled && bar != null) {
                    bar.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    public void destroy() {
        stop();
        bar = null;
    }

    private void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
