package nlch.game.Imouto;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "nlch.game.Imouto";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8200;
  public static final String VERSION_NAME = "0.82.0";
}
