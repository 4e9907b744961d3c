/**
 * Holds a mutable string, which toString() returns as it stands.
 */
public final class Label {

  public String text;
  public final String toString() {return text;}

}
