// Stand-in for the team server's API: the server's configuration (server folder properties and service properties).
package com.ibm.team.server;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractConfigurationPropertyValidator;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;

/**
 * The settings of one server: the properties file of its folder, where a service property is
 * written as {@code <implementation class>.<property>=<value>}, over the defaults its declaration
 * in plugin.xml gives ({@code <property name type default/>}). Values may use
 * {@code ${server.folder}}.
 */
public class ServerConfiguration {

    public static final String FILE = "server.properties";

    private final Path folder;

    private final Properties properties = new Properties();

    /** Implementation class name to its declaring element (properties and validator). */
    private final Map<String, IConfigurationElement> declarations = new HashMap<String, IConfigurationElement>();

    public ServerConfiguration(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath();
        Path file = this.folder.resolve(FILE);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
    }

    public Path getFolder() {
        return folder;
    }

    /** @return the server property, or null */
    public String get(String name) {
        String value = properties.getProperty(name);
        return value == null ? null : value.trim().replace("${server.folder}", folder.toString().replace('\\', '/'));
    }

    public String get(String name, String defaultValue) {
        String value = get(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** Declares the configuration properties of a service, task or handler element. */
    void declare(String className, IConfigurationElement element) {
        declarations.put(className, element);
    }

    /**
     * @return the name of the class whose properties a component of that class reads: the class
     *         or its nearest declared superclass; null when none is declared
     */
    public String getDeclaredClass(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (declarations.containsKey(c.getName())) {
                return c.getName();
            }
        }
        return null;
    }

    /** @return the typed value of a service property: configured, else its default; null if none */
    public Object getServiceProperty(String className, String name) {
        return getServiceProperties(className).get(name);
    }

    /** @return every declared property of the class with its typed value, plus undeclared configured ones */
    public synchronized Map<String, Object> getServiceProperties(String className) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        IConfigurationElement declaration = className == null ? null : declarations.get(className);
        if (declaration != null) {
            for (IConfigurationElement property : declaration.getChildren("property")) {
                String name = property.getAttribute("name");
                String value = get(className + '.' + name);
                values.put(name, convert(property.getAttribute("type"), value != null ? value : property.getAttribute("default")));
            }
        }
        String prefix = className + '.';
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix) && !values.containsKey(key.substring(prefix.length()))) {
                values.put(key.substring(prefix.length()), get(key));
            }
        }
        return values;
    }

    private static Object convert(String type, String value) {
        if (value == null) {
            return null;
        }
        if ("boolean".equals(type)) {
            return Boolean.valueOf(value);
        } else if ("long".equals(type)) {
            return Long.valueOf(value);
        } else if ("integer".equals(type)) {
            return Integer.valueOf(value);
        }
        return value;
    }

    /**
     * Changes a service property after its declared validator accepted the service's properties
     * as they would be after the change, and writes it to the server folder's file.
     *
     * @throws TeamRepositoryException with the validator's messages when the value is refused
     */
    public synchronized void setServiceProperty(String className, String name, String value) throws TeamRepositoryException {
        IConfigurationElement declaration = declarations.get(className);
        if (declaration == null) {
            throw new TeamRepositoryException("No service " + className);
        }
        String type = null;
        for (IConfigurationElement property : declaration.getChildren("property")) {
            if (name.equals(property.getAttribute("name"))) {
                type = property.getAttribute("type");
            }
        }
        Map<String, Object> values = getServiceProperties(className);
        try {
            values.put(name, convert(type, value));
        } catch (NumberFormatException e) {
            throw new TeamRepositoryException("Not a number: " + value);
        }
        List<String> errors = new ArrayList<String>();
        for (IConfigurationElement validatorElement : declaration.getChildren("validator")) {
            try {
                AbstractConfigurationPropertyValidator validator = (AbstractConfigurationPropertyValidator) validatorElement.createExecutableExtension("class");
                for (IStatus status : validator.validateProperties(values, false, new HashMap<String, Object>()).values()) {
                    if (status.getSeverity() == IStatus.ERROR) {
                        errors.add(status.getMessage());
                    }
                }
            } catch (CoreException e) {
                throw new TeamRepositoryException(e);
            }
        }
        if (!errors.isEmpty()) {
            throw new TeamRepositoryException(String.join(" ", errors));
        }
        String key = className + '.' + name;
        properties.setProperty(key, value);
        write(key, value);
    }

    /** Replaces the key's line in the file, or appends one, keeping the rest of the file as it is. */
    private void write(String key, String value) throws TeamRepositoryException {
        Path file = folder.resolve(FILE);
        try {
            List<String> lines = Files.exists(file) ? new ArrayList<String>(Files.readAllLines(file, StandardCharsets.UTF_8)) : new ArrayList<String>();
            String line = key + '=' + value.replace("\\", "\\\\");
            boolean replaced = false;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(key + '=')) {
                    lines.set(i, line);
                    replaced = true;
                }
            }
            if (!replaced) {
                lines.add(line);
            }
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }
}
