/*
 * Runs one editing session against a remote inventory, and the constructor immediately sends the
 * lock request. Network replies then drive the flow: recvResponse grants, refuses or fails the
 * lock, and a grant loads the inventory through lockCallback and then reqRestoreCallback. Saving
 * has two routes: save with a SaveTask answered in recvReqResponse, and uploadChanges with a
 * CompletionTracker answered in saveResponse. Each route installs its tracker as progressListener,
 * so startStream and reportProgress events reach it. Sessions end through complete, which notifies
 * the sink and then the owning SessionListener.
 */
package app.editor;

import android.os.CountDownTimer;

import com.slv.smarthome.R;

import app.connection.RequestProcessor;
import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import app.util.StatusMessage;
import color.Frame;
import events.Notifier;
import logging.Log2;
import net.renvatec.ByteValue;
import net.renvatec.EmptyRequest;
import net.renvatec.LockRequest;
import net.renvatec.LockResponse;
import net.renvatec.RawPacket;
import net.renvatec.SaveRequest;
import util.Preconditions;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class EditorSession {
  public final SessionListener owner;
  public final RequestProcessor network;
  public final EditorListener sink;

  public final Notifier.ProgressIndicator ui;

  public NullStreamListener syncState;

  /**
   * Set when the server grants the lock; cleared by releaseResponse, unlock, restore's release, or
   * an accepted onChunk.
   */
  public boolean locked;
  public Object ownerData;

  /**
   * Lock id from the granting response; onChunk ignores chunks with any other id.
   */
  public int lockId;

  /**
   * Set while a lock or release request awaits its reply; those reply callbacks assert it and
   * clear it.
   */
  public boolean busy;

  public Inventory current;

  /**
   * Result from reqRestoreCallback that arrived while no restore was running; restore adopts it,
   * and reqRestoreCallback requires it empty.
   */
  public Inventory pending;

  /**
   * True while the sink holds a LockRetry offer after a refused lock; retryLock and onAbort assert
   * it and clear it.
   */
  public boolean saving;

  public CompletionTracker saveState;

  public SaveTask saveTask;

  /**
   * Receives acks, receipts and loaded inventories; save installs its SaveTask here and
   * uploadChanges its CompletionTracker.
   */
  public StreamListener progressListener;

  /**
   * Non-null only while a restore is in progress.
   */
  public RestoreState restoreState;

  /**
   * With a progress listener the load goes to it. Otherwise dirtiness is checked on the previous
   * inventory before it is replaced, so a dirty edit gives onChanged(false) and a clean one gives
   * onReady.
   */
  public final LoadCallback loadCallback = new LoadCallback() {
    @Override
    public void onResult(Inventory inventory, Object data) {
      if (progressListener != null) {
        current = inventory;
        progressListener.onLoaded(current);
      } else if (current.isDirty()) {
        current = inventory;
        sink.onChanged(current, false);
      } else {
        current = inventory;
        sink.onReady(current);
      }
    }
  };

  public final LoadCallback lockCallback = new LoadCallback() {
    @Override
    public void onResult(Inventory result, Object data) {
      // Ignores the result if the lock was dropped before loading finished; otherwise opens the
      // editor and starts the first restore load.
      if (locked) {
        ui.hide();
        current = result;
        sink.onEdit(EditorSession.this, result, ownerData);
        runAsync(reqRestoreCallback, null);
      }
    }
  };

  public final LoadCallback reqRestoreCallback = new LoadCallback() {
    @Override
    public void onResult(Inventory result, Object data) {
      // During a restore, each result replaces current and queues another load, and the restore
      // finishes here if its release step has already applied. With no restore running, the result
      // is parked in pending.
      Preconditions.checkNull(pending);
      if (restoreState != null) {
        ui.hide();
        current = result;
        restoreState.ready = true;
        if (restoreState.applied) {
          restoreState = null;
          sink.onChanged(current, true);
        }
        runAsync(reqRestoreCallback, null);
      } else {
        pending = result;
      }
    }
  };

  public final RequestProcessor.CompletionCallback<LockResponse> recvResponse =
      new RequestProcessor.CompletionCallback<LockResponse>() {
    @Override
    public void onComplete(

        RequestProcessor.RequestStatus status, int requestId, Object session, LockResponse response) {
      Preconditions.checkTrue(busy);
      busy = false;

      // A failed request or an empty reply ends the session.
      if (status != RequestProcessor.RequestStatus.Success || response == null) {
        Log2.info("Session", "requestLock: failure");
        complete();
        ui.hide();
      } else if (response.acquired) {
        Log2.info("Session", "requestLock: response: lock acquired");
        locked = true;
        lockId = response.lockId;
        runAsync(lockCallback, null);
      } else {
        // %08x prints the holder's id as eight hex digits, so 255 gives 000000ff.
        Log2.info("Session", String.format("requestLock: response: locked by %s (%08x)",
            response.owner, response.lockId));
        ui.hide();
        // The refusing reply's lockId goes into the LockRetry, so an accepted retry asks for that
        // id; if the sink declines the offer, the session ends.
        boolean offered = sink.tryOffer(new LockRetry(EditorSession.this, response.lockId), response.owner);
        saving = offered;
        if (!offered) {
          complete();
        }
      }
    }
  };

  public final RequestProcessor.CompletionCallback<ByteValue> releaseResponse =
      new RequestProcessor.CompletionCallback<ByteValue>() {
    @Override
    public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object session, ByteValue response) {
      Preconditions.checkTrue(busy);
      busy = false;
      // Parsed as (success and reply present) or not locked, so an already unlocked session always
      // closes, while a failed release of a held lock only clears busy.
      if (status == RequestProcessor.RequestStatus.Success && response != null || !locked) {
        locked = false;
        sink.onError(session);
        complete();
      }
    }
  };

  public final RequestProcessor.CompletionCallback<ByteValue> saveResponse =
      new RequestProcessor.CompletionCallback<ByteValue>() {
    @Override
    public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object session, ByteValue response) {
      // The save counts as successful only if the reply is present and its byte is zero.
      boolean success = (status == RequestProcessor.RequestStatus.Success) && response != null && response.value == 0x00;
      saveState.retained = success;
      // Both branches mark the tracker ready; while the lock is held, completion is left to
      // waitForSave polling instead of tryComplete.
      if (!locked) {
        saveState.ready = true;
        saveState.tryComplete();
      } else {
        saveState.ready = true;
        waitForSave();
      }
    }
  };

  public final RequestProcessor.CompletionCallback<ByteValue> recvReqResponse =
      new RequestProcessor.CompletionCallback<ByteValue>() {
    @Override
    public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object session, ByteValue response) {
      boolean success = (status == RequestProcessor.RequestStatus.Success) && response != null && response.value == 0x00;
      saveTask.finish(success);
      // When the lock is gone, the task is cancelled at once so it can report.
      if (!locked) {
        saveTask.cancel();
      }
      // After a successful save on a held lock, this polls every 100 ms for up to 10 s until the
      // SaveTask has seen both the stream start and the loaded inventory, then releases; on
      // timeout it releases anyway.
      if (success && locked) {
        new CountDownTimer(10_000, 100) {
          @Override
          public void onTick(long _remaining) {
            if (saveTask != null) {
              if (saveTask.ticked && saveTask.responded) {
                cancel();
                releaseSaveTask();
              }
            } else {
              cancel();
            }
          }
          @Override
          public void onFinish() {
            releaseSaveTask();
          }
        }.start();
      }
    }
  };

  public EditorSession(
      SessionListener owner,
      RequestProcessor network,
      EditorListener sink,
      Notifier.ProgressIndicator ui,
      Object sessionData) {
    this.owner = owner;
    this.network = network;
    this.sink = sink;
    this.ui = ui;
    // The lock request starts inside the constructor, so ui must be assigned before this call.
    requestNewLock(sessionData);
  }

  public void reportProgress(long bytes) {
    if (progressListener != null) {
      progressListener.onAck(bytes);
    }
  }

  /**
   * The listener learns that data arrived before the stream goes to a background load whose result
   * reaches loadCallback.
   */
  public void startStream(long bytes, InputStream stream) {
    if (progressListener != null) {
      progressListener.onReceived(bytes);
    }
    runAsyncWithStream(loadCallback, null, stream, bytes);
  }

  public void onChunk(int id, byte[] chunk, String name) {
    // Chunks for a different lock id, or after the lock was dropped, are ignored; a match drops
    // the lock locally and ends the session.
    if (!locked || lockId != id) {
      return;
    }
    locked = false;
    sink.onData(chunk, name);
    complete();
  }

  /**
   * Shared ending step: the sink is told first, then the owner reacts to the changed session.
   */
  public final void complete() {
    sink.onCancelled();
    owner.onSessionChanged(this);
  }

  public final void runAsync(final LoadCallback callback, Object data) {
    new LoadTask().execute(new StepParams(callback, data, null, 0));
  }

  public final void runAsyncWithStream(final LoadCallback callback, Object data, InputStream stream, long bytes) {
    new LoadTask().execute(new StepParams(callback, data, stream, bytes));
  }

  /**
   * Reached when the sink refuses a LockRetry; ends the session.
   */
  public void onAbort(int id) {
    Preconditions.checkTrue(saving);
    saving = false;
    complete();
  }

  /**
   * Sends an empty request tagged with session; releaseResponse handles the reply and drops the
   * lock.
   */
  public void startFetch(Object session) {
    Preconditions.checkTrue(locked);
    Preconditions.checkFalse(busy);
    busy = true;
    EmptyRequest sessionRequest = new EmptyRequest();
    network.sendTyped(sessionRequest, session, ByteValue.PARSER, releaseResponse);
  }

  /**
   * Asks for a specific lock id, as after an accepted LockRetry, and refuses to start while
   * another request is pending.
   */
  public final void requestLockById(int lockId) {
    Log2.info("Session", String.format(Locale.ENGLISH, "request lock %d", lockId));
    Preconditions.checkFalse(busy);
    busy = true;
    LockRequest request = LockRequest.forId(lockId);
    network.sendTyped(request, null, LockResponse.PARSER, recvResponse);
  }

  /**
   * Unlike requestLockById, this does not assert that busy is clear, because the constructor calls
   * it on a fresh session.
   */
  public final void requestNewLock(Object session) {
    Log2.info("Session", "request lock");
    ui.setStatus(new StatusMessage(R.string.req_lock));
    ui.setProgress(null);
    ui.show();
    busy = true;
    ownerData = session;
    LockRequest request = LockRequest.create();
    network.sendTyped(request, null, LockResponse.PARSER, recvResponse);
  }

  /**
   * Sends through the main dispatcher instead of this session's processor, with the reply going to
   * recvReqResponse; only one SaveTask may exist at a time.
   */
  public void save(Inventory.Application2 application, short handle, List<Frame> frames, Object session) {
    ui.setStatus(new StatusMessage(R.string.save_in_progress));
    ui.show();
    SaveRequest request = new SaveRequest(
        application.device.id,
        application.endpoint,
        handle,
        frames
    );
    Preconditions.checkNull(saveTask);
    saveTask = new SaveTask(this, session);
    progressListener = saveTask;
    ServiceLocator.getMainDispatcher().sendTyped(request, null, ByteValue.PARSER, recvReqResponse);
  }

  /**
   * Ends an upload: whatever the reply, the sink is told, the session completes, the indicator
   * hides, and dropping saveState stops the waitForSave polling.
   */
  public final void discardChanges() {
    EmptyRequest request = new EmptyRequest();
    network.sendTyped(request, null, ByteValue.PARSER,
        new RequestProcessor.CompletionCallback<ByteValue>() {
      @Override
      public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object data, ByteValue response) {
        sink.onError(null);
        complete();
        ui.hide();
        saveState = null;
      }
    });
  }

  /**
   * On any reply, this ends the session and cancels a still-present SaveTask so that it can
   * report.
   */
  public final void releaseSaveTask() {
    EmptyRequest request = new EmptyRequest();
    network.sendTyped(request, null, ByteValue.PARSER,
        new RequestProcessor.CompletionCallback<ByteValue>() {
      @Override
      public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object session, ByteValue response) {
        sink.onError(null);
        complete();
        if (saveTask != null) {
          saveTask.cancel();
        }
      }
    });
  }

  /**
   * Only a dirty inventory is uploaded, sent as its XML bytes in a raw packet; progressListener
   * must be free for the tracker.
   */
  public void uploadChanges(Object session) {
    Preconditions.checkTrue(current.isDirty());
    ui.setStatus(new StatusMessage(R.string.save_in_progress));
    ui.show();
    byte[] body = current.toXmlBytes();
    saveState = new CompletionTracker(this, session);
    Preconditions.checkNull(progressListener);
    progressListener = saveState;
    RawPacket request = new RawPacket(body);
    network.sendTyped(request, null, ByteValue.PARSER, saveResponse);
  }

  public void retryLock(int lockId) {
    Preconditions.checkTrue(saving);
    saving = false;
    requestLockById(lockId);
  }

  /**
   * Polls every 100 ms for 10 s and discards once the tracker has both received and loaded. If
   * time runs out after data was received, polling restarts for another 10 s; otherwise it
   * discards.
   */
  public void waitForSave() {
    new CountDownTimer(10_000, 100) {
      @Override
      public void onTick(long _remaining) {
        if (saveState != null) {
          if (saveState.received && saveState.loaded) {
            cancel();
            discardChanges();
          }
        } else {
          cancel();
        }
      }
      @Override
      public void onFinish() {
        if (saveState.received) {
          waitForSave();
        } else {
          discardChanges();
        }
      }
    }.start();
  }

  /**
   * A restore finishes only when both flags are set: ready when an inventory is adopted, applied
   * when the lock release step is done. Whichever flag is set second hides the indicator and
   * reports onChanged(current, true).
   */
  public static class RestoreState {
    public boolean ready;
    public boolean applied;
  }

  public interface SessionListener {
    void onSessionChanged(EditorSession session);
  }

  public void restore(Object session) {
    Preconditions.checkNull(restoreState);
    restoreState = new RestoreState();
    ui.setStatus(new StatusMessage(R.string.editor_backend_restore));
    ui.show();
    // A held lock is released over the network, and applied is set in the reply; without a lock,
    // applied is set at once.
    if (locked) {
      EmptyRequest request = new EmptyRequest();
      network.sendTyped(request, null, ByteValue.PARSER, new RequestProcessor.CompletionCallback<ByteValue>() {
        @Override
        public void onComplete(RequestProcessor.RequestStatus status, int requestId, Object _data, ByteValue response) {
          locked = false;
          sink.onError(session);
          complete();
          restoreState.applied = true;
          if (restoreState.ready) {
            ui.hide();
            restoreState = null;
            sink.onChanged(current, true);
          }
        }
      });
    } else {
      sink.onError(session);
      restoreState.applied = true;
    }
    // A load that arrived before the restore is adopted now; the restore finishes here only on the
    // unlocked path, where applied is already true.
    if (pending != null) {
      current = pending;
      pending = null;
      restoreState.ready = true;
      if (restoreState.applied) {
        ui.hide();
        restoreState = null;
        sink.onChanged(current, true);
        complete();
      }
    }
  }

  /**
   * Drops the lock locally only; no request is sent.
   */
  public void unlock() {
    if (locked) {
      locked = false;
      sink.onError(null);
      complete();
    }
  }
}
