/**
 * Stand-in for the phone's GPS: it has a location while it is started.
 */
public class GpsManager implements LocationInfo{
  private static GpsManager instance = new GpsManager();
  private boolean started = false;

  public static GpsManager getInstance(){
    return instance;
  }

  public void start(){
    started = true;
  }

  public void stop(){
    started = false;
  }

  public boolean hasLocation(){
    return started;
  }
}
