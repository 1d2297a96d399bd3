package location;

// a location listener, under the name RawLocationForwarder implements
public interface LocationListener2 extends android.location.LocationListener {
}
