/*
 * Runs a task in one of two ways chosen by kind. Kind 0 posts the runnable to a VoiceAudioPlugin's
 * main handler, and any other kind wraps it in a BackgroundTask on an ExecutorHolder's executor.
 * target must have the type its kind expects, or the cast fails.
 */
package app.tracking;

import java.util.concurrent.Executor;

import app.concurrent.ExecutorHolder;

public final class PostingExecutor implements Executor {

  public final int kind;

  public final Object target;

  public PostingExecutor(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void execute(Runnable runnable) {
    switch (kind) {
      case 0:
        ((VoiceAudioPlugin)target).mainHandler.post(runnable);
        break;
      default:
        ((ExecutorHolder)target).executor.execute(new BackgroundTask(14, (ExecutorHolder)target, runnable));
        break;
    }
  }
}
