package com.galvivo.plugin;

/**
 * Handed in by the game engine: the plugins deliver their asynchronous replies through it.
 */
public interface ICallEngine {

    /**
     * @param targetObject the engine object named by the request
     * @param json         the reply, a JSON string made by {@link HivePlugin#createResponse}
     */
    void callEngine(String targetObject, String json);
}
