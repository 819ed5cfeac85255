/*
 * Checks the rules the jobs rest on through SearchController's static helpers, the stores after
 * requests, the scene variants, AppState's texts and the GPS choice. Each test relies on
 * ClientRun's fresh NL/nl state and empty stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Test;

/**
 * The rules the jobs rest on: the query and text helpers, the store matches, the scene variants,
 * the texts and the GPS choice.
 */
public class RulesTest extends ClientRun{
  private static final String FULL_LOCATIONS = "prj://addlocation?returnto=prj://zoek&amp;orig=true";
  private static final String MENU_LOCATIONS = "#*lokaties_direct*#";

  @Test
  public void parseParamsKeepsTheLastValueAndSkipsEmptyParts(){
    // A later a replaces the earlier one, b keeps all text after its first =, and the trailing
    // empty part adds nothing, leaving 2 entries; "" gives an empty table and null gives null.
    Hashtable params = SearchController.parseParams( "a=1&b=x=y&a=2&" );
    assertEquals( "2", params.get( "a" ) );
    assertEquals( "x=y", params.get( "b" ) );
    assertEquals( 2, params.size() );
    assertTrue( SearchController.parseParams( "" ).isEmpty() );
    assertEquals( null, SearchController.parseParams( null ) );
  }

  @Test
  public void buildQueryParsesBack(){
    Hashtable params = SearchController.parseParams( "wat=pizza&waar=1234AB&x=" );
    // The empty value of x must survive the round trip too.
    assertEquals( params, SearchController.parseParams( SearchController.buildQuery( params ) ) );
  }

  @Test
  public void extractPlaceCutsAtTheFirstSeparatorTypeInItsOrder(){
    // Expected cuts: %40 ends "a:b%40c" before the colon counts; "@" ends the second, which is
    // then decoded; ":" ends "a:b"; with no separator "a%20b" stays encoded.
    assertEquals( "a:b", SearchController.extractPlace( "a:b%40c" ) );
    assertEquals( "pizza hut", SearchController.extractPlace( "pizza%20hut@Utrecht:x" ) );
    assertEquals( "a", SearchController.extractPlace( "a:b" ) );
    assertEquals( "a%20b", SearchController.extractPlace( "a%20b" ) );
    assertEquals( "a b@c d", SearchController.decodeEntities( "a%20b%40c%20d" ) );
  }

  @Test
  public void searchStoresEachValueOnceAndTranslatesOnlySavedPlaces(){
    // Both descriptions begin with Home.
    save( "mylocations", new String[]{ "Home:1234AB", "Homework:5678CD" } );
    go( "prj://savefwd?next=/proj/ilocal/zoek", "wat=pizza&waar=Home" );
    go( "prj://savefwd?next=/proj/ilocal/zoek", "wat=sushi&waar=Utrecht" );
    go( "prj://savefwd?next=/proj/ilocal/zoek", "wat=pizza&waar=Utrecht" );
    assertEquals( Arrays.asList( "pizza", "sushi" ), items( "lastwat" ) );
    // Each value is kept once: the repeated pizza and Utrecht add nothing. Home is expected to
    // become 5678CD, and Utrecht, never saved, is stored as given.
    assertEquals( Arrays.asList( "5678CD", "Utrecht" ), items( "lastwaar" ) );
  }

  @Test
  public void locationEditsAndRemovalsMatchByPrefix(){
    save( "mylocations", new String[]{ "Home:1", "Homework:2", "Work:3" } );
    // Home picks "Home:1", not "Homework:2", which is the entry the save then moves to the end
    // with location 4.
    go( "prj://edit_mijn_locatie", "description=Home" );
    go( "prj://saveeditlocation", "location=4" );
    assertEquals( Arrays.asList( "Homework:2", "Work:3", "Home:4" ), items( "mylocations" ) );
    // Wo removes "Work:3" through the locaties1 parameter, while Homework under other is expected
    // to stay.
    go( "prj://remove_selected_location", "locaties1=Wo&other=Homework" );
    assertEquals( Arrays.asList( "Homework:2", "Home:4" ), items( "mylocations" ) );
  }

  @Test
  public void origChoosesTheFullSceneOverTheMenuVariant(){
    // orig=true gives the full scene; its absence gives the menu variant, even with a returnto
    // link.
    assertTrue( go( "prj://savelocation?orig=true", "description=Home&location=1" ).contains( FULL_LOCATIONS ) );
    assertTrue( go( "prj://savelocation?returnto=prj://zoek", "description=Work&location=2" ).contains( MENU_LOCATIONS ) );
    go( "prj://edit_mijn_locatie", "description=Home" );
    assertTrue( go( "prj://saveeditlocation?orig=true", "location=3" ).contains( FULL_LOCATIONS ) );
    assertTrue( go( "prj://remove_selected_location", "locaties=Work" ).contains( MENU_LOCATIONS ) );
    assertTrue( go( "prj://mylocations", null ).contains( MENU_LOCATIONS ) );
    assertFalse( go( "prj://saveactionfwd?next=prj://myactions&orig=true", "value=a" ).contains( "#*zoekacties_direct*#" ) );
  }

  @Test
  public void languageWithoutItsOwnTableFallsBackToDutch(){
    // fr has no table of its own, and the no-fallback control skips the default locale, so the
    // base Dutch texts.properties answers both lookups.
    AppState.getInstance().update( "BE", "fr" );
    assertEquals( "Wijzig de locatie van Home", AppState.localize( "change_location_label", "Home" ) );
    assertEquals( "Uit", StringTable.getString( 114 ) );
    AppState.getInstance().update( "GB", "en" );
    assertEquals( "Change the location of Home", AppState.localize( "change_location_label", "Home" ) );
  }

  /**
   * In English, ON and oFF are expected to switch the GPS, and the Dutch aan and uit are accepted
   * in lower case too.
   */
  @Test
  public void gpsChoiceMatchesTheCurrentLanguageInAnyCase(){
    AppState.getInstance().update( "GB", "en" );
    go( "prj://savegpssettings", "gpson=ON" );
    assertTrue( GpsManager.getInstance().hasLocation() );
    go( "prj://savegpssettings", "gpson=aan" );
    assertTrue( GpsManager.getInstance().hasLocation() );
    go( "prj://savegpssettings", "gpson=oFF" );
    assertFalse( GpsManager.getInstance().hasLocation() );
    go( "prj://savegpssettings", "gpson=uit" );
    assertFalse( GpsManager.getInstance().hasLocation() );
  }
}
