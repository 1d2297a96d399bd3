package app.concurrent;

import java.util.concurrent.Executor;

/** Holds the executor that PostingExecutor hands wrapped tasks to. */
public class ExecutorHolder {
    public Executor executor;
}
