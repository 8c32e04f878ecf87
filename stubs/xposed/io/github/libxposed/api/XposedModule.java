// Stand-in for the Xposed framework's module API (libxposed, API 102): the base class of a module's
// entry. Hooks go to the framework's registry of this process (XposedFramework).
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedModuleInterface {
    XposedFramework framework;
    final List<XposedInterface.HookHandle> handles = new CopyOnWriteArrayList<>();
    volatile boolean detached;

    public XposedModule() {}

    /** The API level whose calls this framework implements. */
    public final int getApiVersion() {
        return XposedFramework.API_VERSION;
    }

    public final String getFrameworkName() {
        return XposedFramework.NAME;
    }

    public final String getFrameworkVersion() {
        return XposedFramework.VERSION;
    }

    public final XposedInterface.HookBuilder hook(Executable executable) {
        if (executable == null) throw new IllegalArgumentException("executable");
        if (detached) throw new IllegalStateException("Module is detached");
        return new XposedInterface.HookBuilder() {
            private int priority = XposedFramework.PRIORITY_DEFAULT;
            private XposedInterface.ExceptionMode mode = XposedInterface.ExceptionMode.PROTECTIVE;

            @Override
            public XposedInterface.HookBuilder setPriority(int value) {
                priority = value;
                return this;
            }

            @Override
            public XposedInterface.HookBuilder setExceptionMode(XposedInterface.ExceptionMode value) {
                mode = value;
                return this;
            }

            @Override
            public XposedInterface.HookHandle intercept(XposedInterface.Hooker hooker) {
                XposedInterface.HookHandle handle = framework.register(XposedModule.this, executable, priority, mode, hooker);
                handles.add(handle);
                return handle;
            }
        };
    }

    /**
     * Calls on this runtime always go through the registry, so no compiled caller can skip a hook:
     * every request is accepted.
     */
    public final boolean deoptimize(Executable executable) {
        return executable != null && !detached;
    }

    public final void log(int priority, String tag, String message) {
        framework.log(tag, message);
    }

    /** Unloads the module from this process: its hooks go and no further callback comes. */
    public final void detach() {
        detached = true;
        for (XposedInterface.HookHandle handle : handles) handle.unhook();
    }
}
