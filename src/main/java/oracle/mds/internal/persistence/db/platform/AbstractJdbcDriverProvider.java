package oracle.mds.internal.persistence.db.platform;

import java.util.HashMap;
import java.util.Iterator;

import javax.sql.DataSource;
import javax.sql.XADataSource;

import oracle.mds.internal.util.MDSLogger;
import oracle.ucp.jdbc.PoolDataSource;

/*
 * This class is the abstract class that defines the methods and data that is common to the DataSource and its JDBC driver.
 * The supported providers are registered at class load time.
 */
public abstract class AbstractJdbcDriverProvider {
  /**
   * This field must stay above the static block. Static initializers run in textual order, and the
   * constructors in that block put into this map.
   */
  private static HashMap<String, AbstractJdbcDriverProvider> sJdbcDriverProviders = new HashMap<String, AbstractJdbcDriverProvider>();

  static { // Initialize and register all the supported Jdbc Driver Providers 
    new JdbcDriverProviderNative();
    new JdbcDriverProviderDataDirect();
  }

  AbstractJdbcDriverProvider() {
    // Each provider registers itself under its suffix ID, and a later instance with the same ID
    // replaces the earlier one. This call runs before the subclass's own fields are initialized,
    // so getProviderSuffixID must not depend on them.
    sJdbcDriverProviders.put(getProviderSuffixID(), this);
  }

  /**
   * Find the corresponding DataSource by passing on the request to the AbstractJdbcDriverProvider that recognizes
   * the JDBC URL and can create the corresponding DataSource
   *
   * @param user DataSource user
   * @param pwd DataSource Password
   * @param url the JDBC URL
   *
   * @return the DataSource created by the first provider that returns one, or null.
   * @throws Exception
   */
  public static DataSource createDataSource(String user, String pwd, String url) throws Exception {
    // Providers are tried in HashMap iteration order, not in the order they were registered. If
    // more than one provider accepts a URL, the one picked is whichever comes first in that order.
    Iterator<AbstractJdbcDriverProvider> iter = getRegisteredProvider();
    while (iter.hasNext()) {
      AbstractJdbcDriverProvider provider = iter.next();
      DataSource ds = provider.createDataSourceThroughProvider(user, pwd, url);
      if (ds != null) 
        return ds;
    }
    return null;
  }

  /**
   * Find the corresponding XADataSource by passing on the request to the AbstractJdbcDriverProvider that recognizes
   * the JDBC URL and can create the corresponding XADataSource
   *
   * @param user XADataSource user
   * @param pwd XADataSource Password
   * @param url the JDBC URL
   *
   * @return the XADataSource created by the first provider that returns one, or null.
   * @throws Exception
   */
  public static XADataSource createXADataSource(String user, String pwd, String url) throws Exception {
    Iterator<AbstractJdbcDriverProvider> iter = getRegisteredProvider();
    while (iter.hasNext()) {
      AbstractJdbcDriverProvider provider = iter.next();
      XADataSource ds = provider.createXADataSourceThroughProvider(user, pwd, url);
      if (ds != null) 
        return ds;
    }
    return null;
  }

  /**
   * Find out the default AbstractJdbcDriverProvider object
   * @return The AbstractJdbcDriverProvider registered as "NATIVE"
   */
  public static AbstractJdbcDriverProvider getDefaultProvider() {
    // This returns null if no provider has registered the ID "NATIVE".
    return sJdbcDriverProviders.get("NATIVE");
  }

  /**
   * Find out the AbstractJdbcDriverProvider object by ProviderSuffixID
   *
   * @param providerSuffixID 
   * @return The AbstractJdbcDriverProvider for the supported  JDBC Driver matching the passed in ProviderSuffixID
   */
  public static AbstractJdbcDriverProvider getProvider(String providerSuffixID) {
    return sJdbcDriverProviders.get(providerSuffixID);
  }

  /**
   * Find out the AbstractJdbcDriverProvider object by iterating through the list of AbstractJdbcDriverProvider
   * and call its known(String) method to decide if the incoming JDBC URL may be  processed and returns the first match.
   *
   * @param jdbcURL JDBC URL
   * @return the AbstractJdbcDriverProvider for the supported JDBC URL, or null.
   */
  public static AbstractJdbcDriverProvider getProviderFromURL(String jdbcURL) {
    Iterator<AbstractJdbcDriverProvider> iter = getRegisteredProvider();
    while (iter.hasNext()) {
      AbstractJdbcDriverProvider provider = iter.next();
      if (provider.known(jdbcURL))
      {
        return provider;
      }
    }
    return null;
  }

  /**
   * Find the database vendor (such as "Oracle" or "MSSql") for the supplied JDBC URL.
   * The database vendor is determined by calling getDBVendorThroughProvider(jdbcURL) of each AbstractJdbcDriverProvider.
   *
   * @param jdbcURL JDBC URL
   * @return database vendor: "Oracle"  or "MSSql", or null
   */
  public static String getDBVendor(String jdbcURL) {
    Iterator<AbstractJdbcDriverProvider> iter = getRegisteredProvider();
    String dbVendor = null;
    while (iter.hasNext()) {
      AbstractJdbcDriverProvider provider = iter.next();
      dbVendor = provider.getDBVendorThroughProvider(jdbcURL);
      if (dbVendor != null)  {
        return dbVendor;
      }
    }
    // dbVendor is null here, because no provider recognized the URL.
    return dbVendor;
  }

