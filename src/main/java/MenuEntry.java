/**
 * Menu item geometry and state; toString() returns the text, which is empty by default.
 */
public final class MenuEntry {

  public int index;
  public boolean visible;
  public int width;
  public int height;
  public boolean selected;
  public String caption = "";
  public final String toString() {return caption;}

}
