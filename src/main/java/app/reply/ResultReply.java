package app.reply;

/** Answers one request. */
public interface ResultReply {
    void send(Object result);
}
