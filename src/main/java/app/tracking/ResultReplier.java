/*
 * Function callback that turns an UploadResult into a Messenger reply. invoke copies requestId and
 * four result fields into a Bundle, sends it as a message with what code 1, and always returns
 * Unit.
 */
package app.tracking;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class ResultReplier implements kotlin.jvm.functions.Function1 {
    public final Messenger replyMessenger;
    public final long requestId;

    public ResultReplier(ServiceMessageHandler handler, Messenger messenger, long requestId) {
        this.replyMessenger = messenger;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke(Object obj) {
        Messenger messenger = this.replyMessenger;
        long requestId = this.requestId;
        UploadResult result = (UploadResult) obj;
        Intrinsics.checkNotNullParameter(result, "result");
        try {
            // Message.obtain reuses a pooled message; no target Handler is set here because the
            // Messenger decides where the message is delivered.
            android.os.Message message = Message.obtain(null, 1);
            android.os.Bundle bundle = new Bundle();
            bundle.putLong("requestId", requestId);
            bundle.putBoolean("accepted", result.accepted);
            bundle.putInt("remainingPoints", result.remainingPoints);
            bundle.putBoolean("attempted", result.attempted);
            bundle.putBoolean("noUploadablePoints", result.noUploadablePoints);
            message.setData(bundle);
            messenger.send(message);
        } catch (Throwable th) {
            // Any failure while sending, such as a RemoteException for a dead receiver, is caught
            // and discarded, so the caller never sees it.
            ResultKt.createFailure(th);
        }
        return kotlin.Unit.INSTANCE;
    }
}
