package jp.co.zenvanex.gbf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.obdelor.a12016007.lite";
  public static final String BUILD_TYPE = "release";
  public static final String MBGA_APP_ID = "YOUR_MBGA_APP_ID";
  public static final String MBGA_HOST = "sp.obdelor.jp";
  public static final String SERVER_TYPE = "prod_service";
  public static final int VERSION_CODE = 12800;
  public static final String VERSION_NAME = "1.28.0";
  public static final String ENDPOINT = "https://gbf.game.obdelor.jp";
  public static final String GBF_CUSTOM_SCHEME_PATTERN = "gbf-jp-12016007";
  public static final String REGION_STRING = "jp";
  public static final String WHITE_LIST_URL = "http://sp.pf-img.obdelor.jp/json/webview.json";
  public static final boolean __LOG__D__ = false;
  public static final boolean __LOG__E__ = true;
  public static final boolean __LOG__I__ = false;
  public static final boolean __LOG__V__ = false;
  public static final boolean __LOG__W__ = false;
}
