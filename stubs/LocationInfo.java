/**
 * Part of the client program: a source of the phone's location.
 */
public interface LocationInfo{
  boolean hasLocation();
}
