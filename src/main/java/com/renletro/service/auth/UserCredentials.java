/*
 * Keeps a sorted set of HTTP credentials, each made of a username, password, optional realm and
 * optional scheme, loaded from tabular data such as a CSV file. Every Set and SortedSet call is
 * passed to an internal TreeSet, so ordering and duplicate detection follow the natural ordering
 * of Credentials. Column names for the four fields start from system configuration defaults. The
 * instance configuration or constructor arguments can override them, and for each table its own
 * properties can override them again. The configuration constructor validates any configured file,
 * reads the field names, then loads the file; the other constructors take a table or field names
 * directly.
 */
package com.renletro.service.auth;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.csv.CSVReader;
import com.renletro.utils.data.Table;
import com.renletro.utils.http.Credentials;
import com.renletro.utils.io.ResourceFinder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserCredentials implements SortedSet<Credentials>{
  private static final Logger logger = LogManager.getLogger(UserCredentials.class);

  public static final String USER_FILE = "user.credentials";
  public static final String OPTIONS_FILE = SystemContext.getOptionFile(UserCredentials.class);
  public static final String OPTION_FIELD_USER = SystemContext.getOptionName(UserCredentials.class, "field", "username");
  public static final String OPTION_FIELD_PASSWORD = SystemContext.getOptionName(UserCredentials.class, "field", "password");
  public static final String OPTION_FIELD_REALM = SystemContext.getOptionName(UserCredentials.class, "field", "realm");
  public static final String OPTION_FIELD_SCHEME = SystemContext.getOptionName(UserCredentials.class, "field", "scheme");

  private static String DEFAULT_FIELD_USER, DEFAULT_FIELD_PASSWORD, DEFAULT_FIELD_REALM, DEFAULT_FIELD_SCHEME;
  
  static {
    // Defaults are read once, when the class loads, from system configuration, falling back to the
    // literal names username, password, realm and scheme. The setters fall back to these defaults
    // when given null.
    final Configuration sysConfig = SystemContext.get().getConfiguration(UserCredentials.class);
    DEFAULT_FIELD_USER = sysConfig.getProperty(OPTION_FIELD_USER, "username");
    DEFAULT_FIELD_PASSWORD = sysConfig.getProperty(OPTION_FIELD_PASSWORD, "password");
    DEFAULT_FIELD_REALM = sysConfig.getProperty(OPTION_FIELD_REALM, "realm");
    DEFAULT_FIELD_SCHEME = sysConfig.getProperty(OPTION_FIELD_SCHEME, "scheme");
  }

  private String usernameField = DEFAULT_FIELD_USER, passwordField = DEFAULT_FIELD_PASSWORD, 
      realmField = DEFAULT_FIELD_REALM, schemeField = DEFAULT_FIELD_SCHEME;
  private SortedSet<Credentials> users;
  
  public UserCredentials() {
    this.users = new TreeSet<Credentials>();
  }

  /**
   * Validation runs before loading, so a configured but bad file fails with a specific message.
   * Any exception raised while loading is wrapped as a ConfigurationException.
   */
  public UserCredentials(final Configuration config) throws ConfigurationException {
    this.validateCredentialsFile(config);
    this.users = new TreeSet<Credentials>();
    this.loadProperties(config);
    try {
      this.loadCredentials(config);
    }catch(Exception wrap) {
      throw new ConfigurationException("Unexpected failure loading Credentials file: " + wrap, wrap);
    }
  }
  
  /**
   * If config yields null for a property, the matching setter uses the class default instead.
   */
  private void loadProperties(final Configuration config) {
    setUsernameField(config.getProperty(OPTION_FIELD_USER));
    setPasswordField(config.getProperty(OPTION_FIELD_PASSWORD));
    setRealmField(config.getProperty(OPTION_FIELD_REALM));
    setSchemeField(config.getProperty(OPTION_FIELD_SCHEME));    
  }
  
  private void loadCredentials(final Configuration config) throws FileNotFoundException, IOException {
    // When no file is configured, the default name user.credentials is tried. A missing, non-file
    // or unreadable resource is skipped without error here, while validateCredentialsFile checks
    // only an explicitly configured name.
    final String fileName = config.getProperty(UserCredentials.USER_FILE, UserCredentials.USER_FILE);
    final ResourceFinder finder = new ResourceFinder(fileName);
    if(!finder.isMissing() && finder.isFile() && finder.getFile().canRead()) {
      final CSVReader reader = new CSVReader();
      reader.setIncludeHeader(true);
      add(reader.read(finder.getFile()));
    }    
  }
  
  /**
   * Runs only when a file name is configured. It checks, in order, that the file is resolvable,
   * local, existing, readable and non-empty, and the first failing check throws.
   */
  private void validateCredentialsFile(final Configuration config) throws ConfigurationException {
    final String fileName = config.getProperty(UserCredentials.USER_FILE);
    if(null != fileName) {
      final ResourceFinder finder = new ResourceFinder(fileName);
      if(finder.isMissing()) {
        throw new ConfigurationException("The configured user credentials file: " + fileName + " cannot be found");
      }else if(null == finder.getFile()) {
        throw new ConfigurationException("The configured user credentials file: " + fileName + " is not local, will not load remote credentials ");
      }else if(!finder.getFile().exists()) {
        throw new ConfigurationException("The configured user credentials file: " + finder.getFile() + " does not exist");
      }else if(!finder.getFile().canRead()) {
        throw new ConfigurationException("The configured user credentials file: " + finder.getFile() + " cannot be read, check read permissions");
      }else if(0l == finder.getFile().length()) {
        throw new ConfigurationException("The configured user credentials file: " + finder.getFile() + " is empty");
      }
    }
  }
  
  public UserCredentials(Table data) { 
    this(); 
    add(data);
  }
  
  public UserCredentials(final String usernameField, final String passwordField, final String realmField) {
    this();
    this.setUsernameField(usernameField);
    this.setPasswordField(passwordField);
    this.setRealmField(realmField);
  }
  
  public UserCredentials(Table data, final String usernameField, final String passwordField, final String realmField) {
    this(usernameField, passwordField, realmField);
    add(data);
  }
  
  /**
   * Returns true only when the set grew by exactly the table's row count. For example, 3 rows
   * where one equals an existing entry grow the set by 2, giving false. A table with fewer than
   * two columns adds nothing, so it returns true only when it has no rows.
   */
  public boolean add(Table data) {
    final int start = size();
    // Column positions are resolved once, from the table's properties or the instance fields.
    if( !data.isEmpty() && 2 <= data.getColumnCount() ) {
      final int [] columns = readColumnIndicies(data);
      // Index slots run username, password, realm, scheme; -1 marks an absent optional column,
      // whose value is then null.
      if(-1 != columns[3]) {
        // A scheme column selects the four-argument constructor. The realm may still be absent, in
        // which case null is passed.
        for(Table.Row row:data) add(new Credentials(row.getCell(columns[0]).getStringData(), 
            row.getCell(columns[1]).getStringData(), 
            -1 == columns[2] ? null : row.getCell(columns[2]).getStringData(), 
            row.getCell(columns[3]).getStringData()));
      }else if(-1 != columns[2]) {
        for(Table.Row row:data) add(new Credentials(row.getCell(columns[0]).getStringData(), 
            row.getCell(columns[1]).getStringData(), 
            row.getCell(columns[2]).getStringData()));
      }else {
        for(Table.Row row:data) add(new Credentials(row.getCell(columns[0]).getStringData(), 
            row.getCell(columns[1]).getStringData(), 
            null));
      }
    }
    return (start + data.getRowCount() == size());
  }
  
  /**
   * Resolves the field names to column positions. A missing username or password column throws
   * RenletroRuntimeException, while a missing realm or scheme column leaves -1.
   */
  private int [] readColumnIndicies(Table data) {
    String [] fieldNames = readColumnNames(data);
    int [] indicies = new int [] {-1,-1,-1,-1};
    
    Table.Column col = data.getColumn(fieldNames[0]);
    if(null == col) {
      throw new RenletroRuntimeException("Invalid Credential data, does not contain a Username field '" + fieldNames[0] + "': " + data);
    }else indicies[0] = col.getColumnIndex();
    
    col = data.getColumn(fieldNames[1]);
    if(null == col) {
      throw new RenletroRuntimeException("Invalid Credential data, does not contain a Password field '" + 
          fieldNames[1] + "': " + data);
    }else indicies[1] = col.getColumnIndex();
    
    col = data.getColumn(fieldNames[2]);
    if(null != col) { indicies[2] = col.getColumnIndex(); }
    
    col = data.getColumn(fieldNames[3]);
    if(null != col) { indicies[3] = col.getColumnIndex(); }
    return indicies;
  }
  
  private String[] readColumnNames(Table data) {
    // Table properties override this instance's field names per table.
    String [] fields = new String[] { usernameField, passwordField, realmField, schemeField };
    String username = data.getProperties().getValue(OPTION_FIELD_USER, String.class);
    if(null != username) fields[0] = username;
    String password = data.getProperties().getValue(OPTION_FIELD_PASSWORD, String.class);
    if(null != password) fields[1] = password;
    String realm = data.getProperties().getValue(OPTION_FIELD_REALM, String.class);
    if(null != realm) fields[2] = realm;
    String scheme = data.getProperties().getValue(OPTION_FIELD_SCHEME, String.class);
    if(null != scheme) fields[3] = scheme;
    return fields;
  }
  
  /**
   * Unlike add(Table), cells are looked up by this instance's field names only, with no table
   * property overrides. Rows with fewer than two cells, or without a username or password cell,
   * return false. Otherwise the result is the set's own add result, so a duplicate also gives
   * false.
   */
  public boolean add(final Table.Row row) {
    if(2 <= row.getCellCount()) {
      final Table.Cell username = row.getCell(usernameField);
      final Table.Cell password = row.getCell(passwordField);
      final Table.Cell realm = row.getCell(realmField);
      final Table.Cell scheme = row.getCell(schemeField);
      
      if(null != username && null != password) {
        final String realmName = (null != realm ? realm.getStringData() : null);
        if(null != scheme) {
          return add(new Credentials(username.getStringData(), password.getStringData(), realmName, scheme.getStringData()));
        }else {
          return add(new Credentials(username.getStringData(), password.getStringData(), realmName));          
        }
      }
    }
    return false;
  }

  /**
   * Single-item insertions from add(Table) and add(Row) end here, logging each credential at debug
   * level before passing it to the TreeSet.
   */
  @Override
  public boolean add(Credentials e) {
    if(logger.isDebugEnabled()) logger.debug("Creating User Credentials: " + e);
    return users.add(e);
  }

  @Override
  public boolean addAll(Collection<? extends Credentials> c) {
    return users.addAll(c);
  }

  @Override
  public void clear() {
    users.clear();
  }

  @Override
  public boolean contains(Object o) {
    return users.contains(o);
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return users.containsAll(c);
  }

  @Override
  public boolean isEmpty() {
    return users.isEmpty();
  }

  @Override
  public Iterator<Credentials> iterator() {
    return users.iterator();
  }

  @Override
  public boolean remove(Object o) {
    return users.remove(o);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return users.removeAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    return users.retainAll(c);
  }

  @Override
  public int size() {
    return users.size();
  }

  @Override
  public Object[] toArray() {
    return users.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return users.toArray(a);
  }

  /**
   * Returns the internal TreeSet's comparator. This is null here because every constructor creates
   * the set with natural ordering.
   */
  @Override
  public Comparator<? super Credentials> comparator() {
    return users.comparator();
  }

  @Override
  public Credentials first() {
    return users.first();
  }

  /**
   * headSet, subSet and tailSet return live views backed by the internal set, so changes made
   * through them appear in this set too.
   */
  @Override
  public SortedSet<Credentials> headSet(Credentials toUser) {
    return users.headSet(toUser);
  }

  @Override
  public Credentials last() {
    return users.last();
  }

  @Override
  public SortedSet<Credentials> subSet(Credentials fromUser, Credentials toUser) {
    return users.subSet(fromUser, toUser);
  }
  
  /**
   * Returns null rather than an empty set when there are no credentials. A credential without a
   * realm adds a null entry.
   */
  public Set<String> listRealms() {
    HashSet<String> output = null;
    for(Credentials cred:this) {
      if(null == output) output = new HashSet<String>();
      output.add(cred.realm());
    }
    return output;
  }
  
  /**
   * Stops at the first non-matching entry after a run of matches, so this relies on equal realms
   * sorting together. A credential with a null realm matches no realm.
   */
  public SortedSet<Credentials> realmSubSet(final String realm) {
    // The result is a new, independent TreeSet rather than a view like headSet.
    SortedSet<Credentials> subSet = new TreeSet<Credentials>();
    boolean collecting = false;
    for(Credentials cred:this) {
      if(realm.equals(cred.realm())) {
        collecting = true;
        subSet.add(cred);
      }else if(collecting) break;
    }
    return subSet;
  }
  
  /**
   * Matches the username exactly and case-sensitively, scanning the whole set with no early stop.
   */
  public SortedSet<Credentials> userSubSet(final String username) {
    SortedSet<Credentials> subSet = new TreeSet<Credentials>();
    for(Credentials cred:this) {
      if(cred.username().equals(username)) subSet.add(cred);
    }
    return subSet;
  }

  @Override
  public SortedSet<Credentials> tailSet(Credentials fromUser) {
    return users.tailSet(fromUser);
  }

  /**
   * A null argument resets the field to the class default, and the other three setters do the
   * same.
   */
  public void setUsernameField(final String usernameField) {
    this.usernameField = (null != usernameField ? usernameField : DEFAULT_FIELD_USER);
  }

  public void setPasswordField(final String passwordField) {
    this.passwordField = (null != passwordField ? passwordField : DEFAULT_FIELD_PASSWORD);
  }

  public void setRealmField(final String realmField) {
    this.realmField = (null != realmField ? realmField : DEFAULT_FIELD_REALM);
  }

  public void setSchemeField(final String schemeField) {
    this.schemeField = (null != schemeField ? schemeField : DEFAULT_FIELD_SCHEME);
  }
  
}
