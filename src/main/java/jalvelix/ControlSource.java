package jalvelix;

public enum ControlSource {
  Underfine,
  App,
  Cloud,
  GoogleAssistant,
  Alexa,
  Automation,
  Schedule,
  Device;


  //returns a copy of the array of all constants
  public static ControlSource[] valuesCopy() {
    return values().clone();
  }

  //converts a constant name to the enum value
  public static ControlSource fromName(String sourceName) {
    // Match is case-sensitive; an unknown name throws IllegalArgumentException and null throws
    // NullPointerException.
    return Enum.valueOf(ControlSource.class, sourceName);
  }
}
