/*
 * Queues an empty task on the UI thread and returns "0" at once, whatever the arguments.
 */
package org.cocos2dx.lua;

class HandleGetQueryPrevent implements  IHandler {
    @Override
    public String handle(AppInterface ai, String funName, String arg01, String arg02) throws Exception {
        ai._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        return Integer.toString(0);
    }
}
