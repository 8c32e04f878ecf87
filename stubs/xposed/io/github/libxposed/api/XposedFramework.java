// Stand-in for the Xposed framework's host side in one process: it creates the module's entry class
// named in META-INF/xposed/java_init.list, makes the module callbacks, keeps the registry of
// interceptors and runs a hooked call through them. Host code calls a hooked method through
// invoke(), or call() for a method it cannot change (an Android one).
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedFramework {
    static final int API_VERSION = 102;
    static final String NAME = "Xposed stand-in";
    static final String VERSION = "1.0";
    static final int PRIORITY_DEFAULT = 50;
    private static final String ENTRY_LIST = "META-INF/xposed/java_init.list";

    private static volatile XposedFramework current;

    private final ClassLoader moduleLoader;
    private final Map<Executable, List<Interceptor>> registry = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<XposedModule> modules = new ArrayList<>();
    private String processName;

    /** The body of a hooked executable, as the host wrote it. */
    public interface Original {
        Object call(Object thisObject, Object[] args) throws Throwable;
    }

    private static final class Interceptor {
        final XposedModule module;
        final int priority;
        final XposedInterface.ExceptionMode mode;
        final XposedInterface.Hooker hooker;

        Interceptor(XposedModule module, int priority, XposedInterface.ExceptionMode mode, XposedInterface.Hooker hooker) {
            this.module = module;
            this.priority = priority;
            this.mode = mode;
            this.hooker = hooker;
        }
    }

    /** The framework of this process; moduleLoader holds the module's code and resources. */
    public XposedFramework(ClassLoader moduleLoader) {
        this.moduleLoader = moduleLoader;
        current = this;
    }

    /** Loads the module into a process, as the framework does when the process starts. */
    public List<XposedModule> load(String process, String packageName, ClassLoader hostLoader) throws Exception {
        processName = process;
        List<XposedModule> loaded = new ArrayList<>();
        for (XposedModule module : instantiate()) {
            module.onModuleLoaded(() -> process);
            if (module.detached) continue;
            loaded.add(module);
        }
        for (XposedModule module : loaded) {
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                @Override
                public String getPackageName() {
                    return packageName;
                }

                @Override
                public ClassLoader getClassLoader() {
                    return hostLoader;
                }
            });
        }
        modules.addAll(loaded);
        return loaded;
    }

    /** Replaces each loaded module by a new instance when the running one agrees; returns whether all were. */
    public boolean hotReload() throws Exception {
        boolean all = true;
        for (int index = 0; index < modules.size(); index++) {
            XposedModule old = modules.get(index);
            Object[] saved = new Object[1];
            if (!old.onHotReloading(state -> saved[0] = state)) {
                all = false;
                continue;
            }
            XposedModule next = instantiate(old.getClass().getName());
            List<XposedInterface.HookHandle> oldHandles = Collections.unmodifiableList(new ArrayList<>(old.handles));
            next.onHotReloaded(new XposedModuleInterface.HotReloadedParam() {
                @Override
                public String getProcessName() {
                    return processName;
                }

                @Override
                public Object getSavedInstanceState() {
                    return saved[0];
                }

                @Override
                public List<XposedInterface.HookHandle> getOldHookHandles() {
                    return oldHandles;
                }
            });
            modules.set(index, next);
        }
        return all;
    }

    /** How many interceptors the executable has now. */
    public int interceptors(Executable executable) {
        return registry.getOrDefault(executable, Collections.emptyList()).size();
    }

    public List<XposedModule> modules() {
        return Collections.unmodifiableList(modules);
    }

    /** What the modules logged in this process, in order. */
    public List<String> log() {
        return Collections.unmodifiableList(messages);
    }

    void log(String tag, String message) {
        messages.add(message);
        System.out.println(tag + ": " + message);
    }

    XposedInterface.HookHandle register(
            XposedModule module,
            Executable executable,
            int priority,
            XposedInterface.ExceptionMode mode,
            XposedInterface.Hooker hooker) {
        Interceptor interceptor = new Interceptor(module, priority, mode, hooker);
        registry.computeIfAbsent(executable, key -> new CopyOnWriteArrayList<>()).add(interceptor);
        return () -> registry.getOrDefault(executable, Collections.emptyList()).remove(interceptor);
    }

    /** Calls a hooked executable: its interceptors by priority, higher first, then the original. */
    public static Object invoke(Executable executable, Object thisObject, Object[] args, Original original)
            throws Throwable {
        XposedFramework framework = current;
        List<Interceptor> chain = framework == null ? null : framework.registry.get(executable);
        if (chain == null || chain.isEmpty()) return original.call(thisObject, args);
        List<Interceptor> ordered = new ArrayList<>(chain);
        // A stable sort keeps interceptors of equal priority in the order they were registered.
        ordered.sort(Comparator.comparingInt((Interceptor it) -> it.priority).reversed());
        return new Call(framework, executable, thisObject, ordered, original).run(0, args);
    }

    /** Calls a method the host cannot route itself (an Android one) through its interceptors. */
    public static Object call(Method method, Object thisObject, Object... args) throws Throwable {
        method.setAccessible(true);
        return invoke(method, thisObject, args, (self, values) -> {
            try {
                return method.invoke(self, values);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        });
    }

    private List<XposedModule> instantiate() throws Exception {
        List<XposedModule> created = new ArrayList<>();
        InputStream list = moduleLoader.getResourceAsStream(ENTRY_LIST);
        if (list == null) throw new IOException(ENTRY_LIST + " not found");
        try (InputStream input = list) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String name = line.trim();
                if (!name.isEmpty() && !name.startsWith("#")) created.add(instantiate(name));
            }
        }
        return created;
    }

    private XposedModule instantiate(String name) throws Exception {
        XposedModule module = (XposedModule) Class.forName(name, true, moduleLoader)
                .getDeclaredConstructor()
                .newInstance();
        module.framework = this;
        return module;
    }

    private static final class Call {
        final XposedFramework framework;
        final Executable executable;
        final Object thisObject;
        final List<Interceptor> interceptors;
        final Original original;

        Call(XposedFramework framework, Executable executable, Object thisObject, List<Interceptor> interceptors, Original original) {
            this.framework = framework;
            this.executable = executable;
            this.thisObject = thisObject;
            this.interceptors = interceptors;
            this.original = original;
        }

        Object run(int index, Object[] args) throws Throwable {
            if (index == interceptors.size()) return original.call(thisObject, args);
            Interceptor interceptor = interceptors.get(index);
            Link link = new Link(this, index, args);
            try {
                return interceptor.hooker.intercept(link);
            } catch (Throwable error) {
                // What proceed threw belongs to the callee and goes on to the caller.
                if (interceptor.mode != XposedInterface.ExceptionMode.PROTECTIVE || error == link.downstream) throw error;
                framework.log("Xposed", "Interceptor of " + executable + " threw " + error);
                return link.proceeded ? link.result : run(index + 1, args);
            }
        }
    }

    private static final class Link implements XposedInterface.Chain {
        final Call call;
        final int index;
        final Object[] args;
        boolean proceeded;
        Object result;
        Throwable downstream;

        Link(Call call, int index, Object[] args) {
            this.call = call;
            this.index = index;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return call.thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] values) throws Throwable {
            proceeded = true;
            try {
                result = call.run(index + 1, values.clone());
                return result;
            } catch (Throwable error) {
                downstream = error;
                throw error;
            }
        }
    }
}
