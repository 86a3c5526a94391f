/*
 * Stand-in for the Cocos2d-x Lua bridge (org.cocos2dx.lib.Cocos2dxLuaJavaBridge): there is no Lua
 * engine, so each call into Lua is printed and kept in calls ({function, value}) for a run to read.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxLuaJavaBridge {

    public static final List<String[]> calls = new CopyOnWriteArrayList<String[]>();

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        System.out.println("Lua <- " + luaFunctionName + "(" + value + ")");
        calls.add(new String[]{luaFunctionName, value});
        return 0;
    }
}
