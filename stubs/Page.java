/**
 * Stand-in for the client's page: a scene that parsed.
 */
public class Page{
  public String xml;

  public Page( String xml ){
    this.xml = xml;
  }
}
