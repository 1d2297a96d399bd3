/*
 * Runs one of many unrelated jobs chosen by an integer kind that is fixed at construction, with up
 * to three untyped slots whose meaning depends on that kind. run casts the slots back to their
 * types and does the job. The jobs include loading emoji font metadata on a thread pool, replying
 * to method channel calls, applying config updates to a completer, scheduling a pending event
 * through a named backend, fragment effect steps, and finishing a tracking drain, which replies
 * true or false. Kinds 4, 6 and 8 have their own constructors; every other kind comes from the
 * generic four-argument constructor.
 */
package app.emoji;

import app.backend.DeliveryBackend;
import app.callback.ScheduleCallback;
import app.channel.ChannelHolder;
import app.config.ConfigUpdate;
import app.control.ConfigController;
import app.control.EntryTarget;
import app.core.ConfigFactory;
import app.core.LoadCallback;
import app.fonts.FontLoadRequest;
import app.futures.ResultCompleter;
import app.guard.SyncGuard;
import app.jobs.CriticalTask;

import kotlin.jvm.internal.Intrinsics;

import app.remote.RemoteBackend;
import app.reply.ResultReply;
import app.results.ChannelEntry;
import app.results.ResultBridge;
import app.scheduling.EventScheduler;
import app.store.EventStore;
import app.transport.DeliveryContext;
import app.transport.PendingEvent;
import app.updates.ConfigUpdater;

import android.database.sqlite.SQLiteClosable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.DefaultSpecialEffectsController;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.SpecialEffectsController;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import app.tracking.NativeTrackRuntime;
import app.tracking.NativeTrackStore;
import app.tracking.TrackingSession;

import org.json.JSONObject;

import app.util.shared.EntryDispatcher;

/**
 * Runnable whose work is picked by {@code kind}.
 */
