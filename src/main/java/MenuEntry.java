/**
 * Menu item geometry and state; toString() returns the text, which is empty by default.
 */
public final class MenuEntry {

  public int x;
  public boolean enabled;
  public int w;
  public int h;
  public boolean selected;
  public String text = "";
  public final String toString() {return text;}

}
