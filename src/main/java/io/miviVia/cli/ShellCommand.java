package io.miviVia.cli;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One command of a command table: a handler's method under its command name.
 */
public final class ShellCommand {

    private final Object handler;
    private final Method method;
    private final String name;
    private final String header;

    public ShellCommand(Object handler, Method method, String name, String header) {
        this.handler = handler;
        this.method = method;
        this.name = name;
        this.header = header;
    }

    public Method getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }

    public String getHeader() {
        return header;
    }

    /**
     * An exception thrown by the method is rethrown as itself, so its message reaches the caller.
     */
    public Object invoke(Object[] parameters) throws Exception {
        try {
            return method.invoke(handler, parameters);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw ex;
        }
    }
}
