/*
 * Holds one menu identifier, assigned at class initialization rather than inlined.
 */
package co.weldenor.connectsdk;

// Menu resource values.
public final class MenuResources {
  public static final int menu_connect;

  static {
    menu_connect = 2131689498;
  }
}
