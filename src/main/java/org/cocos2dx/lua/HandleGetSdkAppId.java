/*
 * Returns the fixed string "1017" for every call.
 */
package org.cocos2dx.lua;

class HandleGetSdkAppId implements  IHandler {
    @Override
    public String handle(AppInterface ai, String funName, String arg01, String arg02) throws Exception {
        return Integer.toString(1017);
    }
}
