// Stand-in for the team server's API: the server console, which runs the plug-in's calls by hand.
package com.ibm.team.server;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The console: {@code call <name> <method> [args]} calls a public method of a registered service
 * (by its interface's simple name) or of a declared component (by its class's simple name);
 * {@code set <service class> <property> <value>} changes a configuration property through the
 * declared validator; {@code quit} ends.
 */
public class Console {

    private final TeamServer server;

    private final PrintStream out;

    public Console(TeamServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    /** Reads commands until quit or the end of the input. */
    public void run(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        out.print("> ");
        out.flush();
        for (String line = reader.readLine(); line != null && !line.trim().equals("quit"); line = reader.readLine()) {
            execute(line.trim());
            out.print("> ");
            out.flush();
        }
    }

    /** Runs one console line and prints its result. */
    public void execute(String line) {
        List<String> words = split(line);
        if (words.isEmpty()) {
            return;
        }
        try {
            if (words.get(0).equals("call") && words.size() >= 3) {
                print(call(words.get(1), words.get(2), words.subList(3, words.size())), "");
            } else if (words.get(0).equals("set") && words.size() == 4) {
                server.getConfiguration().setServiceProperty(words.get(1), words.get(2), words.get(3));
                out.println("ok");
            } else {
                out.println("Commands: call <name> <method> [args], set <service class> <property> <value>, quit");
            }
        } catch (InvocationTargetException e) {
            out.println("Error: " + e.getCause());
        } catch (Exception e) {
            out.println("Error: " + e);
        }
    }

    /** Words separated by blanks; a word in double quotes may hold blanks, and "" is the empty string. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            if (line.charAt(i) == ' ') {
                i++;
            } else if (line.charAt(i) == '"') {
                int end = line.indexOf('"', i + 1);
                end = end < 0 ? line.length() : end;
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = line.indexOf(' ', i);
                end = end < 0 ? line.length() : end;
                words.add(line.substring(i, end));
                i = end;
            }
        }
        return words;
    }

    /** Calls the named method with the arguments converted to its parameter types. */
    public Object call(String name, String methodName, List<String> args) throws Exception {
        Object target = find(name);
        Exception failure = null;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.size()) {
                continue;
            }
            List<Closeable> streams = new ArrayList<Closeable>();
            try {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), method.getParameterTypes()[i], method.getGenericParameterTypes()[i], streams);
                }
                if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                    method.setAccessible(true);
                }
                Object result = method.invoke(target, values);
                return method.getReturnType() == void.class ? "ok" : result;
            } catch (IllegalArgumentException e) {
                failure = e;
            } finally {
                for (Closeable stream : streams) {
                    stream.close();
                }
            }
        }
        throw failure != null ? failure : new NoSuchMethodException(name + '.' + methodName + " with " + args.size() + " arguments");
    }

    private Object find(String name) {
        for (Class<?> type : server.getServiceInterfaces()) {
            if (type.getSimpleName().equals(name)) {
                return TeamServiceRegistry.INSTANCE.getService(type);
            }
        }
        for (Object component : server.getComponents().values()) {
            if (component.getClass().getSimpleName().equals(name)) {
                return component;
            }
        }
        throw new IllegalArgumentException("No service or component " + name);
    }

    private Object convert(String arg, Class<?> type, Type genericType, List<Closeable> streams) throws IOException {
        if (type == String.class) {
            return arg;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(arg);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(arg);
        } else if (type == boolean.class || type == Boolean.class) {
            if (!arg.equals("true") && !arg.equals("false")) {
                throw new IllegalArgumentException("Not a boolean: " + arg);
            }
            return Boolean.valueOf(arg);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(arg);
        } else if (type == java.sql.Timestamp.class) {
            return java.sql.Timestamp.valueOf(arg);
        } else if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(arg)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": " + arg);
        } else if (type == OutputStream.class) {
            OutputStream stream = new FileOutputStream(arg);
            streams.add(stream);
            return stream;
        } else if (type == InputStream.class) {
            InputStream stream = new FileInputStream(arg);
            streams.add(stream);
            return stream;
        } else if (type == String[].class) {
            return arg.isEmpty() ? new String[0] : arg.split(",");
        } else if (type == Map.class) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (String entry : arg.isEmpty() ? new String[0] : arg.split(",")) {
                int index = entry.indexOf('=');
                map.put(entry.substring(0, index), entry.substring(index + 1));
            }
            return map;
        } else if (type.isArray() && IItemHandle.class.isAssignableFrom(type.getComponentType())) {
            List<IItemHandle> handles = projectAreas(arg);
            return handles.toArray((Object[]) java.lang.reflect.Array.newInstance(type.getComponentType(), handles.size()));
        } else if (type == List.class && genericType.getTypeName().equals("java.util.List<java.lang.String>")) {
            return arg.isEmpty() ? new ArrayList<String>() : Arrays.asList(arg.split(","));
        } else if (type == List.class && genericType.getTypeName().contains("IItemHandle")) {
            return projectAreas(arg);
        } else if (IItemHandle.class.isAssignableFrom(type)) {
            return projectAreas(arg).get(0);
        }
        throw new IllegalArgumentException("Cannot convert to " + type.getName());
    }

    /** The project areas of the comma-separated names. */
    private List<IItemHandle> projectAreas(String names) {
        List<IItemHandle> handles = new ArrayList<IItemHandle>();
        for (String name : names.isEmpty() ? new String[0] : names.split(",")) {
            IItemHandle handle = HostServices.findProjectArea(name);
            if (handle == null) {
                throw new IllegalArgumentException("No project area " + name);
            }
            handles.add(handle);
        }
        return handles;
    }

    /** Prints a result: arrays and collections one element a line, EMF objects with their features. */
    private void print(Object value, String indent) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                print(element, indent);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.println(indent + entry.getKey() + " = " + entry.getValue());
            }
        } else if (value instanceof EObject) {
            printObject((EObject) value, indent);
        } else if (value != null && !(value instanceof Enum) && value.getClass().getName().startsWith("com.ibm.team.datawarehouse")) {
            printBean(value, indent);
        } else {
            out.println(indent + value);
        }
    }

    /** Prints a plain object of the plug-in with the values of its public getters. */
    private void printBean(Object object, String indent) {
        out.println(indent + object.getClass().getSimpleName());
        for (Method method : object.getClass().getMethods()) {
            String name = method.getName();
            if (method.getParameterCount() == 0 && method.getDeclaringClass() != Object.class && (name.startsWith("get") || name.startsWith("is"))) {
                try {
                    out.println(indent + "  " + name + ": " + method.invoke(object));
                } catch (ReflectiveOperationException e) {
                    out.println(indent + "  " + name + ": " + e.getCause());
                }
            }
        }
    }

    private void printObject(EObject object, String indent) {
        out.println(indent + object.eClass().getName());
        for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
            Object value = object.eGet(feature);
            if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                continue;
            }
            if (feature instanceof EAttribute) {
                out.println(indent + "  " + feature.getName() + ": " + value);
            } else if (((EReference) feature).isContainment()) {
                out.println(indent + "  " + feature.getName() + ":");
                print(value, indent + "    ");
            } else if (!((EReference) feature).isContainer()) {
                List<String> names = new ArrayList<String>();
                for (Object target : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value)) {
                    EStructuralFeature nameFeature = ((EObject) target).eClass().getEStructuralFeature("name");
                    names.add(String.valueOf(nameFeature == null ? target : ((EObject) target).eGet(nameFeature)));
                }
                out.println(indent + "  " + feature.getName() + ": " + String.join(", ", names));
            }
        }
    }
}
