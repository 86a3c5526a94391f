package org.cocos2dx.lua;

/**
 * One call from Lua: the call name and its two string arguments; the answer goes back to Lua at
 * once, later results as events (AppInterface.jsonCallbackRunGL).
 */
interface IHandler {
    String handle(AppInterface ai, String funName, String arg01, String arg02) throws Exception;
}