  /**  
   * Returns a JDBC URL String that masks the server name so it can be shown in logs and exceptions
   * @param jdbcURL the JDBC URL
   * @return a log safe JDBC URL String, or "*" if the URL is not recognized.
   */
  public static String getLogSafeJdbcURL( String jdbcURL) {
    String safeURL = null;
    String dbVendor = getDBVendor(jdbcURL);
    if (dbVendor == "MSSql") {
      safeURL = getLogSafeJdbcURL( jdbcURL, false);
    }
    else if (dbVendor == "Oracle") {
      safeURL = getLogSafeJdbcURL( jdbcURL, true);
    }
    if (safeURL == null) {
      // A URL from an unknown vendor, or one without the expected separator, is fully masked.
      safeURL = "*";
    }
    return safeURL;
  }

  abstract void applyDriverSettingToUCPDataSource(PoolDataSource pds, String jdbcURL) throws Exception; 
  abstract DataSource createDataSourceThroughProvider(String user, String pwd, String url) throws Exception;
  abstract XADataSource createXADataSourceThroughProvider(String user, String pwd, String url) throws Exception;
  abstract String getProviderSuffixID();
  abstract String getProviderName();
  abstract boolean known(String jdbcURL);
  abstract String  getDBVendorThroughProvider(String jdbcURL);
  abstract String getOracleJdbcURL(String host,String port,String sid);
  abstract String getMssqlJdbcURL(String server, String port, String dbName);

  // Decomposes a SQL Server JDBC URL of the form ...//<server>[\<instance>][:<port>][;<props>] so the DataSource settings can be applied.
  void fixupDataSourceForMssql(DataSource ds, String jdbcURL) {
    String serverName = null;
    int portNumber = -1;
    String databaseName = null;

    int slashPos = jdbcURL.indexOf("//");
    if (slashPos == -1) return; // Does not sound like a SQL Server JDBC URL format

    String infPart = jdbcURL.substring(slashPos+2);
    // The limit of 2 keeps all properties after the first ';' together in toks[1].
    String[] toks = infPart.split(";",2);
    String[] toks2 = toks[0].split(":",2);
    serverName = toks2[0];
    if (toks2.length > 1) {
      try {
        // A non-numeric port leaves portNumber at -1, so setPortNumber is skipped.
        portNumber = Integer.parseInt(toks2[1]);
      }
      catch (NumberFormatException e) 
      {}
    }

    // The instance suffix is stripped after the port split, so "h\inst:1433" yields the server
    // name "h".
    int instanceStart = serverName.indexOf("\\");
    if (instanceStart != -1)
      serverName = serverName.substring(0, instanceStart);
    if (toks.length > 1) { // DatabaseName=xxx;
      // The search ignores case, while the substring is taken from the original text. Lowercasing
      // keeps the length the same, so the index is valid for both.
      int dbNameStart = toks[1].toLowerCase().indexOf("databasename="); 
      if (dbNameStart == -1) 
        databaseName = "";  // indicate no need to set databasename
      else {
        int dbNameEnd = toks[1].indexOf(";",dbNameStart); // if we can not find ';' we may have dbName=xxx as the last property
        if (dbNameEnd == -1) 
          dbNameEnd = toks[1].length();
        databaseName = toks[1].substring(dbNameStart+"DatabaseName=".length(),dbNameEnd);
      }
    }

    // Call setServerName, setPortNumber and setDatabaseName reflectively on the DataSource class
    try {     
      // The methods are looked up reflectively, so any driver DataSource class that has them can
      // be used. Failures are only traced, which may leave the DataSource partly configured.
      Class dsc = ds.getClass();
      dsc.getMethod("setServerName", String.class).invoke(ds, serverName);
      if (portNumber != -1) {          
        dsc.getMethod("setPortNumber", int.class).invoke(ds, portNumber);
      }
      if (databaseName != "") {
        dsc.getMethod("setDatabaseName", String.class).invoke(ds, databaseName);
      }
    }
    catch (Throwable t) {
      MDSLogger.trace("SQLServer property setting failed: \n ServerName: "+serverName+ " PortNumber: " + portNumber + " DatabaseName: " + databaseName + "\n" +t,null);
    }             
  }

  static String getLogSafeJdbcURL( String jdbcURL, boolean isOracle) {
    // Oracle URLs put the host after "@", and SQL Server URLs put it after "//".
    String sep = isOracle ? "@" : "//";
    int pos = jdbcURL.indexOf(sep);
    // A null return tells the public overload to fall back to "*".
    if (pos == -1)
      return null;
    StringBuilder newURL = new StringBuilder(jdbcURL.length());
    // Example: "jdbc:oracle:thin:scott/tiger@host:1521:ORCL" becomes
    // "jdbc:oracle:thin:@*:1521:ORCL". The text before the first ':' after the separator is
    // masked, a user/password before the separator is dropped, and a password property's value
    // becomes '*'.
    newURL.append(jdbcURL.substring(0, jdbcURL.lastIndexOf(':', pos) + 1)).append(sep);
    newURL.append("*");
    String serverPortDB = jdbcURL.substring(pos+sep.length());
    String toks[] = serverPortDB.split(":",2);
    if (toks.length > 1) {
      newURL.append(":");
      newURL.append(toks[1]);
    }
    return newURL.toString().replaceAll("(?i)password=[^;]*", "password=*");
  }
 
  static Iterator<AbstractJdbcDriverProvider> getRegisteredProvider() {
    return sJdbcDriverProviders.values().iterator();
  }
}
