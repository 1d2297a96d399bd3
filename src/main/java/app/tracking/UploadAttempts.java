package app.tracking;

/** The track the uploader last tried and how many tries it has had in a row; the uploader locks on it. */
public final class UploadAttempts {
    public String trackId;
    public int count;
}
