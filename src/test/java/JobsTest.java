import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/**
 * One test for each job of the plug-in, through the links its scenes hold.
 */
public class JobsTest extends ClientRun{
  /**
   * Text found in the printed search scene; the tests match it only as it stands.
   */
  private static final String SEARCH = "<title>#*SCENESEARCH*#</title>";
  /**
   * Link to the current-location entry; the GPS test counts it in the search scene, expecting one
   * while the GPS runs and none after it stops.
   */
  private static final String GPS_ENTRY = "<url>/proj/ilocal/zoekenhuidigelocatietmp</url>";

  @Test
  public void startOpensTheSearchSceneOnceACountryIsChosen(){
    // Country NL is already stored, so the start link is expected to skip the country question.
    String printed = go( "prj://initflow", null );
    assertFalse( printed.contains( "country?" ) );
    assertTrue( printed.contains( SEARCH ) );
  }

  @Test
  public void startWithoutCountryAsksCountryAndLanguage(){
    AppState.getInstance().update( null, null );
    // The console lines answer the two prompts in order: the country prompt saves BE and opens
    // langselect, and the language prompt saves en and opens zoek, hence the English label.
    start( "BE\nen\n" );
    String printed = go( "prj://initflow", null );
    assertTrue( printed.startsWith( "country?" ) );
    assertTrue( printed.contains( "language?" ) );
    assertTrue( printed.contains( "<label>What (e.g. pizza)</label>" ) );
    // The language step keeps the country, because the client passes getCountry() back into
    // update.
    assertEquals( "BE", AppState.getInstance().getCountry() );
  }

  @Test
  public void languageChoiceSetsDutchForNL(){
    // With country NL the language scene is expected to set Dutch without asking, even though en
    // is stored.
    AppState.getInstance().update( "NL", "en" );
    String printed = go( "prj://langselect", null );
    assertFalse( printed.contains( "language?" ) );
    assertTrue( printed.contains( "<label>Wat (bijv. pizza)</label>" ) );
  }

  @Test
  public void changeCountryEmptiesEveryStoreAndAsksAgain(){
    save( "mylocations", new String[]{ "Home:1234AB" } );
    save( "lastwat", new String[]{ "pizza" } );
    String printed = go( "prj://initflowclean", null );
    assertTrue( printed.startsWith( "country?" ) );
    // The console from startClient is empty, so the country prompt reads null and saves nothing;
    // the country stays null.
    assertEquals( null, AppState.getInstance().getCountry() );
    assertTrue( items( "mylocations" ).isEmpty() );
    assertTrue( items( "lastwat" ).isEmpty() );
  }

  @Test
  public void searchSceneTakesItsDefaultsFromThePost(){
    // The query gives the what default, the text after the @ in rubriek gives the place default,
    // and the item focus is expected to be 4.
    String printed = go( "prj://zoek?what=sushi&huidigetmp=1", "lokatie=Home&rubriek=pizza@Utrecht" );
    assertTrue( printed.contains( "<default>sushi</default>" ) );
    assertTrue( printed.contains( "<default>Utrecht</default>" ) );
    assertTrue( printed.contains( "<focuseditem>4</focuseditem>" ) );
    assertTrue( go( "prj://plugin", "lokatie=Home" ).contains( "<default>Home</default>" ) );
  }

  @Test
  public void searchIsStoredAndForwarded(){
    save( "mylocations", new String[]{ "Home:1234AB" } );
    String printed = go( "prj://savefwd?next=/proj/ilocal/zoek", "wat=pizza&waar=Home" );
    assertTrue( printed.startsWith( "open /proj/ilocal/zoek " ) );
    assertTrue( printed.contains( "wat=pizza" ) );
    // The saved description Home is sent as its location 1234AB, and that translated value is what
    // lastwaar keeps.
    assertTrue( printed.contains( "waar=1234AB" ) );
    assertEquals( Arrays.asList( "1234AB" ), items( "lastwaar" ) );
    // The forward leaves a marker for the next request only: the first search shows it and the
    // second does not.
    assertTrue( go( "prj://zoek", null ).contains( "<nohistory/>" ) );
    assertFalse( go( "prj://zoek", null ).contains( "<nohistory/>" ) );
  }

  @Test
  public void myActionsListsTheSavedActions(){
    save( "myactions", new String[]{ "pizza%20hut" } );
    String printed = go( "prj://myactions?orig=true", null );
    // The item is stored percent-encoded and listed decoded.
    assertTrue( printed.contains( "<value>pizza hut</value>" ) );
    assertTrue( printed.contains( "prj://addactions?orig=true" ) );
    assertTrue( go( "prj://myactions_menu", null ).contains( "#*zoekacties_direct*#" ) );
  }

  @Test
  public void addActionSavesItAndReturnsToTheList(){
    assertTrue( go( "prj://addactions", null ).contains( "Vul een zoekactie in, bijvoorbeeld pizza." ) );
    // The next link has no orig, so the forward is expected to land on the menu variant of the
    // list.
    String printed = go( "prj://saveactionfwd?next=prj://myactions", "value=sushi" );
    assertEquals( Arrays.asList( "sushi" ), items( "myactions" ) );
    assertTrue( printed.contains( "#*zoekacties_direct*#" ) );
  }

  @Test
  public void removeActionsRemovesTheChosenOnes(){
    save( "myactions", new String[]{ "a", "b", "c" } );
    assertTrue( go( "prj://markforactionremoval", null ).contains( "<value>b</value>" ) );
    // Values are taken from every posted parameter, so both a and c go and b stays.
    go( "prj://removeactionfwd?next=prj://myactions&orig=true", "values=a&more=c" );
    assertEquals( Arrays.asList( "b" ), items( "myactions" ) );
  }

