// Stand-in for the team server's API: the JDBC driver of the reportable data services (jdbc:rds://<xdc file>).
package com.ibm.rational.drivers.jdbc.xml;

import com.ibm.rational.etl.data.model.EtlDataModelPackage;
import com.ibm.rational.etl.data.model.Resource;
import com.ibm.rational.etl.data.model.ResourceGroup;
import com.ibm.rational.etl.data.model.ResourceGroupCategory;
import com.ibm.rational.etl.data.model.XMLDataConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Reads an XDC file and answers two kinds of query: {@code SELECT * FROM System.DATASOURCES where
 * ( category = <name> [OR category = <name>])} gives a row (guid, name) per resource group of those
 * categories; {@code SELECT <columns> FROM <group>.<view> where modifiedsince=<timestamp>} (or
 * {@code #where PAGESIZE = 1}) fetches the view, one of the group's resources, from
 * {@code <group url>/<view>?modifiedsince=<timestamp>}. A view answers tab-separated lines: the
 * column names, then one line a row, with {@code \t}, {@code \n}, {@code \\} escaped and
 * {@code \N} for null.
 */
public class RDSDriver implements Driver {

    private static final String PREFIX = "jdbc:rds://";

    private static final Pattern DATASOURCES = Pattern.compile("(?is)SELECT \\* FROM System\\.DATASOURCES where \\((.*)\\)");

    private static final Pattern VIEW = Pattern.compile("(?is)SELECT\\s+(.+?)\\s+FROM\\s+([^\\s.]+)\\.(\\w+)\\s+(where modifiedsince=(.*)|#where PAGESIZE = (\\d+))");

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        EtlDataModelPackage.eINSTANCE.getNsURI();
        org.eclipse.emf.ecore.resource.Resource resource = new XMIResourceFactoryImpl().createResource(URI.createFileURI(url.substring(PREFIX.length())));
        try {
            resource.load(null);
        } catch (IOException e) {
            throw new SQLException("Cannot read the XDC file of " + url, e);
        }
        final XMLDataConfiguration configuration = (XMLDataConfiguration) resource.getContents().get(0);
        return proxy(Connection.class, (proxy, method, args) -> {
            if (method.getName().equals("createStatement") && args == null) {
                return proxy(Statement.class, (statement, m, a) -> {
                    if (m.getName().equals("executeQuery")) {
                        return query(configuration, (String) a[0]);
                    }
                    return answer(m.getName(), "close", "isClosed");
                });
            }
            return answer(method.getName(), "close", "isClosed");
        });
    }

    private static Object answer(String name, String... ignored) throws SQLException {
        if (Arrays.asList(ignored).contains(name)) {
            // In this stub, close is ignored and isClosed always answers false for connections,
            // statements and result sets alike, unlike JDBC, where isClosed reports true once
            // close has been called.
            return name.startsWith("is") ? Boolean.FALSE : null;
        }
        throw new SQLFeatureNotSupportedException(name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(RDSDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private static ResultSet query(XMLDataConfiguration configuration, String sql) throws SQLException {
        Matcher matcher = DATASOURCES.matcher(sql.trim());
        if (matcher.matches()) {
            List<String> categories = new ArrayList<String>();
            for (String condition : matcher.group(1).split("(?i)\\s+OR\\s+")) {
                categories.add(condition.replaceAll("(?i)\\s*category\\s*=\\s*", "").trim());
            }
            List<String[]> rows = new ArrayList<String[]>();
            for (ResourceGroupCategory category : categories(configuration.getResourceGroupCategory(), new ArrayList<ResourceGroupCategory>())) {
                if (categories.contains(category.getName())) {
                    for (ResourceGroup group : category.getResourceGroup()) {
                        rows.add(new String[] { group.getGuid(), group.getName() });
                    }
                }
            }
            return resultSet(Arrays.asList("guid", "name"), rows);
        }
        matcher = VIEW.matcher(sql.trim());
        if (!matcher.matches()) {
            throw new SQLException("Not a query of the data services: " + sql);
        }
        ResourceGroup group = group(configuration, matcher.group(2));
        boolean found = false;
        for (Resource resource : group.getResource()) {
            found |= resource.getName().equals(matcher.group(3));
        }
        if (!found) {
            throw new SQLException("The data source " + group.getName() + " has no resource " + matcher.group(3));
        }
        String url = group.getUrl() + '/' + matcher.group(3) + '?'
                + (matcher.group(5) != null ? "modifiedsince=" + URLEncoder.encode(matcher.group(5).trim(), StandardCharsets.UTF_8) : "pagesize=" + matcher.group(6));
        List<String[]> rows = new ArrayList<String[]>();
        List<String> columns = fetch(url, group.getAuthentication(), rows);
        if (!matcher.group(1).trim().equals("*")) {
            List<String> selected = new ArrayList<String>();
            for (String column : matcher.group(1).split(",")) {
                selected.add(column.trim());
            }
            for (int i = 0; i < rows.size(); i++) {
                String[] row = new String[selected.size()];
                for (int c = 0; c < row.length; c++) {
                    int index = columns.indexOf(selected.get(c));
                    if (index < 0) {
                        throw new SQLException("The view " + matcher.group(3) + " has no column " + selected.get(c));
                    }
                    row[c] = rows.get(i)[index];
                }
                rows.set(i, row);
            }
            columns = selected;
        }
        return resultSet(columns, rows);
    }

    private static List<ResourceGroupCategory> categories(ResourceGroupCategory category, List<ResourceGroupCategory> all) {
        if (category != null) {
            all.add(category);
            for (ResourceGroupCategory child : category.getResourceGroupCategory()) {
                categories(child, all);
            }
        }
        return all;
    }

    private static ResourceGroup group(XMLDataConfiguration configuration, String name) throws SQLException {
        for (ResourceGroupCategory category : categories(configuration.getResourceGroupCategory(), new ArrayList<ResourceGroupCategory>())) {
            for (ResourceGroup group : category.getResourceGroup()) {
                if (group.getName().equals(name)) {
                    return group;
                }
            }
        }
        throw new SQLException("No data source " + name);
    }

    /** Reads a view's lines into the rows; answers its column names. */
    private static List<String> fetch(String url, String authentication, List<String[]> rows) throws SQLException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (authentication != null) {
                connection.setRequestProperty("Authorization", "Basic " + authentication);
            }
            if (connection.getResponseCode() != 200) {
                throw new SQLException("The data service answered " + connection.getResponseCode() + " for " + url);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String header = reader.readLine();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] row = line.split("\t", -1);
                    for (int i = 0; i < row.length; i++) {
                        row[i] = row[i].equals("\\N") ? null : unescape(row[i]);
                    }
                    rows.add(row);
                }
                return header == null ? new ArrayList<String>() : Arrays.asList(header.split("\t"));
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read " + url, e);
        }
    }

    private static String unescape(String value) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                c = c == 't' ? '\t' : c == 'n' ? '\n' : c;
            }
            text.append(c);
        }
        return text.toString();
    }

    /** A forward-only result over the rows, read by column index or label. */
    private static ResultSet resultSet(final List<String> columns, final List<String[]> rows) {
        final int[] position = { -1 };
        return proxy(ResultSet.class, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("next")) {
                return ++position[0] < rows.size();
            }
            // wasNull takes no argument, so in this stub it falls through to answer and throws,
            // unlike JDBC, where a ResultSet reports through wasNull whether the last value read
            // was SQL NULL.
            if (args == null || args.length != 1 || !name.startsWith("get")) {
                return answer(name, "close", "isClosed");
            }
            int index = args[0] instanceof Integer ? (Integer) args[0] - 1 : columns.indexOf(args[0]);
            if (index < 0 || index >= columns.size()) {
                throw new SQLException("No column " + args[0]);
            }
            String value = rows.get(position[0])[index];
            switch (name) {
            case "getString":
                return value;
            case "getBoolean":
                return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
            case "getInt":
                return value == null ? 0 : Integer.parseInt(value);
            case "getLong":
                return value == null ? 0L : Long.parseLong(value);
            case "getTimestamp":
                return value == null ? null : Timestamp.valueOf(value);
            default:
                throw new SQLFeatureNotSupportedException(name);
            }
        });
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
