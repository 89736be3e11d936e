package com.hs.frmwk.server.commands;

import java.lang.reflect.Method;

/**
 * One command's metadata: its id, target method, argument types and byte lengths, and an optional
 * direct dispatcher that a caller can use in place of doCommand.
 */
public interface CommandService {

    void setCommandId(int commandId);
    int getCommandId();

    void setClassName(String className);

    void setMethod(Method method);
    Method getMethod();

    void setOutParamOffset(int outParamOffset);
    int getOutParamOffset();

    void setArgTypes(Class[] argTypes);
    Class[] getArgTypes();

    /**
     * argument byte length for dynamic length arguments.
     */
    void setArgTypeLengths(int[] argTypeLengths);
    int[] getArgTypeLengths();

    Object getObject();

    void doCommand(Object object, Object[] args);

    /**
     * sets a custom direct dispatcher for this command service.
     */
    void setDirectDispatcher(Dispatcher dispatcher);

    /**
     * returns the custom direct dispatcher of this command service.
     */
    Dispatcher getDirectDispatcher();

    String getDescription();

}
