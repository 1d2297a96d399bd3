package app.fonts;

import android.content.Context;

import app.core.LoadCallback;
import app.emoji.DispatchTask;
import app.emoji.LoaderCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Loads the emoji metadata from the system's emoji font provider, on a background thread of its own. */
public final class FontLoadRequest implements LoaderCallback {
    public final Context context;

    public FontLoadRequest(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onLoad(LoadCallback callback) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> new Thread(runnable, "EmojiCompatInitializer"));
        executor.execute(new DispatchTask(this, callback, executor, 0));
    }
}
