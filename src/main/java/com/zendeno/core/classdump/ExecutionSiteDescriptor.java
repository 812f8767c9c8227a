package com.zendeno.core.classdump;

/**
 * Describes a method as an execution site, for methods known by name.
 */
public class ExecutionSiteDescriptor {
    private final MethodInfo method;

    private ExecutionSiteDescriptor(MethodInfo method) {
        this.method = method;
    }

    /**
     * Null for a method without a name.
     */
    public static ExecutionSiteDescriptor fromContext(MethodInfo method) {
        // Callers must handle null for a nameless method. A null method argument throws here.
        return method.getMethodName() == null ? null : new ExecutionSiteDescriptor(method);
    }

    public MethodInfo getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return method.getMethodName();
    }
}