public final class DispatchTask
        implements Runnable
{
	/**
	 * Selects the branch in run. Any value that has no case of its own falls to default, which
	 * invokes a method on a channel.
	 */
	public final int kind;
	/**
	 * The slot meaning varies per kind. For example, kind 1 uses first as the result, second as
	 * the error code and third as the error message.
	 */
	public final Object first;
	public final Object second;
	public final Object third;
	/** Kind 4: told how scheduling ended. */
	public ScheduleCallback callback;

	/**
	 * Kind 4 keeps the scheduler, delivery context and event in the slots, and the callback in its
	 * own field; only this constructor sets callback.
	 */
	public DispatchTask(EventScheduler transportContext, DeliveryContext deliveryContext, ScheduleCallback executor,
						PendingEvent event)
	{
		this.kind = 4;
		this.first = transportContext;
		this.second = deliveryContext;
		this.third = event;
		this.callback = executor;
	}

	/**
	 * The last argument becomes kind whatever its name; for example, new DispatchTask(result, "E",
	 * "msg", 1) later reports error "E" with message "msg".
	 */
	public DispatchTask(Object payload, Object action, Object errorMessage,
						int error) {
		this.kind = error;
		this.first = payload;
		this.second = action;
		this.third = errorMessage;
	}

	/**
	 * Kind 6 applies the update through the controller's target and completes the completer.
	 */
	public DispatchTask(ConfigController controller, ConfigUpdate update, ResultCompleter completer) {
		this.kind = 6;
		final Map<String, String> overlays = Collections.emptyMap();
		this.first = controller;
		this.second = update;
		this.third = completer;
	}

	/**
	 * Kind 8 does the same as kind 6 through a ConfigUpdater's target.
	 */
	public DispatchTask(ConfigUpdater updater, ConfigUpdate update, ResultCompleter completer) {
		this.kind = 8;
		final Map<String, String> overlays = Collections.emptyMap();
		this.first = updater;
		this.second = update;
		this.third = completer;
	}

	@Override
	public final void run()
	{
			switch (this.kind) {
			// A null config means no font provider. The exception it throws is caught below, like
			// any other failure in this block.
			case 0: {
				final FontLoadRequest metadataLoader = (FontLoadRequest) this.first;
				final LoadCallback loaderCallback = (LoadCallback) this.second;
				final ThreadPoolExecutor executor = (ThreadPoolExecutor) this.third;
				try {
					final EmojiConfig config = ConfigFactory.create(metadataLoader.context);
					if (config == null) {
						throw new RuntimeException("EmojiCompat font provider not available on this device.");
					} else {
						final FontMetadataLoader loader = (FontMetadataLoader) config.metadataLoader;
						// The executor field of the loader is written under the loader's own lock
						// before onLoad is called.
						synchronized (loader.lock) {
							loader.executor = executor;
						}
						// The wrapper shuts the pool down after passing the outcome on to
						// loaderCallback.
						config.metadataLoader.onLoad(new ShutdownCallback(loaderCallback, executor));
					}
				} catch (final Throwable loadDefault) {
					loaderCallback.onFailure(loadDefault);
					executor.shutdown();
				}
				break;
			}
			case 1: {
				final MethodChannel.Result result =
						(MethodChannel.Result)this.first;
				// A null result is skipped without sending anything; the error details argument is
				// always null.
				if (result != null) {
					result.error((String)this.second,
							(String)this.third, null);
				}
				break;
			}
			case 2: {
				final Throwable t =
						(Throwable)this.first;
				final ResultBridge holder =
						(ResultBridge)this.second;
				// A non-null throwable takes priority; the results list in third is passed on only
				// when first is null.
				if (t != null)
					holder.sink.onError(t);
				else
					holder.sink.onResults((List)this.third);
				break;
			}
			case 3: {
				final ArrayList<ChannelEntry> conversations =
						(ArrayList<ChannelEntry>)this.first;
				final Observer listener =
						(Observer)this.second;
				final String channelId =
						(String)this.third;

				try {
					// Ids are compared with Intrinsics.areEqual, so a null id matches a null
					// channelId. When nothing matches or the match has no observable, no observer
					// is added.
					final ChannelEntry match = conversations.stream()
							.filter(conversation -> Intrinsics.areEqual(conversation.getId(), channelId))
							.findFirst()
							.orElse(null);
					if (match != null) {
						final LiveData buffer = match.getObservable();
						if (buffer != null) {
							// observeForever has no lifecycle owner, so the listener stays
							// registered until it is removed explicitly.
							buffer.observeForever(listener);
						}
					}
				} catch (IllegalArgumentException ignored) {}
				break;
			}
			case 6: {
				final ConfigUpdate source = (ConfigUpdate) this.second;
				final Map<String, String> overlays = Collections.emptyMap();
				final ResultCompleter listener = (ResultCompleter) this.third;
				final ConfigController context = (ConfigController) this.first;
				try {
					// On success the completer gets null; a RuntimeException is passed to
					// setException. Checked exceptions and Errors are not caught here.
					context.target.apply(source);
					listener.set(null);
				} catch (RuntimeException e) {
					listener.setException(e);
				}
				break;
			}
			case 4:
				{
					final DeliveryContext deliveryContext = (DeliveryContext)this.second;
					final String backendName = deliveryContext.backendName;
					final PendingEvent event = (PendingEvent)this.third;
					EventScheduler scheduler = (EventScheduler) this.first;
					Logger logger = EventScheduler.logger;
						// An unregistered backend logs a warning, and any exception while decorating or
						// scheduling is logged, not rethrown; the callback hears either, or null.
						try {
							// If decorate throws, or the backend or guard is not of the cast type,
							// the exception is caught below and passed to the callback.
							DeliveryBackend backend = scheduler.backendRegistry.get(backendName);
							if (backend == null) {
								String msg = "Transport backend '" + backendName + "' is not registered";
								logger.warning(msg);
								callback.onSchedule(new IllegalArgumentException(msg));
							} else {
								PendingEvent transformed = ((RemoteBackend) backend).decorate(event);
								SyncGuard guard = scheduler.guard;
								// The task is built with the decorated event, not the original,
								// and runs inside the guard's critical section. onSchedule(null)
								// follows only after that section has returned.
								CriticalTask scheduledTask = new CriticalTask(scheduler, deliveryContext, transformed, 1);
								((EventStore) guard).runCriticalSection(scheduledTask);
								callback.onSchedule(null);
							}
						} catch (Exception e) {
							logger.warning("Error scheduling event " + e.getMessage());
							callback.onSchedule(e);
						}
						break;
					}
			case 5: {
				final ConfigController context =
						(ConfigController) this.first;
				// Exactly one of the two runnables runs, synchronously on the current thread:
				// second while the controller is active, otherwise third.
				if (context.active) {
					final Runnable task =
							(Runnable) this.second;
					task.run();
				} else {
					final Runnable fallback = (Runnable) this.third;
					fallback.run();
				}
				break;
			}

			case 7: {
				final EntryDispatcher page = (EntryDispatcher) this.first;
				final EntryTarget context = (EntryTarget) this.second;
				// Passes the target and the map entry from third to the dispatcher.
				page.dispatch(context, (Map.Entry) this.third);
				break;
			}
			case 8: {
				final ConfigUpdate source = (ConfigUpdate) this.second;
				final Map<String, String> overlays = Collections.emptyMap();
				final ResultCompleter listener = (ResultCompleter) this.third;
				final ConfigUpdater context = (ConfigUpdater) this.first;
				try {
					context.target.apply(source);
					listener.set(null);
				} catch (RuntimeException e) {
					listener.setException(e);
				}
				break;
			}
			case 9: {
				final ConfigUpdater context =
						(ConfigUpdater) this.first;
				if (context.active) {
					final Runnable task =
							(Runnable) this.second;
					task.run();
				} else {
					final Runnable fallback =
							(Runnable) this.third;
					fallback.run();
				}
				break;
			}
			case 10: {
				final ViewGroup container = (ViewGroup) this.first;
				final DefaultSpecialEffectsController.AnimationEffect animationEffect = (DefaultSpecialEffectsController.AnimationEffect) this.third;
				final View subView = (View) this.second;
				// The view's transition is ended before the operation hears that the effect has completed.
				container.endViewTransition(subView);
				// Completes the effect on the operation that owns its animation info.
				animationEffect.animationInfo.operation.completeEffect(animationEffect);
				break;
			}
			case 11: {
				final DefaultSpecialEffectsController.TransitionEffect transitionEffect = (DefaultSpecialEffectsController.TransitionEffect) this.third;
				final SpecialEffectsController.Operation lastIn = (SpecialEffectsController.Operation) this.first;
				final Fragment inFragment = lastIn.fragment;
				final SpecialEffectsController.Operation firstOut = (SpecialEffectsController.Operation) this.second;
				final Fragment outFragment = firstOut.fragment;
				// Pop transitions query the outgoing fragment; all others query the incoming one.
				if (transitionEffect.isPop) {
					outFragment.getEnterTransitionCallback();
				} else {
					inFragment.getEnterTransitionCallback();
				}
				break;
			}

			case 12: {
				final WebViewClientProxyApi.WebViewClientImpl client =
						(WebViewClientProxyApi.WebViewClientImpl) this.first;
				final WebView webView =
						(WebView) this.second;
				final WebResourceRequest request =
						(WebResourceRequest) this.third;
				// Passes client, view and resource request to the static helper e.
				WebViewClientProxyApi.WebViewClientImpl.e(client, webView, request);
				break;
			}
			case 13: {
				final WebViewClientProxyApi.WebViewClientImpl client =
						(WebViewClientProxyApi.WebViewClientImpl) this.first;
				final WebView webView =
						(WebView) this.second;
				final ClientCertRequest request =
						(ClientCertRequest) this.third;
				// Passes client, view and certificate request to the static helper s.
				WebViewClientProxyApi.WebViewClientImpl.s(client, webView, request);
				break;
			}
			case 14: {
				final NativeTrackRuntime runtime =
						(NativeTrackRuntime) this.first;
				final String captureId =
						(String) this.second;
				final ResultReply eventChannel =
						(ResultReply) this.third;
				// Holds the reply value; it becomes true only when endRuntime returns true.
				boolean stopped = false;
				// Assigned only after a successful drain with a ready store, so it stays null on
				// every path where stopped is false.
				NativeTrackStore store = null;
				// An Exception is kept here so it can be reported before the reply; Errors take
				// the separate catch below.
				Exception failure = null;
				try {
					// The journal is drained to its end first; when that fails the reply is false.
					if (runtime.drain(captureId, true)) {
						final TrackingSession session =
								runtime.getSessionStore().getSessionById(captureId);
						final String uuid = session == null
								? null
								: session.trackId;
						store = runtime.trackStore;
						// With no session, no trackId or a store that is not ready, nothing is
						// finalized, stopped stays false, and the reply is false with no error
						// reported.
						if (session != null && uuid != null && store.isReady()) {
							final String sessionId = session.sessionId;
							// The checkpoint is snapshotted as a JSON string before any mutation
							// so it can be restored on failure.
							final String snapshotJson = runtime.checkpoint.toString();
							// The checkpoint is rolled back only if the drain fails before the track is finalized.
							boolean finalized = false;
							try {
								final ArrayList finalizableRecords = new ArrayList<>();
								final ArrayList finalizableResidualPoints = new ArrayList<>();
								final JSONObject checkpoint = runtime.checkpoint;
								// A missing processedSeq counts as 0.
								final long processedSeq = checkpoint.optLong("processedSeq", 0L);
								runtime.flushFormalPoints(finalizableRecords, finalizableResidualPoints, true, processedSeq, false, false);
								runtime.checkpoint.remove("pendingFormalPoint");
								runtime.checkpoint.put("phase", "ENDED");
								// The elevation mode is 2 when an elevation offset is present and
								// 1 otherwise.
								runtime.trackStore.commitTrackEvent(uuid, sessionId, runtime.checkpoint.optLong("processedSeq", 0L), runtime.serializeCheckpoint("ENDED"), finalizableRecords, runtime.currentTrackTotals(), runtime.getElevationOffset() != null ? 2 : 1, finalizableResidualPoints);
								runtime.writeCheckpointState(finalizableRecords);
								// Set only after the commit and the checkpoint write. A later
								// failure in endRuntime therefore keeps the ENDED state in memory.
								finalized = true;
								runtime.lastPreview = null;
								stopped = store.endRuntime(uuid, sessionId, runtime.serializeCheckpoint("ENDED"));
							} catch (final Throwable t) {
								if (!finalized) {
									// Memory (checkpoint and window) goes back to the snapshot,
									// which the store still holds.
									runtime.checkpoint = new JSONObject(snapshotJson);
									runtime.restoreSession(sessionId, snapshotJson);
								}
								// After the rollback the same throwable is rethrown. An Exception
								// lands in the catch that records failure; anything else lands in
								// the Throwable catch.
								throw t;
							}
						}
					}
				} catch (final Exception ex) {
					failure = ex;
				} catch (final Throwable t) {
					// For non-Exception throwables, draining is cleared and false is replied
					// before propagating, so the caller still gets an answer.
					runtime.draining = false;
					eventChannel.send(Boolean.FALSE);
					throw t;
				}

				// The failure is reported under "finish" and a warning is logged. If reporting
				// itself throws, draining is still cleared and false is still sent before
				// propagating.
				if (failure != null) {
					try {
						runtime.reportError(failure, "finish", captureId);
						Log.w("NativeTrackRuntime", "end drain deferred: " + failure.getClass().getSimpleName());
					} catch (final Throwable t) {
						runtime.draining = false;
						eventChannel.send(Boolean.FALSE);
						throw t;
					}
					runtime.draining = false;
					eventChannel.send(Boolean.FALSE);
					break;
				}

				// Every path that reaches here clears draining before the reply is sent.
				runtime.draining = false;
				if (stopped) {
					// The database is closed only after markEnded succeeded, which also guarantees
					// store was assigned. A finished runtime schedules no further drains.
					store.close();
					runtime.suspended = true;
				}
				// Replies true only when endRuntime succeeded, and false after any early exit
				// above.
				eventChannel.send(stopped);
				break;
			}

			default: {
				// Any kind without its own case lands here. With a null channel, nothing is sent.
				final ChannelHolder messenger = (ChannelHolder) this.first;
				final MethodChannel channel = messenger.channel;
				if (channel != null) {
					final String method = (String) this.second;
					final Serializable arguments = (Serializable) this.third;
					channel.invokeMethod(method, arguments);
				}
				break;
			}
			}
	}
}