  @Test
  public void removeAllActionsEmptiesTheList(){
    save( "myactions", new String[]{ "a", "b" } );
    String printed = go( "prj://removeallactionsfwd?next=prj://myactions_menu", null );
    assertTrue( items( "myactions" ).isEmpty() );
    assertTrue( printed.contains( "#*geen_zoekacties*#" ) );
  }

  @Test
  public void myLocationsListsTheDescriptions(){
    save( "mylocations", new String[]{ "Home:1234AB" } );
    // An entry "description:location" is listed by its description, in the full and in the menu
    // scene alike.
    assertTrue( go( "prj://mylocations?orig=true", null ).contains( "<value>Home</value>" ) );
    assertTrue( go( "prj://mylocations_menu", null ).contains( "<value>Home</value>" ) );
  }

  @Test
  public void addLocationSavesDescriptionAndLocation(){
    assertTrue( go( "prj://addlocation?orig=true", null ).contains( "<name>description</name>" ) );
    String printed = go( "prj://savelocation?orig=true", "description=Home&location=1234AB" );
    assertEquals( Arrays.asList( "Home:1234AB" ), items( "mylocations" ) );
    assertTrue( printed.contains( "<value>Home</value>" ) );
  }

  @Test
  public void editLocationReplacesTheEntryAtTheEnd(){
    save( "mylocations", new String[]{ "Home:1234AB", "Work:9999ZZ" } );
    assertTrue( go( "prj://choose_edit_location?orig=true", null ).contains( "<value>Home</value>" ) );
    // Choosing Home here sets which entry the next save replaces and fills in its current
    // location.
    String edit = go( "prj://edit_mijn_locatie?orig=true", "description=Home" );
    assertTrue( edit.contains( "Wijzig de locatie van Home" ) );
    assertTrue( edit.contains( "<text>1234AB</text>" ) );
    go( "prj://saveeditlocation?orig=true", "location=5678CD" );
    // The edited entry is removed and added again at the end, so Work now comes first.
    assertEquals( Arrays.asList( "Work:9999ZZ", "Home:5678CD" ), items( "mylocations" ) );
  }

  @Test
  public void removeLocationsRemovesTheChosenOnes(){
    save( "mylocations", new String[]{ "Home:1234AB", "Work:9999ZZ" } );
    assertTrue( go( "prj://mark_location_removal", null ).contains( "<value>Work</value>" ) );
    go( "prj://remove_selected_location", "locaties=Work" );
    assertEquals( Arrays.asList( "Home:1234AB" ), items( "mylocations" ) );
  }

  @Test
  public void removeAllLocationsEmptiesTheList(){
    save( "mylocations", new String[]{ "Home:1234AB" } );
    assertTrue( go( "prj://remove_all_locations", null ).contains( "#*geen_lokaties*#" ) );
    assertTrue( items( "mylocations" ).isEmpty() );
  }

  @Test
  public void settingsSceneLinksItsParts(){
    String printed = go( "prj://settings", null );
    assertTrue( printed.contains( "<url>prj://gpssettings</url>" ) );
    assertTrue( printed.contains( "<url>prj://cleanhistory</url>" ) );
  }

  @Test
  public void clearHistoryKeepsActionsAndLocations(){
    save( "lastwat", new String[]{ "pizza" } );
    save( "myactions", new String[]{ "sushi" } );
    save( "mylocations", new String[]{ "Home:1234AB" } );
    // Clearing empties the search history only; saved actions and locations keep their one item
    // each.
    assertTrue( go( "prj://cleanhistory", null ).contains( "#*my_ilocal*#" ) );
    assertTrue( items( "lastwat" ).isEmpty() );
    assertEquals( 1, items( "myactions" ).size() );
    assertEquals( 1, items( "mylocations" ).size() );
  }

  @Test
  public void gpsSettingsStartAndStopTheGpsEntry(){
    assertTrue( go( "prj://gpssettings", null ).contains( "<name>gpson</name>" ) );
    // Aan starts the GPS and Uit stops it; hasLocation follows that.
    go( "prj://savegpssettings", "gpson=Aan" );
    assertEquals( 1, count( go( "prj://zoek", null ), GPS_ENTRY ) );
    go( "prj://savegpssettings", "gpson=Uit" );
    String search = go( "prj://zoek", null );
    assertEquals( 0, count( search, GPS_ENTRY ) );
    // With the GPS stopped the search scene is also expected to drop the current-location default.
    assertFalse( search.contains( "<default>#*MYLOCATION*#</default>" ) );
  }

  @Test
  public void tellAFriendScene(){
    assertTrue( go( "prj://taf", null ).contains( "<url>/post/ilocal/sendtofriend</url>" ) );
  }

  @Test
  public void unreadableSceneIsLoggedAndThePageStays(){
    // The unescaped < makes the scene malformed, so the client's XML parser throws a
    // SAXParseException.
    save( "myactions", new String[]{ "a<b" } );
    // Nothing is printed, and the exception is expected on standard error, which go captures in
    // logged.
    assertEquals( "", go( "prj://myactions?orig=true", null ) );
    assertTrue( logged.toString().contains( "SAXParseException" ) );
  }

  private static int count( String text, String part ){
    // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
    // every match; Pattern.quote makes the part literal. Example: "xAyA" split on "A" gives ["x",
    // "y", ""], so the count is 2.
    return text.split( java.util.regex.Pattern.quote( part ), -1 ).length - 1;
  }
}
