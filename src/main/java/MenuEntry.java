/**
 * A menu entry (Game keeps an open menu's id in index) or EventTracker's tracking message: index
 * is its package id, caption its comma-separated events, eventCount their number and
 * captionLength the caption's length. toString() returns the caption, which is empty by default.
 */
public final class MenuEntry {

  public int index;
  public boolean visible;
  public int eventCount;
  public int captionLength;
  public boolean selected;
  public String caption = "";
  public final String toString() {return caption;}

}
